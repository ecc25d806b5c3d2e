/*
 * Locale resolver that a plugin registers with the DefaultLocaleResolver. Once registered, it
 * answers locale lookups by matching the request's Accept-Language list against a configured set
 * of supported locales through RequestLocaleSelector. setDefaultLocaleResolver must be called
 * before register or unregister, and setSupportedLocales before any locale is resolved.
 */
package calrinor.plugins;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.i18n.AbstractLocaleResolver;

import calrinor.util.Registerable;

public class PluginLocaleResolver extends AbstractLocaleResolver implements Registerable {
	
	private DefaultLocaleResolver defaultLocaleResolver;
	
    private List<Locale> locales;
    
	private RequestLocaleSelector localeSelector = new RequestLocaleSelector();
    
	public void setDefaultLocaleResolver(DefaultLocaleResolver defaultLocaleResolver) {
		
		this.defaultLocaleResolver = defaultLocaleResolver;
		
	}

	public void setSupportedLocales(String supportedLocales) {
        
        locales = new ArrayList<Locale>();
        
        // Input is comma separated, with language and country joined by a hyphen; for example,
        // "en-US, de" gives Locale("en","US") and Locale("de").
        String[] localeStrings = supportedLocales.split(",");

        for (String locale: localeStrings) {
        
            String[] parts = locale.split("-");
        
            // A tag with more than two hyphen parts keeps only its language; for example,
            // "zh-Hans-CN" becomes Locale("zh").
            if (parts.length == 2) {
            
                locales.add(new Locale(parts[0].trim(), parts[1].trim()));
                
            } else {
            
                locales.add(new Locale(parts[0].trim()));
                
            }

        }
        
    }

    @Override
	public void register() {
		
		defaultLocaleResolver.register(this);
		
	}

	@Override
	public void unregister() {
		
		defaultLocaleResolver.unregister(this);
		
	}

	@Override
	public Locale resolveLocale(HttpServletRequest request) {

		return localeSelector.selectLocale(locales, request);

	}

	@Override
	public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
		    
		// The locale is derived from the request only and cannot be set.
		throw new UnsupportedOperationException();
		
	}

}
