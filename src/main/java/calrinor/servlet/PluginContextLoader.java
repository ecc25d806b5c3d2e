package calrinor.servlet;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.http.HttpStatus;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.servlet.mvc.annotation.DefaultAnnotationHandlerMapping;

import calrinor.cluster.ResourceNotFoundException;
import calrinor.event.CalrinorPluginLoadCompleteEvent;
import calrinor.util.ConfigurationErrorException;
import calrinor.util.DirectoryUtil;
import calrinor.util.Settings;

/**
 * Loads one PluginServlet per plugin configuration file found under the configured path and routes
 * requests to them by tenant plus first path segment. Plugins are tracked in three collections
 * (list, by name, by URL prefix) that load, unload and unloadPlugin must keep in step.
 */
public class PluginContextLoader  implements ApplicationContextAware,
		                                     ServletContextAware,
											 ApplicationEventPublisherAware {
	private static Logger log = LoggerFactory.getLogger(PluginContextLoader.class);
	
	private ApplicationContext dispatcher;
	private ServletContext context;

	private TenantContextManager tenantContextManager;

	private List<PluginServlet> plugins;
	private Map<String, PluginServlet> pluginMap;

	private Map<String, PluginServlet> urlMap;
	private ApplicationEventPublisher publisher;

	public void setTenantContextManager(TenantContextManager tenantContextManager) {
		this.tenantContextManager = tenantContextManager;
	}

	public TenantContextManager getTenantContextManager() {
		return tenantContextManager;
	}

	public PluginContextLoader() {
		plugins = new ArrayList<PluginServlet>();
		pluginMap = new HashMap<String, PluginServlet>();
		urlMap = new HashMap<String, PluginServlet>();
	}

	/**
	 * Keeps "calrinor.xml", any "*-plugin.xml" file and every directory, so recursion can descend
	 * into tenant folders; all other files are dropped.
	 */
	private final FileFilter filter = new FileFilter() {
		public boolean accept(File pathname) {
			String name = pathname.getName();

			// Accept tenant configuration files
			if(name.equals("calrinor.xml")) {
				return true;
			}

			// Exclude anything in the root configuration folder that is not
			// a plugin configuration
			if(name.endsWith("-plugin.xml")) return true;

			if(pathname.isDirectory()) return true;
			
			return false;
		}
	};

	/**
	 * Orders any "calrinor.xml" ahead of everything else, then by file name alone, so files with
	 * the same name from different tenant folders sort next to each other.
	 */
	private Comparator<File> pluginFileComparator = new Comparator<File>() {
		public int compare(File f1, File f2) {
			String name1 = f1.getName();
			String name2 = f2.getName();

			if(name1.equals(name2)) return 0;
			if(name1.equals("calrinor.xml")) return -1;
			if(name2.equals("calrinor.xml")) return 1;

			return name1.compareTo(name2);
		}
	};
	
	// called by the DispatcherServlet
	public void setApplicationContext(ApplicationContext dispatcher)throws BeansException {
		log.info("dispatcher context " + dispatcher);

		this.dispatcher = dispatcher;
	}

	// called by the DispatherServlet
	public void setServletContext(ServletContext context) {
		this.context = context;
	}

	public List<PluginServlet> getPlugins() {
		return plugins;
	}

	/**
	 * Throws rather than returning null, so callers can tell a missing plugin from a stored one.
	 */
	public PluginServlet getPlugin(String name) throws ResourceNotFoundException {
		if (!pluginMap.containsKey(name)) {
			throw new ResourceNotFoundException("Plugin doesn't exist");
		}

		return pluginMap.get(name);
	}

	public List<File> getPluginConfigFiles(File configPath) {
		// recurse the configuration directory for -plugin.xml files
		List<File> list = new LinkedList<File>();
		DirectoryUtil.recurseDirectory(list, configPath, filter, 0);
		// The root folder is walked with depth 0 and "tenants" with depth 1; the meaning of that
		// argument rests with DirectoryUtil.
		DirectoryUtil.recurseDirectory(list, new File(configPath.toString() + File.separatorChar + "tenants"), filter, 1);

		return list;
	}

	/**
	 * Splits the text on the given character. The string does not include the
	 * character in the split text. Emtpy strings are considered valid split sections.
	 * @param text string to split
	 * @param c character to split on
	 * @return The array of text split on the character
	 */
	public static String[] splitOnChar(String text, char c) {
		boolean hasMore = true;
		Vector<String> results = new Vector<String>();
		int iStart = 0;
		while (hasMore) {
			int iEnd = text.indexOf(c, iStart);
			if (iEnd == -1) {
				iEnd = text.length();
				hasMore = false;
			}
			results.add(text.substring(iStart, iEnd));
			iStart = iEnd + 1;
		}

		String[] arrResults = new String[results.size()];
		return results.toArray(arrResults);
	}
	
	/**
	 * The tenant is the name of the folder holding the file, e.g. ".../tenants/acme/x-plugin.xml"
	 * gives "acme". A file directly in ".calrinor" or "conf", or a path with no parent part, gives
	 * "", which means every tenant.
	 */
	public String getTenantName(File configuration) {
		String[] path = splitOnChar(configuration.getAbsolutePath(), File.separatorChar);
		if (path.length > 1) {
			String parent = path[path.length - 2];
			
			// If we have .calrinor or conf then we're not in a tenant folder
			if (parent.equals(".calrinor") || parent.equals("conf"))
				return "";
			
			return parent;
		}
		
		return "";
	}
	
	/**
	 * "viewer-plugin.xml" becomes "viewer". Every ".xml" and "-plugin" in the name is removed, not
	 * only a trailing one.
	 */
	private String getPluginName(File configuration) {
		return configuration.getName().replaceAll("\\.xml", "").replaceAll("-plugin", "");
	}
	
	/**
	 * A missing TenantContextManager is only logged; loading still goes ahead and tenant
	 * registration is skipped. The "calrinor.configuration" init parameter must be set, or the File
	 * constructor fails on null.
	 */
	public void load() {
		if(tenantContextManager == null) {
			log.error("PluginContextLoader in not correctly configured!");
		}

		File config = new File(context.getInitParameter("calrinor.configuration"));		
		List<File> files = getPluginConfigFiles(config);

		// Registers the root configuration folder for all tenants ("") before any plugin is
		// loaded.
		addConfigPathToTenant("", config);
		
		// Sort the resulting plugins, 'calrinor.xml' files before the plugins
		Collections.sort(files, pluginFileComparator);
		log.info("loading plugins from " + config + "\n");

		for(File configuration : files) {
			// The properties file sits beside the configuration, e.g. "x-plugin.xml" becomes
			// "x-plugin.properties".
			loadPlugin(configuration, configuration.getAbsolutePath().replaceAll("\\.xml", ".properties"));
			addConfigPathToTenant(getTenantName(configuration), configuration.getParentFile());
		}
		
		// Published once every file has been tried, including files that failed to load.
		publisher.publishEvent(new CalrinorPluginLoadCompleteEvent(this));
	}
	
	/**
	 * A plugin that fails to load is still kept in plugins and pluginMap so its errors can be
	 * read, but it gets no URL mapping, no tenant context and no startup.
	 */
	public void loadPlugin(File confFile, String propertyFileName) {
		String tenant = getTenantName(confFile);
		String name   = getPluginName(confFile);

		log.info("Loading plugin configuration from " + confFile.getAbsolutePath());

		File properties = new File(propertyFileName);
		// A null properties file is passed on to PluginServletConfig when none exists beside the
		// configuration.
		if(!properties.exists()) properties = null;

		// create a servlet instance with a web application context for
		// each plugin
		PluginServlet plugin = new PluginServlet(name);
		plugin.setParentContext(dispatcher);
		plugin.setConfiguration(confFile);
		plugin.setProperties(properties);
		plugin.load(context);
		
		// Register internal Java process(es) with the settings class
		log.info("Registering " + name + " plugin settings");
		// Registered whether or not the plugin loaded; the classpath stream may be null when no
		// such resource exists.
		Settings.register(name, this.getClass().getResourceAsStream("/calrinor/plugins/" + name + "/" + name + ".properties"));
		
		// Remove the registered spring configuration file
		if (Settings.contains(name, PluginServlet.CONFIGURATOR_FILES_KEY)) {
			Settings.remove(name, PluginServlet.CONFIGURATOR_FILES_KEY);
		}
		
		plugins.add(plugin);
		pluginMap.put(name, plugin);
		
		if(plugin.isLoaded()) {
			// put the request mappings in a map so that we can easily lookup
			// the correct servlet based on a url prefix.  I would love to
			// let dispatcher servlet handle the request mapping so that we can
			// eventually support wildcard mappings by changing the approach,
			// but we then have to dynamically register requests, which
			// seems to be much more complicated.
			configureUrlMap(tenant, plugin);

			registerTenantContext(tenant, plugin);
			
			log.info("plugin startup");
			plugin.startup();
		}
	}
	
	/**
	 * Each handler URL is keyed by tenant plus its first path segment, e.g. tenant "acme" and
	 * "/viewer/open" give "acmeviewer". The first plugin to claim a prefix keeps it, and later
	 * claims are only logged.
	 */
	private void configureUrlMap(String tenant, PluginServlet plugin) {
		Map<String, DefaultAnnotationHandlerMapping> mappings =
			plugin.
			getWebApplicationContext().
			getBeansOfType(DefaultAnnotationHandlerMapping.class);
		
		for(String bean : mappings.keySet()) {
			DefaultAnnotationHandlerMapping mapping = mappings.get(bean);
			Map<String,Object> handlers = mapping.getHandlerMap();

			for(String url : handlers.keySet()) {
				// Handler URLs are expected to begin with "/", so components[0] is "" and
				// components[1] is the first segment.
				String[] components = url.split("/");
				
				String prefix = tenant + components[1];

				// if this URL prefix has already been registered, we have
				// a classpath configuration error and should verify which
				// classpaths contain duplicate plugin URL prefixes
				PluginServlet entry = urlMap.get(prefix);
				if(entry == null) {
					urlMap.put(prefix, plugin);
				} else if(entry != plugin) {
					log.error("duplicate handler mapping for URL prefix " + prefix + " to both " + entry.getServletName() + " and " + plugin.getServletName());
				}
			}
		}
	}
	
	private void registerTenantContext(String tenant, PluginServlet plugin) {		
		if(tenantContextManager == null) return;

		try {
			tenantContextManager.addTenantContext(tenant, plugin.getWebApplicationContext());
		} catch(ConfigurationErrorException e) {
			log.error("Failed to register context: " + e.toString());
		}
	}
	
	private void addConfigPathToTenant(String tenant, File configPath) {
		if(tenantContextManager == null) return;

		try {
			tenantContextManager.addTenantConfigPath(tenant, configPath);
		} catch(ConfigurationErrorException e) {
			log.error("Unable to add config path, " + configPath.getAbsolutePath() + ", for " + (tenant == null || tenant.length() == 0 ? "all tenants." : "tenant: " + tenant));
		}
	}
	
	public void startup() {
		log.info("plugin startup");
		
		for(PluginServlet plugin : plugins) {
			if(plugin.isLoaded()) {
				plugin.startup();
			}
		}
	}

	public void shutdown() {
		log.info("plugin shutdown");
		
		for(PluginServlet plugin : plugins) {
			if(plugin.isStarted()) {
				plugin.shutdown();
			}
		}
	}
	
	
	/**
	 * Looks up the session tenant's prefix first, then the shared prefix with no tenant, and
	 * answers 404 if neither is mapped. Calling getSession creates a session when none exists yet.
	 */
	public void dispatch(HttpServletRequest request,
						 HttpServletResponse response)
		throws ServletException, IOException {

		PluginServlet servlet = null;
		String tenant = (String)request.getSession().getAttribute("tenant");
		if(tenant == null) tenant = "";
		
		// If we fail to find a servlet registered using plugin servlet web
		// application context then try to find one associated with the main
		// application context.  These typically handle special cases.
		String path = request.getPathInfo();
		if(path != null) {
			String[] components = path.split("/");
			if(components.length>1) {
				String prefix = tenant + components[1];				
				servlet = urlMap.get(prefix);
				
				if(servlet == null) {
					prefix = components[1];
					servlet = urlMap.get(prefix);
				}
			}
		}

		// dispatch request
		if(servlet != null) {
			servlet.service(request, response);
		} else {
			log.error("no servlet mapping for path " + path);
			response.sendError(HttpStatus.NOT_FOUND.value());
		}
	}
	
	/**
	 * Shutdown comes first so beans stop before their contexts close. The tenant manager is
	 * cleared when one was set.
	 */
	public void unload() {
		shutdown();

		log.info("unloading plugins");

		for(PluginServlet plugin : plugins) {
			if(plugin.isLoaded()) {
				plugin.unload();
			}
		}

		plugins.clear();
		pluginMap.clear();
		urlMap.clear();
		
		if(tenantContextManager != null) tenantContextManager.clear();
	}
	
	public void unloadPlugin(String pluginName, String tenantName) {
		PluginServlet plugin = null;
		try {
			plugin = getPlugin(pluginName);
		} catch (ResourceNotFoundException e) {
			log.error("No plugin to unload found for: " + pluginName);
			return;
		}
		
		if(plugin.isStarted()) plugin.shutdown();
		if(plugin.isLoaded()) plugin.unload();
		
		// urlMap is keyed by tenant plus URL prefix, not by plugin name, so every prefix that maps
		// to this plugin is removed.
		plugins.remove(plugin);
		pluginMap.remove(pluginName);
		urlMap.values().removeAll(Collections.singleton(plugin));
		
		if(tenantContextManager != null) tenantContextManager.remove(tenantName);
	}

	/**
	 * load starts plugins itself, so no separate startup call is needed here.
	 */
	public void reload() {
		// unload and reload all purewebs
		unload();
		load();
	}

	public void setApplicationEventPublisher(ApplicationEventPublisher publisher) {
		this.publisher = publisher;
	}
}
