/*
 * Collects configuration plugins and a set of warning strings, and places both in a Spring MVC
 * ModelAndView under fixed keys for a configuration view.
 */
package calrinor.plugins;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.springframework.web.servlet.ModelAndView;

public class ConfigurationPluginRegistry {
	public final String CONFIGURATION_PLUGINS_KEY = "configurationPlugins";
	public final String CONFIGURATION_WARNINGS_KEY = "configurationWarnings";
	
	/**
	 * The list allows duplicates and keeps insertion order; remove drops only the first match.
	 */
	private ArrayList<ConfigurationPlugin> plugins = new ArrayList<ConfigurationPlugin>();
	/**
	 * A set, so a repeated warning is stored once and insertion order is not kept.
	 */
	private Set<String> warnings = new HashSet<String>();
	
	public boolean addPlugin(ConfigurationPlugin plugin) { 
		return plugins.add(plugin);
	}
	
	public boolean removePlugin(ConfigurationPlugin plugin) {
		return plugins.remove(plugin);
	}

	public boolean addWarning(String warning) { return warnings.add(warning); }

	/**
	 * Returns a copy, so changes to the result do not affect the registry.
	 */
	public ArrayList<String> listWarnings() { return new ArrayList<String>(warnings); }

	public boolean removeWarning(String warning) { return warnings.remove(warning); }
	
	public ModelAndView configurationModelAndView(String viewName) {
		ModelAndView view = new ModelAndView(viewName);
		// The live list and set are put into the model, not copies, so later changes appear in a
		// view rendered afterwards.
		view.addObject(CONFIGURATION_PLUGINS_KEY, plugins);
		view.addObject(CONFIGURATION_WARNINGS_KEY, warnings);
		return view;
	}
	
	public ModelAndView configurationModelAndView(String viewName, String modelName, Object modelObject) {
		ModelAndView view = configurationModelAndView(viewName);
		// Added last, so a modelName equal to one of the two keys replaces that entry.
		view.addObject(modelName, modelObject);
		return view;		
	}	
}
