/*
 * Fixed-name theme resolver that a plugin registers with the DefaultThemeResolver, so every
 * request gets this resolver's default theme while it is registered.
 */
package calrinor.plugins;

import org.springframework.web.servlet.theme.FixedThemeResolver;

import calrinor.util.Registerable;

public class PluginThemeResolver extends FixedThemeResolver implements Registerable {
	
	private DefaultThemeResolver defaultThemeResolver;
	
	public void setDefaultThemeResolver(DefaultThemeResolver defaultThemeResolver) {
		
		this.defaultThemeResolver = defaultThemeResolver;
		
	}

	@Override
	public void register() {
		
		defaultThemeResolver.register(this);
		
	}

	@Override
	public void unregister() {
		
		defaultThemeResolver.unregister(this);
		
	}

	@Override
	public String toString() {
		
		// Returns the theme name, so the register and unregister log lines show it.
		return getDefaultThemeName();
		
	}

}
