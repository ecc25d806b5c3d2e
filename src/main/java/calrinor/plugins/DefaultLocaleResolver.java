/*
 * Locale resolver that forwards to a single delegate registered at runtime, and falls back to the
 * request's own locale when no delegate is set. register accepts a delegate only while the slot is
 * empty, and unregister clears it only for the same instance. PluginLocaleResolver calls these
 * methods to take over resolution.
 */
package calrinor.plugins;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.i18n.AbstractLocaleResolver;

public class DefaultLocaleResolver extends AbstractLocaleResolver {
    
    private static Logger log = LoggerFactory.getLogger(DefaultLocaleResolver.class);

    /**
     * The single delegate slot; null means fall back to the request.
     */
    private LocaleResolver delegateLocaleResolver;
        
    public void register(LocaleResolver delegateLocaleResolver) {
        
        // A second register while a delegate is held is logged and ignored, so the first delegate
        // wins until it unregisters.
        if (this.delegateLocaleResolver == null) {

            this.delegateLocaleResolver = delegateLocaleResolver;
            
            log.info("registered locale resolver " + delegateLocaleResolver);
            
        } else {
            
            log.error("invalid attempt to register locale resolver " + delegateLocaleResolver);
            
        }

    }
    
    public void unregister(LocaleResolver delegateLocaleResolver) {
        
        // Compared by identity, so only the exact instance that registered can clear the slot;
        // passing null while the slot is empty also matches and is logged as an unregister.
        if (this.delegateLocaleResolver == delegateLocaleResolver) {
    
            this.delegateLocaleResolver = null;
            
            log.info("unregistered locale resolver " + delegateLocaleResolver);
            
        } else {
    
            log.error("invalid attempt to register theme resolver" + delegateLocaleResolver);
        
        }
        
    }

   @Override
    public Locale resolveLocale(HttpServletRequest request) {
        
        if (delegateLocaleResolver != null) {
            
            return delegateLocaleResolver.resolveLocale(request);
            
        } else {
        
            // With no delegate, the servlet container's choice is used: the preferred
            // Accept-Language locale, or the server default.
            return request.getLocale();
            
        }

    }

    @Override
    public void setLocale(HttpServletRequest request, HttpServletResponse response, Locale locale) {
        
        if (delegateLocaleResolver != null) {
            
            delegateLocaleResolver.setLocale(request, response, locale);
        
        } else {
        
            // With no delegate, the locale cannot be changed.
            throw new UnsupportedOperationException();
            
        }

    }
    
}
