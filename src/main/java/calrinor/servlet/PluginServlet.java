package calrinor.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import calrinor.cluster.SupportedClients;
import calrinor.process.ProcessFactory;
import calrinor.util.Executable;
import calrinor.util.Registerable;

/**
 * One Spring DispatcherServlet per plugin, whose XML context is a child of the dispatcher context
 * and whose loaded and started flags drive the loader's lifecycle calls.
 */
public class PluginServlet extends DispatcherServlet {
	private static Logger log = LoggerFactory.getLogger(PluginServlet.class);
	public static final String CONFIGURATOR_FILES_KEY = "calrinor.configurator.files";
	
	/**
	 * File paths in the context resolve against the file system rather than the servlet context.
	 * The default configurer leaves unknown placeholders and missing resources alone, so a plugin
	 * without properties still loads.
	 */
	private static class PluginWebXmlApplicationContext extends XmlWebApplicationContext {
	    public PluginWebXmlApplicationContext() {
			super();

			PropertyPlaceholderConfigurer defaultConfigurer =
				new PropertyPlaceholderConfigurer();

			defaultConfigurer.setIgnoreUnresolvablePlaceholders(true);
			defaultConfigurer.setIgnoreResourceNotFound(true);

			addBeanFactoryPostProcessor(defaultConfigurer);
		}

		@Override
	    protected Resource getResourceByPath(String path) {
	        return new FileSystemResource(path);
	    }
	}
	
	// the name of this plugin
	private String name;
	
	// the parent application context
	private ApplicationContext parent;
		
	// the xml configuration file for this plugin
	private File configuration;
	
	// the properties associated with this plugin
	private File properties;

	// the error, if any, generated when initializing this plugin
	private Throwable error;

	// whether or not this plugin has been loaded
	private boolean loaded;
	
	// whether or not this plugin has been started
	private boolean started;
	
	// Map of potential errors for each bean
	private Map<String, ArrayList<String>> beanErrorsMap;

	// Whether or not the plugin needs to be reloaded from scratch due to
	// changed settings
	private boolean reloadRequired;
	
	// Files that can be manipulated via the UI
	private List<String> configurableFiles;

	public PluginServlet(String name) {
		this.name = name;
		
		this.beanErrorsMap = new HashMap<String, ArrayList<String>>();
		this.configurableFiles = new ArrayList<String>();
		
		this.loaded = false;
		this.started = false;
	}
	
	public void setParentContext(ApplicationContext parent) {
		this.parent = parent;
	}
	
	public void setConfiguration(File configuration) {
		this.configuration = configuration;
		setContextConfigLocation(configuration.getAbsolutePath());
	}
	
	public String getName() {
		return name;
	}
	
	public File getConfiguration() {
		return configuration;
	}
	
	public void setProperties(File properties) {
		this.properties = properties;
	}
	
	public File getProperties() {
		return properties;
	}
	
	/**
	 * Any Throwable from init or register is caught and recorded as an error under the plugin's
	 * name, and loaded stays false.
	 */
	public void load(ServletContext context) {
		log.info("loading " + name + " plugin with servlet context " + context);

		PluginServletConfig config =
			new PluginServletConfig(name, context, properties);

		try {
			init(config);
			register();
			log.info("loaded " + name + " plugin\n");
			
			loaded = true;
		} catch(Throwable error) {
			log.error("failed to load " + name + " plugin", error);
			setError(name, error);
		}
	}

	public void unload() {
		log.info("unloading " + name + " plugin");

		unregister();

		ConfigurableApplicationContext context =
			(ConfigurableApplicationContext)getWebApplicationContext();
		context.close();

		log.info("unloaded " + name + " plugin\n");
		
		loaded = false;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public boolean isStarted() {
		return started;
	}
	
	public boolean isReloadRequired() {
		return reloadRequired;
	}
	
	public void setReloadRequired(boolean reloadRequired) {
		this.reloadRequired = reloadRequired;
	}
	
	public Throwable getError() {
		return error;
	}
	
	/**
	 * Shortens Spring's nested exception text, then splits it into one entry per "; " part. A
	 * later error for the same bean id replaces the earlier one, and a null message is stored as a
	 * single "".
	 */
	public void setError(String beanId, Throwable error) {
		String text = error.getMessage();
		if(text != null) {
			text = text.replaceAll(" threw exception; nested exception is ", " threw ");
			text = text.replaceAll("nested PropertyAccessExceptions \\([0-9]+\\) are:", "");
			text = text.replaceAll("PropertyAccessException [0-9]+: [^:]*: ", "");
			text = text.replaceAll("nested exception is [^ ]* ", "");
			text = text.replaceAll("; ", "\n");
		}

		// replace null text with the empty string
		text = text == null ? "" : text;
		
		String[] messages = text.split("\n");
		beanErrorsMap.put(beanId, new ArrayList<String>(Arrays.asList(messages)));
		
		this.error = error;
	}
	
	public ArrayList<String> getErrorsForBean(String beanId) {
		return beanErrorsMap.get(beanId);
	}
	
	public List<String> getErrors() {
		List<String> allErrors = new ArrayList<String>();
		for(Map.Entry<String, ArrayList<String>> entry : beanErrorsMap.entrySet()) {
			allErrors.addAll(entry.getValue());
		}
		
		return allErrors;
	}	
	
	/**
	 * Every ProcessFactory needs a SupportedClients bean for the same application, or loading
	 * fails. Registration stops at the first missing match, possibly after other clients have
	 * registered.
	 */
	public void register() throws Exception {
		// parse the plugin properties
		parseConfigurationFiles();

		ApplicationContext app = getWebApplicationContext();

		log.debug("registering plugin: " + this.name);		
		
		// locate supported clients beans; for now we can assume that the
		// ordering of supported client registration does not matter
		Map<String, SupportedClients> clients =
			app.getBeansOfType(SupportedClients.class);
		
		// For every process we need to register the client and make sure it
		// matches an existing process. Throw an exception if no client record
		// exists. We need to do this because we don't require a client plugin
		// and process factory definition for the same app.
		Map<String, ProcessFactory> processes = app.getBeansOfType(ProcessFactory.class);
		for(String processName : processes.keySet()) {
			ProcessFactory process = processes.get(processName);
			log.debug("verifying supported clients for application " + process.getApplication());
			
			boolean clientsFound = false;
			for(String clientName : clients.keySet()) {
				SupportedClients client = clients.get(clientName);
				
				if(process.getApplication().equals(client.getApplication())) {
					client.register();
					clientsFound = true;
					break;
				}
			}
			
			// we did not find a matching client so throw an exception
			if(!clientsFound) {
				throw new RuntimeException("Missing supported clients definition for application " + process.getApplication() + " in plugin: " + this.name);
			}
			
			log.debug("registering supported clients for application " + process.getApplication());
		}
		
		// locate all registerables in the application context and
		// register them
		Map<String, Registerable> beans =
			app.getBeansOfType(Registerable.class);

		for(String name : beans.keySet()) {
			log.debug("registering " + name);
			Registerable bean = beans.get(name);
			bean.register();
		}
	}
	
	public void unregister() {
		configurableFiles.clear();
		
		ApplicationContext app = getWebApplicationContext();
		
		// locate all supported clients in the application context
		// and unregister them
		Map<String, SupportedClients> clients =
			app.getBeansOfType(SupportedClients.class);

		for(String name : clients.keySet()) {
			log.debug("unregistering clients for " + name);
			SupportedClients bean = clients.get(name);
			bean.unregister();
		}
		
		// locate all registerables in the application context and
		// unregister them
		Map<String, Registerable> beans =
			app.getBeansOfType(Registerable.class);

		for(String name : beans.keySet()) {
			log.debug("unregistering " + name);
			Registerable bean = beans.get(name);
			bean.unregister();
		}
	}
	
	/**
	 * Only singletons are fetched, and no lazy bean is forced to start. A failure in any bean
	 * stops all of them through shutdown, so started is true only when every bean started.
	 */
	public void startup() {
		ApplicationContext app = getWebApplicationContext();
		
		Map<String, Executable> beans =
			app.getBeansOfType(Executable.class, false, true);

		boolean failed = false;
		
		for(String name : beans.keySet()) {
			log.debug("startup " + name);

			try {
				Executable bean = beans.get(name);
				bean.startup();
			} catch(Throwable t) {
				log.error("Error starting plugin " + name, t);
				setError(name, t);
				failed = true;
			}
		}

		if(failed) {
			shutdown();
		} else {		
			started = true;
		}
	}

	public void shutdown() {
		ApplicationContext app = getWebApplicationContext();
		
		Map<String, Executable> beans =
			app.getBeansOfType(Executable.class, false, true);
		
		// Errors are recorded per bean and the loop carries on, so one failing bean does not stop
		// the others from shutting down.
		for(String name : beans.keySet()) {
			log.debug("shutdown " + name);
			
			try {
				Executable bean = beans.get(name);
				bean.shutdown();
			} catch(Throwable t) {
				log.error("Error shutting down plugin " + name, t);
				setError(name, t);
			}
		}

		started = false;
	}

	@Override
    public Class getContextClass() {
        return PluginWebXmlApplicationContext.class;
    }

    @Override
    protected WebApplicationContext createWebApplicationContext(WebApplicationContext root) {
        // Ignores the root context given by the framework and uses the parent set by
        // setParentContext instead.
        return super.createWebApplicationContext(parent);
    }
    
    public Iterable<String> getConfigurableFiles() {
    	return configurableFiles;
    }

    /**
     * Only files whose canonical path lies strictly inside "<config folder>/<plugin name>/" are
     * accepted. This rejects names like "../x" and files that are missing.
     */
    private void parseConfigurationFiles() throws IOException {
        // Look for an optional properties file and load the information if it exists
    	InputStream stream = getClass().getResourceAsStream("/calrinor/plugins/" + name + "/" + name + ".properties");
    	if (stream == null) return;
    	
	    Properties properties = new Properties();
	    try {
	    	properties.load(stream);
	    } finally {
	    	stream.close();
	    }
	
	    // If we have a property containing a list of configurable files
	    // register the files in our configurable list
	    String files = (String) properties.get(CONFIGURATOR_FILES_KEY);
	    if (files != null) {
	    	File confDir = new File(configuration.getParent(), name);
	    	for (String filename : files.split("[,]")) {
	    		filename = filename.trim();	    		
	    		File configFile = new File(confDir, filename);
	    		if (!configFile.exists()) {
	    			log.error("Missing configuration file: " + filename);
	    		} else if (!configFile.getCanonicalPath().startsWith(confDir.getCanonicalPath() + File.separator)){
	    			log.warn("Skipping risky configuration file: " + filename);
	    		} else {
	    			configurableFiles.add(filename);
	    		}
	    	}
	    }
    }
    
}
