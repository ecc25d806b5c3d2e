/*
 * When constructed, looks up every CalriNorServerPlugin bean in the plugin context and calls
 * register on each one with the server. When Spring destroys this bean, it calls unregister on
 * those same instances. The map filled by register is the state shared by the two steps, so
 * unregister relies on register having completed.
 */
package calrinor.plugins;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.context.ApplicationContext;

import calrinor.service.CalriNorServer;

public class CalriNorServerPluginManager implements DisposableBean {
	
	private static Logger log = LoggerFactory.getLogger(CalriNorServerPluginManager.class);
	private ApplicationContext pluginContext = null;
	private ApplicationContext processContext = null;
	private CalriNorServer server = null;
	private Map<String, CalriNorServerPlugin> plugins = null;
	
	public CalriNorServerPluginManager(CalriNorServer server, ApplicationContext pluginContext, 
			ApplicationContext processContext) {

		log.info("starting up");
		this.server = server;
		this.processContext = processContext;
		this.pluginContext = pluginContext;
		
		register();
	}
	
	private void register() {
		try {
			log.info("Registering CalriNor server plugins");
			
			// includeNonSingletons is true, so prototype plugins are created here; allowEagerInit
			// is false, so lazy-init singletons and objects made by FactoryBeans are not
			// initialized just to check their type.
			plugins = pluginContext.getBeansOfType(CalriNorServerPlugin.class, true, false);
			for (String name : plugins.keySet()) {
				log.info("Registering plugin: " + name);
				CalriNorServerPlugin p = plugins.get(name);
				// An exception from a plugin ends the loop and propagates out of the constructor,
				// so the plugins after it are not registered.
				p.register(server);
			}
			
		} catch(BeansException ex) {
			log.error("Unable to register plugins! Error: " + ex);
			// Rethrown after logging, so construction of the manager fails.
			throw ex;
		}
		
	}
	
	/**
	 * Unregisters the instances that register() registered, so prototype plugins are not looked up
	 * again as new instances.
	 */
	private void unregister() {
		try {
			log.info("Unregistering CalriNor server plugins");
			
			for (String pluginName : plugins.keySet()) {
				CalriNorServerPlugin p = plugins.get(pluginName);
				log.info("Unregistering plugin: " + pluginName );
				// An exception here stops the loop, and the plugins after this one are not
				// unregistered.
				p.unregister();
				p = null;
			}
		} catch(BeansException ex) {
			log.error("Unable to unregister plugins! Error: " + ex);
			throw ex;
		}
	}

	@Override
	public void destroy() throws Exception {
		
		unregister();
		
	}

}
