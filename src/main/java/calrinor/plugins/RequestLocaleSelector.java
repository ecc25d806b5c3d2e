/*
 * Chooses one supported locale for a request in two passes over the request's preferred locales,
 * most preferred first. The first pass needs a language match where the request's country is empty
 * or equal to the supported one. The second pass accepts a language match alone, and Locale.US is
 * the result when neither pass finds one.
 */
package calrinor.plugins;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

public class RequestLocaleSelector {
	
	public Locale selectLocale(List<Locale> locales, HttpServletRequest request) {
        
        Locale selectedLocale = null;
        
        // Servlet request locales arrive in preference order, with the server default used when
        // Accept-Language is absent.
        List<Locale> acceptLocales = Collections.list(request.getLocales());
        
        for (Locale aLocale: acceptLocales) {
        	
        	// map script-style Chinese tags onto the country-based locales
        	if (aLocale.getLanguage().equalsIgnoreCase("zh") && aLocale.getCountry().equalsIgnoreCase("HANS")) {
        		
        		aLocale = Locale.SIMPLIFIED_CHINESE;
        		
        	} else if (aLocale.getLanguage().equalsIgnoreCase("zh") && aLocale.getCountry().equalsIgnoreCase("HANT")) {
        		
        		aLocale = Locale.TRADITIONAL_CHINESE;
        		
        	}
        	
            for (Locale sLocale: locales) {
                
                // Example: accept [de-AT, en] with supported [de-DE, en-US]: de-AT fails the
                // country check, and en has no country so it matches en-US; pass one therefore
                // picks en-US even though de comes first.
                if (aLocale.getLanguage().equalsIgnoreCase(sLocale.getLanguage())) {
                    
                    if (aLocale.getCountry().length() == 0 
                            || aLocale.getCountry().equalsIgnoreCase(sLocale.getCountry())) 
                    {
                        
                        selectedLocale = sLocale;
                        
                        break;
                        
                    }
                
                }
            
            }
            
            if (selectedLocale != null) break;
        
        }
            
        // Reached only when pass one found nothing; here the first supported locale with the same
        // language wins whatever its country, so accept [de-AT] with supported [de-DE] gives
        // de-DE.
        if (selectedLocale == null) {
                
            for (Locale aLocale: acceptLocales) {
                
                for (Locale sLocale : locales) {
                    
                    if (sLocale.getLanguage().equalsIgnoreCase(aLocale.getLanguage())) {
                        
                        selectedLocale = sLocale;
                        
                        break;
                        
                    }
                    
                }
            
                if (selectedLocale != null) break;
                
            }
                
            // This is also the result when the supported list is empty.
            if (selectedLocale == null) {
                
                selectedLocale = Locale.US;
                
            }
            
        }

        return selectedLocale;
        
    }

}
