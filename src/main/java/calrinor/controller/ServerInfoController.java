package calrinor.controller;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.servlet.ModelAndView;

import calrinor.cluster.ResourceNotFoundException;
import calrinor.cluster.SupportedClients;
import calrinor.plugins.ConfigurationPluginRegistry;
import calrinor.process.PluginLink;
import calrinor.process.PluginLinkRegistry;
import calrinor.process.ProcessFactory;
import calrinor.process.ProcessUtils;
import calrinor.service.ApplicationRegistry;
import calrinor.service.UnmanagedApplicationRegistry;
import calrinor.service.UnmanagedApplicationRegistry.AppInfo;
import calrinor.servlet.ServletContextContainer;
import calrinor.util.Compare;
import calrinor.util.Settings;

/**
 * Handles general information requests about the server
 */
@Controller
public class ServerInfoController extends CalrinorController  {
  
	private static Logger log = LoggerFactory.getLogger(ServerInfoController.class);
	private static final String REDIRECT_USER = "redirect:/calrinor/server/launch";
	private static final String REDIRECT_ADMIN = "redirect:/calrinor/server/status";
	public static final String BRANDED_RELEASE_VERSION_KEY = "branded.release.version";
	private String infoText = null;

	@XStreamAlias("ApplicationList")
	private static class ApplicationList {
		@XStreamImplicit(itemFieldName="Application")
		private List<ApplicationInfo> applications;

		public ApplicationList(List<ApplicationInfo> apps) {
			applications = apps;
		}
	}
	
	@XStreamAlias("ApplicationInfo")
	private static class ApplicationInfo {
		@XStreamAlias("Name")
		public String name;
		@XStreamAlias("Description")
		public String description;
		
		public ApplicationInfo(String name, String description) {
			super();
			this.name = name;
			this.description = description;
		}
	}
	
	private Comparator<ApplicationInfo> infoComparator = new Comparator<ApplicationInfo>() {
		@Override
		public int compare(ApplicationInfo info1, ApplicationInfo info2) {
			return Compare.compare(info1.description, info2.description);
		}
	};
	
	// Special keys for values in the info file
	static final String RELEASE = "Release";
	static final String BUILD_VERSION = "Build Version";
	static final String SOURCE_REVISION = "Source Revision";
	
	private String release;
	private String version;
	private String revision;
	private ConfigurationPluginRegistry configurationPluginRegistry;
	private ApplicationRegistry registry;
	private PluginLinkRegistry pluginLinkRegistry;
	private Map<String,String> info = new HashMap<String,String>();
	private ServletContext context;
	
	/**
	 * Sets the configurationPluginRegistry.
	 * 
	 * @param configurationPluginRegistry registry for creating views using the configuration plugin
	 */
	public void setConfigurationPluginRegistry(ConfigurationPluginRegistry configurationPluginRegistry) {
		this.configurationPluginRegistry = configurationPluginRegistry;
	}
	
	/**
	 * Sets the registry of available applications.
	 * 
	 * @param registry application registry
	 */
	public void setApplicationRegistry(ApplicationRegistry registry) {
		this.registry = registry;
	}
	
	/**
	 * Sets the plugin link registry.
	 * 
	 * @param registry registry of plugin links
	 */
	public void setPluginLinkRegistry(PluginLinkRegistry registry) {
		this.pluginLinkRegistry = registry;
	}
	
	/**
	 * Sets the servlet context.
	 * 
	 * @param container container with servlet context
	 */

	public void setServletContext(ServletContextContainer container){
		context = container.getServletContext();
		// The info file is required: startup fails with this exception rather than serving
		// requests with no version data.
		InputStream is = context.getResourceAsStream("/WEB-INF/views/server/info.txt");
		if(is == null)
			throw new RuntimeException("Unable to read WEB-INF/views/server/info.txt to generate version information.");
		InputStreamReader isr = new InputStreamReader(is);
		StringBuilder infoTextBuilder = new StringBuilder();
		BufferedReader reader = new BufferedReader(isr);
		String line;
		try {
			line = reader.readLine();
			while(line != null) {
				infoTextBuilder.append(line);
				log.debug("reading version info " + line);
				// Only lines that split into exactly two parts on ": " become entries, so a value
				// that itself contains ": " or a line with no separator is kept in the text but
				// not in the map. A later line with the same key overwrites an earlier one.
				String tokens[] = line.split(": ");
				if(tokens.length == 2) {
					info.put(tokens[0], tokens[1]);
				}
				line = reader.readLine();
				// A newline is appended only between lines, so the stored text has no trailing
				// newline even when the file ends with one.
				if(line != null) {
					infoTextBuilder.append("\n");
				}
			}
			// Release, build version and revision are each required; a missing one aborts setup.
			// These checks run only if reading completes, because an IOException skips them and
			// leaves the fields null.
			release = info.get(RELEASE);
			log.info("server release " + release);
			if(release == null){
				throw new RuntimeException("unknown server release");
			}
			version = info.get(BUILD_VERSION);
			log.info("server version " + version);
			if(version == null){
				throw new RuntimeException("unknown server version");
			}
			revision = info.get(SOURCE_REVISION);
			log.info("server revision " + revision);
			if( revision == null){
				throw new RuntimeException("unknown server revision");
			}
		} catch (IOException e) {
			log.error("error reading version information", e);
		} finally {
			ProcessUtils.closeQuietly(reader);
		}
		// The text is kept even after an IOException, so it may hold only the lines read before
		// the failure.
		infoText = infoTextBuilder.toString();
	}

	/**
	 * Returns the default landing page based on the user's role.
	 * 
	 * @param requestWrapper http request wrapper
	 * @return the root landing page as a redirect string
	 */
	@Secured("IS_AUTHENTICATED_FULLY")
	@RequestMapping(value="/server/home", method=RequestMethod.GET)
	public String getServerHomePage(ServletWebRequest requestWrapper){
		// Admin and monitor roles both go to the status page; every other authenticated user goes
		// to the launch page.
		if (requestWrapper.isUserInRole("ROLE_CALRINOR_SERVER_ADMIN") || requestWrapper.isUserInRole("ROLE_CALRINOR_SERVER_MONITOR")){
			return REDIRECT_ADMIN;
		}else{
			return REDIRECT_USER;
		}
	}
	
	/**
	 * Returns the plugin links the user's roles allow, leaving out links
	 * that are only for unmanaged applications.
	 * 
	 * @param requestWrapper http request wrapper
	 * @return the managed links
	 */
	
	
	protected Collection<PluginLink> getManagedPluginLinks( ServletWebRequest requestWrapper )
	{
		Collection<PluginLink>		roleFilteredManagedLinks = new ArrayList<PluginLink>();
		
		// For managed get the links from the plugin registry.
		for (PluginLink link : pluginLinkRegistry.getPluginLinks()){
			// A link is kept only if the user holds its role and it is not marked for unmanaged
			// applications only.
			if (requestWrapper.isUserInRole(link.getRole()) && !link.getIsUnmanagedOnly() ){
				roleFilteredManagedLinks.add(link);
			}
		}
		
		return roleFilteredManagedLinks;
	}
	
	protected Collection<PluginLink> getUnmanagedPluginLinks( ServletWebRequest requestWrapper )
	{
		// The unmanaged registry is looked up from the servlet context under its class name, so it
		// must be stored there before this runs.
		UnmanagedApplicationRegistry unmanagedRegistry = (UnmanagedApplicationRegistry) 
                this.context.getAttribute( 
                        UnmanagedApplicationRegistry.class.getName() ); 
        List<AppInfo> unmanagedAppInfo = unmanagedRegistry.getAppInfo();
        Collection<PluginLink>			roleFilteredUnmanagedLinks = new ArrayList<PluginLink>();
        Collection<PluginLink> pluginLinks = this.pluginLinkRegistry.getPluginLinks();
        
        // For unmanaged, get links to be displayed from unmanagedAppRegistry.
        HashMap<String, String> apps = new HashMap<String, String>();
        
        // Each application name yields at most one link: the first link the user's role allows
        // whose supported clients name that application. Later matches are skipped through the
        // apps map.
        for (AppInfo appInfo : unmanagedAppInfo )
        {
        	for (PluginLink link : pluginLinks)
        	{
        		if (requestWrapper.isUserInRole(link.getRole()) )
        		{
        			String app = link.getSupportedClients().getApplication();
        			if ( appInfo.appName.equals(app) && !apps.containsKey(app) )
        			{
        				apps.put(app, app);
        				
        				// The link is cloned so that the unmanaged flag and path change do not
        				// alter the shared link held by the registry.
        				PluginLink unmanagedPluginLink = (PluginLink) link.clone();
	                	unmanagedPluginLink.setIsUnmanaged(true);
	                	if ( unmanagedPluginLink.getPath() != null )
	                		unmanagedPluginLink.setPath(unmanagedPluginLink.getPath() + "&unmanaged=true");
	                	// This entry is keyed by path, not by application name, so the containsKey
	                	// check on application names never matches it.
	                	apps.put(unmanagedPluginLink.getPath(), null);

	                	roleFilteredUnmanagedLinks.add(unmanagedPluginLink);
        			}
        			
        		}
        	}
        }
        
        return roleFilteredUnmanagedLinks;
	}	
	
	
	protected ModelAndView getLinksView( String viewName, Collection<PluginLink> roleFilteredManagedLinks, Collection<PluginLink> roleFilteredUnmanagedLinks )
	{
		ModelAndView modelAndView = this.configurationPluginRegistry
				.configurationModelAndView(viewName);
        modelAndView.addObject("managedLinks", roleFilteredManagedLinks);
        modelAndView.addObject("unmanagedLinks", roleFilteredUnmanagedLinks);
    	return modelAndView;
	}
	
	
	/**
	 * Returns links management link. If there is only one managed link and
	 * no unmanaged link, transfers control to that link.
	 * 
	 * @param requestWrapper http request wrapper
	 * @return the link page
	 */
	@Secured("IS_AUTHENTICATED_FULLY")
	@RequestMapping(value="/server/launch", method=RequestMethod.GET)
    public ModelAndView getServerAppLaunchPage(ServletWebRequest requestWrapper, HttpServletResponse response) throws IOException {
		
		Collection<PluginLink> roleFilteredManagedLinks = getManagedPluginLinks( requestWrapper );
		Collection<PluginLink> roleFilteredUnmanagedLinks = getUnmanagedPluginLinks( requestWrapper );
					
		// If there is only one managed link and no unmanaged link go to 
		// the selected link.
		if ( roleFilteredManagedLinks.size() == 1 && roleFilteredUnmanagedLinks.size() == 0 ){
			for (Iterator<PluginLink>iter1 = roleFilteredManagedLinks.iterator(); iter1.hasNext(); ) {
				PluginLink link = iter1.next();
				response.sendRedirect( link.getPath() );
				return null;
			}
		}
		
		return getLinksView("server/links.jsp", roleFilteredManagedLinks, roleFilteredUnmanagedLinks);

    }
	
	/**
	 * Returns the available links for the server.
	 * @param requestWrapper http request wrapper	 
	 * @return the links view
	 */
	
	@Secured("IS_AUTHENTICATED_FULLY")
	@RequestMapping(value="/server/links", method=RequestMethod.GET)
    public ModelAndView getServerAppLinksPage(ServletWebRequest requestWrapper) {
		
		Collection<PluginLink> roleFilteredManagedLinks = getManagedPluginLinks( requestWrapper );
		Collection<PluginLink> roleFilteredUnmanagedLinks = getUnmanagedPluginLinks( requestWrapper );		
		// The view name is built from the request path, for example "/server/links" becomes
		// "/server/links.jsp".
		return getLinksView(requestWrapper.getRequest().getPathInfo() + ".jsp", roleFilteredManagedLinks, roleFilteredUnmanagedLinks);

    }
	
	/**
	 * Returns the server's release version.
	 * 
	 * @return release version string
	 */
	@Secured({"ROLE_ANONYMOUS", "IS_AUTHENTICATED_FULLY"})
	@RequestMapping(value="/server/release", method = RequestMethod.GET)
	public @ResponseBody String getServerRelease()
	{
		String release = getBrandedRelease();
		
		// A branded release from the settings takes precedence over the release read from the info
		// file.
		return release == null ? this.release : release;
	}
	
	/**
	 * Returns the branded release version.
	 * 
	 * @return release version string or null if not set
	 */
	private String getBrandedRelease() {
		HashMap<String, HashMap<String, String>> settings = Settings.getSettings();
        
        for (String key : settings.keySet()) {
            HashMap<String,String> values = settings.get(key);
    		Iterator<String> it = values.keySet().iterator();
    		while (it.hasNext()) {
    			String name = it.next();
    			if (BRANDED_RELEASE_VERSION_KEY.equals(name)) {		// Found the brand release version
    				return settings.get(key).get(name);
    			}
    		}
        }
        
		return null;
	}
	
	/**
	 * Returns the server's settings for the specified plugin.
	 * 
	 * @param pluginName name of the plugin or class
	 * @return server's settings
	 */
	@Secured({"ROLE_ANONYMOUS", "IS_AUTHENTICATED_FULLY"})
	@RequestMapping(value="/server/settings/{pluginName}", method = RequestMethod.GET)
	public @ResponseBody String getServerSetting(@PathVariable("pluginName") String pluginName)
	{
		return Settings.getStringList(pluginName);
	}
	
	/**
	 * Returns the value of a server setting's key.
	 * Throws ResourceNotFoundException if the specified key is not found.
	 * 
	 * @param pluginName name of the plugin or class
	 * @param key name of the specific setting key
	 * @return value of the setting's key
	 */
	@Secured({"ROLE_ANONYMOUS", "IS_AUTHENTICATED_FULLY"})
	@RequestMapping(value="/server/settings/{pluginName}/{key:.*}", method = RequestMethod.GET)
	public @ResponseBody String getServerSetting(@PathVariable("pluginName") String pluginName, @PathVariable("key") String key) throws ResourceNotFoundException 
	{
		String value = Settings.get(pluginName, key);
		// A missing key is reported as ResourceNotFoundException instead of returning an empty or
		// null body.
		if(value == null) {
			throw new ResourceNotFoundException("Can't find key:" + key + " for plugin: " + pluginName);
		}
		return value;
	}		

	/**
	 * Returns the server's build version.
	 * 
	 * @return build version string
	 */
	@Secured({"ROLE_ANONYMOUS", "IS_AUTHENTICATED_FULLY"})
	@RequestMapping(value="/server/version", method = RequestMethod.GET)
	public @ResponseBody String getServerVersion()
	{
		// The build version from the info file goes through Settings before it is returned rather
		// than being returned as read.
		return Settings.getLegacyVersion(version);
	}
	
	/**
	 * Returns the revision number of the server.
	 * 
	 * @return revision as a string
	 */
	@Secured({"ROLE_ANONYMOUS", "IS_AUTHENTICATED_FULLY"})
	@RequestMapping(value="/server/revision", method = RequestMethod.GET)
	public @ResponseBody String getServerRevision()
	{
		return revision;
	}

	/**
	 * To check whether a client is authenticated before attempting to launch a plugin.
	 * 
	 * @return nothing of significance if the user is authenticated
	 */
	@Secured("IS_AUTHENTICATED_FULLY")
	@RequestMapping(value="/server/authcheck", method = RequestMethod.GET)
	public @ResponseBody String getAuthenticationCheck()
	{
		return "authenticated";
	}
	
	/**
	 * Returns a view with the version details.
	 * 
	 * @param requestWrapper http request wrapper
	 * @return the version details view
	 */
	@Secured("IS_AUTHENTICATED_FULLY")
	@RequestMapping(value="/server/info", method = RequestMethod.GET)
	public ModelAndView getServerVersionDetails(ServletWebRequest requestWrapper)
	{
		ModelAndView modelAndView = configurationPluginRegistry.configurationModelAndView(requestWrapper.getRequest().getPathInfo() + ".jsp");
		// The branded release is applied on each request, so a settings change shows without
		// re-reading the info file.
		modelAndView.addObject("info", performBrandedReplacement(infoText));
		return modelAndView;
	}
	
	/**
	 * replaces the release version with the branded release if provided
	 * @param infoText
	 * @return info text with replaced branded release from setting
	 */
	private String performBrandedReplacement(String infoText)
	{
		String branded = getBrandedRelease();
		if(branded != null)
		{
			// The pattern is a regular expression and "." does not match line breaks, so only the
			// rest of each "Release: " line is replaced. Each such line in the text is changed.
			// The branded value is used as a replacement string, so "$" or "\" in it is treated
			// specially.
			infoText = infoText.replaceAll("Release: .*", "Release: " + branded);
		}
		return infoText;
	}

	/**
	 * Returns the version details as text.
	 * 
	 * @param requestWrapper http request wrapper
	 * @return the version details as text view
	 */
	@Secured("IS_AUTHENTICATED_FULLY")
	@RequestMapping(value="/server/info.txt", method = RequestMethod.GET)
	public String getServerVersionDetailsAsText(ServletWebRequest requestWrapper)
	{
		// This returns the path itself as the view name, so the view resolver maps
		// "/server/info.txt" to the resource.
		return requestWrapper.getRequest().getPathInfo();
	}
	
	/**
	 * Returns the server's release and revision.
	 * 
	 * @param requestWrapper http request wrapper
	 * @return the server's release and revision
	 */
	@RequestMapping(value="/server/about", method = RequestMethod.GET)
	public @ResponseBody ServerInfo getServerVersionDetailsAsJsonTest(ServletWebRequest requestWrapper)
	{
		// The release here already includes the branded override.
		return new ServerInfo(getServerRelease(), getServerRevision());
	}
	
	/**
	 * Returns a list of available application names as XML
	 * 
	 * @return all available applications
	 */	
	@Secured("ROLE_CALRINOR_USER")
	@RequestMapping(value="/server/applications", method = RequestMethod.GET)
	public @ResponseBody ApplicationList getAppList()
	{
		Collection<ProcessFactory> applications = registry.getApplications();
		List<ApplicationInfo> info = new ArrayList<ApplicationInfo>(applications.size());
		Iterator<ProcessFactory> factories = applications.iterator();
		while(factories.hasNext()) {
			ProcessFactory factory = factories.next();
			info.add(new ApplicationInfo(factory.getApplication(), factory.getDescription()));
		}
		// Applications are sorted by description, not by name, using Compare.compare.
		Collections.sort(info, infoComparator);
		return new ApplicationList(info);
	}
	
	/**
	 * Returns the name of the jsp page that implements the login logout functionality
	 * @param request request to this page
	 * @return the name of the jsp to display in response to this request
	 */
	@Secured({"ROLE_ANONYMOUS", "IS_AUTHENTICATED_FULLY"})
	@RequestMapping(value="/server/login.jsp", method=RequestMethod.GET)
	public String getLoginLogout(ServletWebRequest request) {
		return request.getRequest().getPathInfo();
	}
	
	@Secured({"ROLE_CALRINOR_SERVER_ADMIN", "ROLE_CALRINOR_SERVER_MONITOR"})
	@RequestMapping(value={"/server/status", "/server/cluster", "/server/grid", "/server/license"}, method=RequestMethod.GET)
	public ModelAndView getClusterStatus(ServletWebRequest request) {
		String path = request.getRequest().getPathInfo();
		ModelAndView modelAndView = configurationPluginRegistry.configurationModelAndView(path + ".jsp");
		// The same handler serves four pages; only the status page is given the list of unmanaged
		// applications.
		if ("/server/status".equals(path)) {
            UnmanagedApplicationRegistry unmanagedRegistry = (UnmanagedApplicationRegistry) 
                    this.context.getAttribute( 
                            UnmanagedApplicationRegistry.class.getName() ); 
			List<AppInfo> appInfo = unmanagedRegistry.getAppInfo();
			List<UnmanagedAppInfo> unmanagedAppInfo = new ArrayList<UnmanagedAppInfo>();
			Collection<PluginLink> pluginLinks = this.pluginLinkRegistry.getPluginLinks();
			
			for (AppInfo app : appInfo) {
				boolean hasHtml5Client = hasHtml5Client(app.appName, pluginLinks);
				unmanagedAppInfo.add(new UnmanagedAppInfo(app.appName, app.appId, app.connectedAt, hasHtml5Client));
			}
			
			modelAndView.addObject("unmanagedApps", unmanagedAppInfo);
		}
		return modelAndView;
	}
	
	/**
	 * Only the first link whose application matches is checked, so a later link for the same
	 * application with an html5 client is not considered.
	 */
	private boolean hasHtml5Client(String appName, Collection<PluginLink> pluginLinks) {
		for (PluginLink pluginLink : pluginLinks) {
			SupportedClients clients = pluginLink.getSupportedClients();
			if (clients.getApplication().equals(appName)) {
				return clients.getClientMap().containsKey("html5");
			}
		}
		return false;
	}
}
