/*
 * Theme resolver that forwards to a single delegate registered at runtime and otherwise uses a
 * theme name of its own. The same rules hold as in the locale resolver: the first delegate to
 * register wins, and only that same instance can unregister. Unlike the locale resolver, setting a
 * theme without a delegate stores the name locally instead of throwing.
 */
package calrinor.plugins;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.ThemeResolver;
import org.springframework.web.servlet.theme.AbstractThemeResolver;

public class DefaultThemeResolver extends AbstractThemeResolver {
    
    private static Logger log = LoggerFactory.getLogger(DefaultThemeResolver.class);

    /**
     * Local fallback name; it is null until setDefaultThemeName or setThemeName stores one, and
     * until then resolveThemeName returns null when there is no delegate.
     */
    private String defaultThemeName;
    private ThemeResolver delegateThemeResolver;
    
    /**
     * Overrides the base class setter, so a configured default name is written to the local field
     * read below.
     */
    public void setDefaultThemeName(String defaultThemeName) {
        
        this.defaultThemeName = defaultThemeName;
        
    }

    public void register(ThemeResolver delegateThemeResolver) {
        
        // A delegate already held blocks others until it unregisters.
        if (this.delegateThemeResolver == null) {

            this.delegateThemeResolver = delegateThemeResolver;
            
            log.info("registered theme resolver " + delegateThemeResolver);
            
        } else {
            
            log.error("invalid attempt to register theme resolver " + delegateThemeResolver);
            
        }

    }
    
    public void unregister(ThemeResolver delegateThemeResolver) {
        
        // Compared by identity, so only the registered instance can clear the slot.
        if (this.delegateThemeResolver == delegateThemeResolver) {
    
            this.delegateThemeResolver = null;
            
            log.info("unregistered theme resolver " + delegateThemeResolver);
            
        } else {
    
            log.error("invalid attempt to register theme resolver " + delegateThemeResolver);
        
        }
        
    }

    @Override
    public String resolveThemeName(HttpServletRequest request) {
        
        if (delegateThemeResolver != null) {
        
            // The delegate answers first; the local name is used only when there is none.
            return delegateThemeResolver.resolveThemeName(request);
        
        } else {
        
            return defaultThemeName;
            
        }
        
    }

    @Override
    public void setThemeName(HttpServletRequest request, HttpServletResponse response, String themeName) {
        
        if (delegateThemeResolver != null) {
        
            delegateThemeResolver.setThemeName(request, response, themeName);
        
        } else {
        
            // With no delegate, this changes the fallback for every later request, not only the
            // current one.
            defaultThemeName = themeName;
            
        }

    }
    
}
