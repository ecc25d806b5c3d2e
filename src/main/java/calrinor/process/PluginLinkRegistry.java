/*
 * Holds plugin links by name in a plain HashMap. A name can be registered only once, and
 * unregistering an unknown name only logs a warning.
 */
package calrinor.process;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginLinkRegistry {
	private static Logger log = LoggerFactory.getLogger(PluginLinkRegistry.class);
	private Map<String,PluginLink> pluginLinks = new HashMap<String, PluginLink>();
	
	public Collection<PluginLink> getPluginLinks() {
		// The values() view is live, so later register and unregister calls show through it.
		return pluginLinks.values();
	}
	
	public void register(PluginLink app) {
		// A second link with the same name throws and leaves the first one in place.
		if (!pluginLinks.containsKey(app.getName())) {
			pluginLinks.put(app.getName(), app);
			log.info("registered launchable application " + app.getName());
		} else {
			throw new RuntimeException("multiple launchable applications with name " + app.getName());
		}
	}
	
	public void unregister(PluginLink app) {
		// Removal goes by name alone, so it removes whichever link currently holds that name, even
		// if that is a different object.
		if (pluginLinks.containsKey(app.getName())) {
			pluginLinks.remove(app.getName());
			log.info("unregistered plugin link " + app.getName());
		} else {
			log.warn("no plugin link with name " + app.getName());
		}
	}
	
	public PluginLink getPluginLink(String name) {
		return pluginLinks.get(name);
	}
	
}
