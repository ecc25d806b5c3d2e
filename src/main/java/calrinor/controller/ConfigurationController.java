/*
 * Serves the admin pages that view, edit, reload and back up the server's configuration files
 * through Spring MVC handlers, all guarded by the server-admin role unless a method says
 * otherwise. setServletContext must run first, because it resolves every file location used by the
 * handlers from the servlet context's configuration parameter and real path. Each editor pair
 * reads a file into the shared editor view on GET and writes the posted text back on POST, then
 * redirects to the plugin table. Saves set reload flags on plugins or on the logback,
 * calrinorContext and systemConfig objects, and the plugin table shows and clears them through
 * reload requests. Backups zip the configuration files into timestamp-named archives that can be
 * restored, deleted, exported or imported.
 */
package calrinor.controller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.encoding.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

import calrinor.cluster.ResourceNotFoundException;
import calrinor.plugins.ConfigurationPluginRegistry;
import calrinor.servlet.PluginContextLoader;
import calrinor.servlet.PluginServlet;
import calrinor.servlet.ServletContextContainer;
import calrinor.util.DirectoryUtil;
import calrinor.util.LogbackConfig;
import calrinor.util.ParameterMap;
import calrinor.util.PluginConfig;
import calrinor.util.PropertyFile;
import calrinor.util.StreamUtils;

@Controller
@Secured("ROLE_CALRINOR_SERVER_ADMIN")
public class ConfigurationController {

    private static Logger log = LoggerFactory.getLogger(ConfigurationController.class);

    /**
     * Every successful editor POST returns this Spring view name, sending the browser back to the
     * plugin table rather than rendering a page.
     */
    private static final String REDIRECT = "redirect:/calrinor/config/plugins";
    
    // Spring
    
    private PluginContextLoader pluginLoader;
    
    private PasswordEncoder     passwordEncoder;
    
    private ConfigurationPluginRegistry configurationPluginRegistry;
    
    // Contextual fields
    
    private File    confDir;

    /**
     * Set in setServletContext as a "backups" folder beside the configuration directory, so
     * restores that delete configuration files do not touch it.
     */
    private File    backupDir;
    
    private File    serverXml;
    private File    logbackProperties;
    private File    logbackXml;
    private File    clientAccessPolicyXml;
    private File    crossDomainXml;
    private File    webXml;
    private File    calrinorContextXml;
    private File    userServiceProperties;
    
    private File    serverSupport;
    
    /**
     * Used with matches(), so the whole file name must be digits followed by ".zip", e.g.
     * "12345.zip" passes and "a12345.zip" or "12345.zip.bak" does not; the digits are later parsed
     * as epoch milliseconds.
     */
    private Pattern backupPattern = Pattern.compile("[0-9]+\\.zip");
    
    // Used by reload to determine if system has been modified and requires a reload
    
    private LogbackConfig logback          = new LogbackConfig();
    /**
     * These three flag holders are passed to the plugin view, and save handlers set their
     * reload-required state so the admin can see which parts need reloading.
     */
    private PluginConfig  calrinorContext   = new PluginConfig();
    private PluginConfig  systemConfig     = new PluginConfig();

    // Used to find the files to back-up or restore.  This excludes various log files and 
    // plugin jars which are not configuration related
    
    private FileFilter configFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // Directories are accepted so recursive walks and deletes descend into subfolders;
            // files pass only with a .properties or .xml suffix, so a file named "a.log" is
            // skipped while "b.xml" is included.
            String name = file.getName();
            return file.isFile() && (
                        name.endsWith(".properties") || 
                        name.endsWith(".xml")
                   ) || 
                   file.isDirectory();
        }
    };
    
    private FileFilter backupFilter = new FileFilter() {
        @Override
        public boolean accept(File file) {
            // Only regular files in the backup directory whose full name fits backupPattern count
            // as backups; directories and other files are ignored.
            String name = file.getName();
            Matcher matcher = backupPattern.matcher(name);
            return file.isFile() && matcher.matches();
        }
    };
    
    // Load Dependencies (Spring)

    public void setPluginLoader(PluginContextLoader pluginLoader) {
        this.pluginLoader = pluginLoader;
    }

    public void setPasswordEncoder(PasswordEncoder passwordEncoder) { this.passwordEncoder = passwordEncoder; }

    /**
     * Read the context-params looking for:
     *   calrinor.configuration - configuration directory
     * 
     * webapps
     *   WEB-INF
     *     web.xml
     *     calrinor-context.xml
     *     user-service.properties
     *   crossdomain.xml
     *   clientaccesspolicy.xml
     * 
     * tomcat
     *   conf/server.xml
     *   custom/classes/logback.properties
     *   custom/classes/logback.xml
     * 
     * configuration
     *   serversupport.txt
     * 
     */
    
    public void setServletContext(ServletContextContainer context) {
        // Must run before any handler, since every File field is null until here. confDir comes
        // from the "calrinor.configuration" init parameter, and the other locations are built from
        // the webapp's real path: its parent is the install root, "tomcat" sits under that root,
        // and WEB-INF sits inside the webapp. The backup directory is created with mkdir, which
        // makes only the last path level.
        ServletContext servletContext = context.getServletContext();
        
        // Locate configuration directory

        confDir = new File(servletContext.getInitParameter("calrinor.configuration"));
        
        // Backups are stored in a sibling directory of the configuration
        
        backupDir = new File(confDir.getParent(), "backups");
        
        // Walk the path to the file system relative to calrinor context directory
        
        File webappDir = new File(servletContext.getRealPath("."));
        try {
            // Canonical form resolves "." and links so getParentFile yields the real calrinor root.
            webappDir = webappDir.getCanonicalFile();
        } catch ( IOException e ) {
            throw new IllegalArgumentException("unable to determine calrinor root", e);
        }
        // For a webapp at /root/webapp, calrinorDir is /root, tomcatDir is /root/tomcat and
        // webinfDir is /root/webapp/WEB-INF.
        File calrinorDir = webappDir.getParentFile();
        File webinfDir = new File(webappDir, "WEB-INF");
        File tomcatDir = new File(calrinorDir, "tomcat");

        // Direct files in the WEB-INF folder

        webXml                = new File(webinfDir, "web.xml");
        calrinorContextXml     = new File(webinfDir, "calrinor-context.xml");
        userServiceProperties = new File(webinfDir, "user-service.properties");
        
        serverXml             = new File(tomcatDir, "conf/server.xml");
        logbackProperties     = new File(tomcatDir, "custom/classes/logback.properties");
        logbackXml            = new File(tomcatDir, "custom/classes/logback.xml");
        
        clientAccessPolicyXml = new File(webappDir, "clientaccesspolicy.xml");
        crossDomainXml        = new File(webappDir, "crossdomain.xml");
        
        // Other known locations

        serverSupport         = new File(confDir, "serversupport.txt");
        
        // Ensure backup directory exists
        
        if ( !backupDir.exists() ) backupDir.mkdir();
        
        // Log file locations
 
        log.info("calrinor directory "           + calrinorDir);
        log.info("configuration directory "     + confDir);
        log.info("tomcat directory "            + tomcatDir);

        log.info("server xml "                  + serverXml);
        log.info("logback properties "          + logbackProperties);
        log.info("logback xml "                 + logbackXml);
        
        log.info("webapp directory "            + webappDir);
        
        log.info("web xml "                     + webXml);
        log.info("calrinor context "             + calrinorContextXml);
        log.info("user properties "             + userServiceProperties);
    }
    
    // Utilities
    
    /**
     * Get plugins excluding the system (the calrinor plugin) 
     * @return
     */
    private List<PluginServlet> getPlugins() {
        // The system plugin is removed from a copy of the loader's list; if the calrinor plugin
        // is missing, the full list is returned and a warning logged.
        List<PluginServlet> plugins = new ArrayList<PluginServlet>(pluginLoader.getPlugins());
        // List.remove uses equals, so removal works only if the loader returns an object equal to
        // one already in its list.
        try {
            PluginServlet system = pluginLoader.getPlugin("calrinor");
            plugins.remove(system);
        } catch ( ResourceNotFoundException e ) {
            log.warn("Missing calrinor plugin", e);
        }
        return plugins;
    }
    
    public void setConfigurationPluginRegistry(ConfigurationPluginRegistry configurationPluginRegistry) {
        this.configurationPluginRegistry = configurationPluginRegistry;
    }
    
    // Handlers for plugin table
    
    @RequestMapping(value="/config/plugins", method=RequestMethod.GET)
    public ModelAndView getPluginList() {
        ModelAndView mav;
        
        // The registry supplies the base model for the configuration pages, and the plugin view
        // adds the plugin list and the three reload-flag holders to it.
        mav = configurationPluginRegistry.configurationModelAndView("config/plugins.jsp");

        mav.addObject("plugins",          getPlugins());        
        mav.addObject("logback",          logback);
        mav.addObject("calrinorContext",   calrinorContext);
        mav.addObject("systemConfig",     systemConfig);
        
        return mav;
    }
    
    @RequestMapping(value="/config/plugins", method=RequestMethod.POST)
    public ModelAndView postPluginList(ServletRequest request, 
            @RequestParam(required=false, value="plugins") String plugins, 
            @RequestParam(required=false, value="logging") String logging, 
            @RequestParam(required=false, value="system")  String system) {
        
        // Only one action runs per request, checked in the order plugins, logging, system; a form
        // posting both plugins and logging reloads only the plugins.
        if ( plugins != null ) {
            log.info("reloading plugins");
            pluginLoader.reload();
            // This plugin's context is closed now; the view falls back to the root context.
            request.removeAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        } else if ( logging != null ) {
            log.info("reloading logging");
            logback.reload();
        } else if ( system != null ) {
            log.info("reloading calrinor system");

            // Touch web app file to cause tomcat auto reload which will cause the entire ServletContext to be 
            // destroyed and recreated resulting in the pluginLoader and all other controllers being restarted.
            
            webXml.setLastModified(System.currentTimeMillis());
            
            // The system reload returns a waiting page instead of the table, since the whole
            // servlet context is about to restart.
            return new ModelAndView("config/reloading.jsp");
        }
        // With no recognised button, this just redisplays the table.
        return getPluginList();
    }
    
    // Basic mechanism to read and write text files 
    
    private String readFile(File file) throws IOException {
        // Reads the whole file as UTF-8 into a buffer sized from file.length(), so the text is
        // decoded from the bytes present when the size was taken.
        InputStream       in  = new FileInputStream(file);
        BufferedInputStream bis = new BufferedInputStream(in);
        byte[]            buf = new byte[(int) file.length()];
        
        bis.read(buf);
        bis.close();
        
        return new String(buf, "utf-8");
    }
    
    /**
     * Truncates or creates the file and writes the text encoded as UTF-8; the stream is closed
     * only after the write call returns.
     */
    private void writeFile(File file, String text) throws IOException {
        OutputStream      out = new FileOutputStream(file);
        BufferedOutputStream bos = new BufferedOutputStream(out);
        
        byte[] buf = text.getBytes("utf-8");
        
        bos.write(buf);
        bos.close();
    }
    
    // Basic file editor view
    
    private ModelAndView getEditorView(File file, List<String> errors) throws IOException {

        // The editor view receives the raw file text plus a list of error strings, which is empty
        // for the plain overload and comes from the plugin or logback object for plugin and
        // logging files.
        String text = readFile(file);
        
        ModelAndView mav = configurationPluginRegistry.configurationModelAndView("config/editor.jsp");
        mav.addObject("text",  text);
        mav.addObject("errors", errors);
        return mav;
    }
    
    private ModelAndView getEditorView(File file) throws IOException {
        return getEditorView(file, new ArrayList<String>());
    }
    
    /**
     * A POST counts as a save only when the "save" parameter is present; a cancel, or any request
     * without it, redirects without touching the file.
     */
    private String saveEditorView(File file, String save, String text) throws IOException {

        if ( save != null ) {
            writeFile(file, text);
        }

        return REDIRECT;
    }
    
    // Basic file editor view, specific to file
    
    @RequestMapping(value="/config/clientaccesspolicy.xml", method=RequestMethod.GET)
    public ModelAndView getClientAccessPolicy() throws IOException {
        return getEditorView(clientAccessPolicyXml);
    }
    
    @RequestMapping(value="/config/clientaccesspolicy.xml", method=RequestMethod.POST)
    public String postClientAccessPolicy(HttpServletRequest request,
            @RequestParam(value="text")                     String text, 
            @RequestParam(required=false,value="save")    String save,
            @RequestParam(required=false,value="cancel")  String cancel
    ) throws IOException {
        return saveEditorView(clientAccessPolicyXml, save, text);
    }

    @RequestMapping(value="/config/crossdomain.xml", method=RequestMethod.GET)
    public ModelAndView getCrossDomain() throws IOException {
        return getEditorView(crossDomainXml);
    }
    
    @RequestMapping(value="/config/crossdomain.xml", method=RequestMethod.POST)
    public String postCrossDomain(HttpServletRequest request,
            @RequestParam(value="text")                     String text, 
            @RequestParam(required=false,value="save")    String save,
            @RequestParam(required=false,value="cancel")  String cancel
    ) throws IOException {
        return saveEditorView(crossDomainXml, save, text);
    }

    @RequestMapping(value="/config/calrinor-context.xml", method=RequestMethod.GET)
    public ModelAndView getCalrinorContext() throws IOException {
        return getEditorView(calrinorContextXml);
    }
    
    @RequestMapping(value="/config/calrinor-context.xml", method=RequestMethod.POST)
    public String postCalrinorContext(HttpServletRequest request,
            @RequestParam(value="text")                     String text, 
            @RequestParam(required=false,value="save")    String save,
            @RequestParam(required=false,value="cancel")  String cancel
    ) throws IOException {

        // Unlike the generic editor saves, this also flags the calrinorContext holder so the
        // plugin table reports that a reload is needed.
        if ( save != null ) {
            writeFile(calrinorContextXml, text);
            calrinorContext.setReloadRequired(true);
        }
        
        return REDIRECT;
    }
    // Method to edit the plugin properties

    @RequestMapping(value="/config/plugins/{name}/properties", method=RequestMethod.GET)
    public ModelAndView getPluginProperties(@PathVariable("name") String name) throws IOException, ResourceNotFoundException {
        // getPlugin throws ResourceNotFoundException for an unknown name, so a bad path name fails
        // before any file is read.
        PluginServlet plugin = pluginLoader.getPlugin(name);
        return getEditorView(plugin.getProperties(), plugin.getErrors());
    }
    
    @RequestMapping(value="/config/plugins/{name}/properties", method=RequestMethod.POST)
    public String postPluginProperties( @PathVariable("name")  String name,
                                                HttpServletRequest request,
                                                @RequestParam(value="text")                    String text, 
                                                @RequestParam(required=false,value="save")   String save,
                                                @RequestParam(required=false,value="cancel") String cancel
    ) throws IOException, ResourceNotFoundException {
        
        // The plugin is looked up only on save, so a cancel with an unknown plugin name still just
        // redirects.
        if ( save != null ) {
            PluginServlet plugin = pluginLoader.getPlugin(name);
            writeFile(plugin.getProperties(), text);
            // Flagging the plugin marks its properties as changed; the new values take effect only
            // when a plugin reload is posted to the plugin table.
            plugin.setReloadRequired(true);
        }
        
        return REDIRECT;
    }

    // Method to edit the spring context

    @RequestMapping(value="/config/plugins/{name}/context", method=RequestMethod.GET)
    public ModelAndView getPluginContext(@PathVariable("name") String name) throws IOException, ResourceNotFoundException {
        PluginServlet plugin = pluginLoader.getPlugin(name);
        return getEditorView(plugin.getConfiguration(), plugin.getErrors());
    }
    
    @RequestMapping(value="/config/plugins/{name}/context", method=RequestMethod.POST)
    public String postPluginContext( @PathVariable("name")       String name,
                                             HttpServletRequest request,
                                             @RequestParam(value="text")                  String text, 
                                             @RequestParam(required=false,value="save")   String save,
                                             @RequestParam(required=false,value="cancel") String cancel
    ) throws IOException, ResourceNotFoundException {
        
        if ( save != null ) {
            PluginServlet plugin = pluginLoader.getPlugin(name);
            writeFile(plugin.getConfiguration(), text);
            // As with properties, saving the Spring context file only flags the plugin; the reload
            // button on the plugin table applies it.
            plugin.setReloadRequired(true);
        }
        
        return REDIRECT;
    }

    // Look up a configuration file
    
    private File getConfigFile(PluginServlet plugin, String name, String filename) throws IOException, ResourceNotFoundException{
        // The path is confDir/name/filename, built from the plugin name in the URL and a name from
        // the plugin's configurable-file list; for name "p" and file "a.xml" it is
        // confDir/p/a.xml.
        return new File(new File(confDir, name), filename);
    }
    
    private File getConfigFileByIndex(PluginServlet plugin, String name, int index) throws ResourceNotFoundException, IOException {
        // Walks the plugin's configurable file names with a zero-based counter, so index 0 gives
        // the first name and index 2 the third. A negative index, or one at or past the list's
        // size, exhausts the loop and throws ResourceNotFoundException.
        int i = 0;
        for ( String filename : plugin.getConfigurableFiles() ) {
            if ( i++ == index ) {
                return getConfigFile(plugin, name, filename);
            }
        }
        throw new ResourceNotFoundException("Index out of range.");
    }
    
    // Configuration files by index
    
    @RequestMapping(value="/config/plugins/{name}/configfiles/{index}", method=RequestMethod.GET)
    public ModelAndView getPluginFile(@PathVariable("name") String name, @PathVariable("index") int index) throws IOException, ResourceNotFoundException {
        PluginServlet plugin = pluginLoader.getPlugin(name);
        return getEditorView(getConfigFileByIndex(plugin, name, index), plugin.getErrors());
    }
    
    @RequestMapping(value="/config/plugins/{name}/configfiles/{index}", method=RequestMethod.POST)
    public String postPluginFile( @PathVariable("name")       String name,
                                          @PathVariable("index")      int index,
                                          HttpServletRequest request,
                                          @RequestParam(value="text")                  String text, 
                                          @RequestParam(required=false,value="save")   String save,
                                          @RequestParam(required=false,value="cancel") String cancel
    ) throws IOException, ResourceNotFoundException {
        
        // No reload flag is set for these extra configuration files, unlike the plugin's
        // properties and context files.
        if ( save != null ) {
            PluginServlet plugin = pluginLoader.getPlugin(name);
            writeFile(getConfigFileByIndex(plugin, name, index), text);
        }
        
        return REDIRECT;
    }
    
    // Method to edit of the logging properties
    
    @RequestMapping(value="/config/logging/properties", method=RequestMethod.GET)
    public ModelAndView getLoggingProperties() throws IOException {
        
        // The logging page shows parsed properties as a form of name/value fields, not as raw
        // text, together with any errors from the last logback reload.
        PropertyFile properties = new PropertyFile();
        properties.load(logbackProperties);
        
        ModelAndView mav = configurationPluginRegistry.configurationModelAndView("config/logback.jsp");
        mav.addObject("errors",     logback.getErrors());
        mav.addObject("properties", properties.getProperties());
        return mav;
    }
    
    @RequestMapping(value="/config/logging/properties", method=RequestMethod.POST)
    public String postLoggingProperties( HttpServletRequest request,
                                                 @RequestParam(required=false,value="save")                     String save,
                                                 @RequestParam(required=false,value="cancel")                   String cancel
    ) throws IOException {

        // Request parameters are matched against the names already in logback.properties; only
        // those names can change, so an extra parameter never adds a new property and a missing
        // one leaves its value as it was.
        if ( save != null ) {
            ParameterMap parameters = new ParameterMap(request.getParameterMap());
            
            // They key thing here is that the returned parameters are just strings and we have to match them up to the 
            // properties being edited.

            PropertyFile properties = new PropertyFile();
            properties.load(logbackProperties);

            // Update the existing properties. 
            
            for ( String name : properties.getNames() ) {
                // The form also posts "save" and possibly "cancel", but these are ignored unless
                // the properties file happens to have entries with the same names.
                String value = parameters.get(name);
                if ( value != null ) {
                    properties.setProperty(name, value);
                }
            }
            properties.save(logbackProperties);
            // The file is saved before the flag is set, so the reload shown in the plugin table
            // will pick up the new values.
            logback.setReloadRequired(true);
        }
        
        return REDIRECT;
    }

    // Method to edit logging context

    @RequestMapping(value="/config/logging/context", method=RequestMethod.GET)
    public ModelAndView getLoggingContext() throws IOException {
        // The raw logback.xml editor shows the same logback errors as the properties form, since
        // both files feed one logback reload.
        return getEditorView(logbackXml, logback.getErrors());
    }
    
    @RequestMapping(value="/config/logging/context", method=RequestMethod.POST)
    public String postLoggingContext( @RequestParam(value="text")                  String text, 
                                              @RequestParam(required=false,value="save")   String save,
                                              @RequestParam(required=false,value="cancel") String cancel
    ) throws IOException {
        

        if ( save != null ) {
            writeFile(logbackXml, text);
            logback.setReloadRequired(true);
        }
        
        return REDIRECT;
    }
    
    @RequestMapping(value="/config/serversupport", method=RequestMethod.GET)
    public ModelAndView getSupport() throws IOException {
        return getEditorView(serverSupport);
    }
    
    @RequestMapping(value="/config/serversupport", method=RequestMethod.POST)
    public String postSupport( @RequestParam(value="text")                  String text, 
                              @RequestParam(required=false,value="save")   String save,
                              @RequestParam(required=false,value="cancel") String cancel
    ) throws IOException {

        if ( save != null ) {
            writeFile(serverSupport, text);
        }
        
        return REDIRECT;
    }

    /**
     * This read-only page is also open to the monitor role, while the editor mapping for the same
     * file above needs admin.
     */
    @Secured({"ROLE_CALRINOR_SERVER_ADMIN", "ROLE_CALRINOR_SERVER_MONITOR"})
    @RequestMapping(value="/server/support", method=RequestMethod.GET)
    public ModelAndView getSupport(ServletWebRequest request) throws IOException {
        String text = readFile(serverSupport);
        ModelAndView mav = configurationPluginRegistry.configurationModelAndView("server/support.jsp");
        mav.addObject("support", text);
        return mav;
    }
    
    /**
     * Methods for change user password
     * 
     */

    @RequestMapping(value="/config/users", method=RequestMethod.GET)
    public ModelAndView getConfigUsers() throws IOException {
        return new ModelAndView("config/users.jsp");
    }

    public static class PasswordException extends Exception {
        public PasswordException(String message) {
            super(message);
        }
    }

    @RequestMapping(value="/config/users", method=RequestMethod.POST)
    public ModelAndView postConfigUsers(
            @RequestParam(required=false, value="oldPassword")  String oldPassword, 
            @RequestParam(required=false, value="newPassword1") String newPassword1, 
            @RequestParam(required=false, value="newPassword2") String newPassword2, 
            @RequestParam(required=false, value="submit")       String submit) throws IOException {
        
        // The checks run in order (length, match, differs from old, old password correct), and the
        // first failure's message becomes the error shown; on success only the message is set.
        ModelAndView mav;
        
        String error = "";
        String message = "";
        
        if ( submit != null ) {
            try {
                // The new password needs at least 9 characters; an 8-character one is rejected
                // here before the properties file is read.
                if ( newPassword1.length() < 9 ) {
                    throw new PasswordException("New password is too short");
                }
                if ( !newPassword1.equals(newPassword2) ) {
                    throw new PasswordException("New passwords do not match");
                }
                if ( oldPassword.equals(newPassword1) ) {
                    throw new PasswordException("Old and new passwords must be different");
                }
                
                PropertyFile properties = new PropertyFile();
                properties.load(userServiceProperties);

                // The admin entry is "<encoded password>,<roles>"

                String admin = properties.getProperty("admin");
                
                // The admin value is split at its first comma, and rs keeps the comma itself. For
                // "abc,ROLE_X", pw is "abc" and rs is ",ROLE_X", so re-joining with pw + rs keeps
                // the separator.
                int     i = admin.indexOf(',');
                String pw = admin.substring(0,i);
                String rs = admin.substring(i);
                
                // The old password is checked against the stored encoded value with a null salt,
                // the same null salt used when encoding the new one below.
                if ( !passwordEncoder.isPasswordValid(pw, oldPassword, null) ) {
                    throw new PasswordException("Incorrect old password");
                }
                
                pw = passwordEncoder.encodePassword(newPassword1, null);
                
                String updated = pw + rs;
                properties.setProperty("admin", updated);
                
                properties.save(userServiceProperties);
                
                // The new password is only written to user-service.properties; systemConfig is
                // flagged because it is applied through the full system reload, as the success
                // message says.
                systemConfig.setReloadRequired(true);

                log.debug("updated admin password");
                
                message = "Password changed. A reload of the CalriNor System is required for the new password to take effect.";
            } catch ( PasswordException e ) {
                error = e.getMessage();
            }
        }

        mav = configurationPluginRegistry.configurationModelAndView("config/users.jsp");
        mav.addObject("message", message);
        mav.addObject("error",   error);

        return mav;
    }

    /**
     * Methods for managing backups.
     * 
     */
    
    // Backups are created with ZIP format naming the file after the time created
    
    private Date getZipDate(String name) {
        // Strips the 4-character ".zip" suffix and reads the rest as epoch milliseconds, so
        // "12345.zip" becomes a Date 12345 ms after the epoch. Callers pass only names already
        // matched by backupPattern.
        name = name.substring(0, name.length()-4);
        long millis = Long.parseLong(name);
        return new Date(millis);
    }
    
    @RequestMapping(value="/config/backups", method=RequestMethod.GET)
    public ModelAndView getConfigBackups() throws IOException {
        
        // Find existing backups

        File[] files = backupDir.listFiles(backupFilter);
        // Backups are listed as Dates sorted oldest first; each Date maps back to its file through
        // getZipFile, so the page can refer to a backup by its millisecond timestamp.
        List<Date> backups = new ArrayList<Date>(files.length);
        for ( File file : files ) {
            String name = file.getName();
            Date d = getZipDate(name);
            backups.add(d);
        }
        Collections.sort(backups);
        
        // Get all the configuration files which makes up a zip
        
        List<File> configFiles = getConfigFiles();
        // The page also shows the sorted zip entry names a new backup would contain, built with
        // the same naming used by doBackup.
        List<String> configFileNames = new ArrayList<String>(configFiles.size());
        for ( File file : configFiles ) {
            configFileNames.add(getConfigFileZipName(file));
        }
        Collections.sort(configFileNames);
        
        ModelAndView mav = new ModelAndView("config/backups.jsp");
        mav.addObject("backups",         backups);
        mav.addObject("configFileNames", configFileNames);
        return mav;
    }
    
    /**
     * The result is the recursive set of .properties and .xml files under confDir, then the eight
     * fixed files outside it; doBackup zips each entry in this order.
     */
    private List<File> getConfigFiles() {
        List<File> files = new LinkedList<File>();
        
        // configFilter accepts directories so the walk descends, and the collected files are those
        // the filter accepts under confDir.
        DirectoryUtil.recurseDirectory(files, confDir, configFilter);

        // Add all of the other (known) configuration files outside the configuration directory

        files.add(serverSupport);

        files.add(serverXml);
        files.add(logbackProperties);
        files.add(logbackXml);

        files.add(clientAccessPolicyXml);
        files.add(crossDomainXml);

        files.add(calrinorContextXml);
        files.add(userServiceProperties);
        
        return files;
    }
    
    // Create the entry name as the path relative to the parent of the configuration directory, using '/' separators

    private String getConfigFileZipName(File file) throws IOException {
        // Canonical paths are compared so links and relative parts do not throw the prefix length
        // off.
        String name = file.getCanonicalPath();
        // Drops the parent directory's path and one separator, then uses forward slashes; for
        // parent /srv/app and file /srv/app/conf/a.xml the entry name is "conf/a.xml". doRestore
        // joins entry names back onto the same parent.
        name = name.substring(confDir.getParentFile().getCanonicalPath().length()+File.separator.length()).replace('\\', '/');
        return name;
    }
    
    /**
     * The file name is the date's millisecond value plus ".zip", the inverse of getZipDate, so a
     * Date taken from a listed backup maps back to that same file.
     */
    private File getZipFile(Date date) {
        return new File(backupDir, date.getTime()+".zip");
    }
    
    /**
     * Each configuration file becomes one zip entry named by getConfigFileZipName and copied in
     * full.
     */
    private String doBackup(Date date) throws IOException {
        File zipFile = getZipFile(date);
        FileOutputStream os = new FileOutputStream(zipFile);
        ZipOutputStream zos = new ZipOutputStream(os);
        
        log.info("creating config backup " + zipFile);
        
        // complete becomes true only after every file has been copied, so an exception from any
        // entry makes the finally block delete the zip file after closing it.
        boolean complete = false;
        try {
            for ( File file : getConfigFiles() ) {
                log.debug("backup config file " + file);
                String name = getConfigFileZipName(file);
                ZipEntry entry = new ZipEntry(name);
                zos.putNextEntry(entry);
                
                InputStream is = new FileInputStream(file);
                try {
                    StreamUtils.copy(is, zos);
                } finally {
                    is.close();
                }
            }
            complete = true;
        } finally {
            zos.close();
            // a failed backup leaves no partial zip
            if ( !complete ) {
                zipFile.delete();
            }
        }
        return "Created configuration backup " + date;
    }
    
    /**
     * Restoring first deletes the matching configuration files under confDir, then writes every
     * zip entry back relative to confDir's parent. Files in the fixed outside locations are
     * overwritten only where their entries land inside that parent.
     */
    private String doRestore(Date date) throws IOException {
        File zipFile = getZipFile(date);
        ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
        
        log.info("restoring config backup " + zipFile);

        // Delete all the existing configuration files 
        
        DirectoryUtil.deleteFiles(confDir, configFilter);
        
        // Unzip all the files in the zip, creating directories as necessary

        String rootPath = confDir.getParentFile().getCanonicalPath();

        Enumeration<? extends ZipEntry> e = zip.entries();
        while ( e.hasMoreElements() ) {
            ZipEntry entry = e.nextElement();
            // The entry name is appended to the canonical parent path; an entry such as "../x.xml"
            // canonicalises outside that parent and is caught by the check below.
            String entryName = confDir.getParentFile().getCanonicalPath() + File.separator + entry.getName();
            log.debug("Entry Name: " + entryName);
            File newFile = new File(entryName);

            // Never write outside the restore root
            if ( !newFile.getCanonicalPath().startsWith(rootPath + File.separator) ) {
                log.warn("Skipping entry outside restore root: " + entry.getName());
                continue;
            }
            
            // getParent is null only for a path with no parent, so this branch skips such a path
            // only when it is an existing directory; all other entries are written as files.
            String directory = newFile.getParent();

            if ( directory == null ) {
                if ( newFile.isDirectory() ) {
                    continue;
                }
            }

            InputStream  is = null;
            OutputStream os = null;

            try {
                
                // mkdirs recreates any directory removed by the delete step, e.g. confDir/p for an
                // entry "conf/p/a.xml".
                newFile.getParentFile().mkdirs();
                newFile.createNewFile();
                
                is = zip.getInputStream(entry);
                os = new FileOutputStream(newFile);
                StreamUtils.copy(is, os);
            }
            
            // Handle exceptions and continue restoring other files; log warning message
            catch ( IOException exception ) {
                // A failed entry is logged and skipped, so a restore can finish with some files
                // missing while still reporting success.
                log.warn("Unable to restore file: " + entryName);
                log.warn("\tReason: " + exception.getMessage());
            }

            // Make sure to close out the connections
            finally {
                if ( is != null ) is.close();
                if ( os != null ) os.close();
            }           
        }
        
        zip.close();

        // Inform plugins that they need to be reloaded
        
        setReloadRequired();
        
        return "Restored configuration from backup " + date;
    }
    
    private void setReloadRequired() {        
        // Takes the loader's full plugin list, the system plugin included, and flags every plugin
        // plus the logback holder.
        List<PluginServlet> plugins = pluginLoader.getPlugins();
        for ( PluginServlet plugin : plugins ) {
            plugin.setReloadRequired(true);
        }
        logback.setReloadRequired(true);
        
        // calrinorContext is not flagged for reload here
    }
    
    /**
     * The confirmation message is built from the date and is returned whatever delete() reports.
     */
    private String doDelete(Date date) {
        File zipFile = getZipFile(date);
        log.info("deleting backup " + zipFile);
        zipFile.delete();
        return "Deleted configuration backup " + date;
    }
    
    /**
     * Streams an existing backup zip as an attachment download, named after the zip file itself.
     */
    public static class ExportBackupView implements View {

        private File file;
        
        public ExportBackupView(File file) {
            this.file = file;
        }
        
        @Override
        public String getContentType() {
            return "application/zip";
        }

        @Override
        public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
            // The content length is the file size cast to int.
            response.setContentLength((int) file.length());
            response.setContentType(getContentType());
            // The download name is the stored name, e.g. "12345.zip", which doImport needs again
            // because it accepts only names matching backupPattern.
            response.setHeader("Content-Disposition", "attachment; filename="+file.getName());
            
            InputStream is = new FileInputStream(file);
            try {
                OutputStream os = response.getOutputStream();

                StreamUtils.copy(is,  os);
                os.flush();
            } finally {
                is.close();
            }
        }
    }
    
    /**
     * The export renders through the custom View directly instead of a JSP, so the posted backups
     * page is not shown for this action.
     */
    private ModelAndView doExport(Date date) {
        ExportBackupView view = new ExportBackupView(getZipFile(date));
        return new ModelAndView(view);
    }
        
    public static class ImportBackupException extends Exception {
        public ImportBackupException(String message) {
            super(message);
        }
    }
    
    /**
     * An import is accepted only if the uploaded name, after any directory part, matches
     * backupPattern and the zip has an entry whose name contains "calrinor.xml". A failure at
     * either check becomes the page's error message; I/O errors propagate to the caller.
     */
    private ModelAndView doImport(MultipartFile file) throws IOException {
        log.debug("upload file " 
                + file.getOriginalFilename() + " " 
                + file.getBytes().length + " "
                + file.getContentType());

        String name = file.getOriginalFilename();
        String message = "";
        String error = "";
        
        try {
        
            // The valid file should have a name which matches the backupPattern
            
            File upload = new File(name);
            // new File(name).getName() keeps only the last path component, so a client-sent
            // "dir/12345.zip" is treated as "12345.zip".
            name = upload.getName();
            
            Matcher matcher = backupPattern.matcher(name);
            if ( !matcher.matches() ) {
                throw new ImportBackupException("Invalid backup file name " + name);
            }
            
            Date date = getZipDate(name);
            
            // Store the uploaded file into the configuration backup directory using the date as the new name
            
            File zipFile = getZipFile(date);
            // The upload is stored under the name parsed from its own file name, so it shows up in
            // the backup list under that timestamp.
            file.transferTo(zipFile);
            
            // The backup may not be a valid calrinor zip
            
            ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
            // A zip counts as valid if any entry name contains "calrinor.xml"; an invalid upload is
            // deleted after it has been written into the backup directory.
            if ( !isZipValid(zip) ) {
                zip.close();
                zipFile.delete();
                throw new ImportBackupException("Invalid backup file");
            }
            zip.close();
            
            message = "Imported configuration backup " + date;
        } catch ( ImportBackupException e ) {
            error = e.getMessage();
        }
        
        ModelAndView mav = getConfigBackups();
        mav.addObject("message", message);
        mav.addObject("error",   error);
        return mav;
    }

    /**
     * Scans entry names for the substring "calrinor.xml", so "conf/calrinor.xml" and
     * "x/calrinor.xml.bak" both make the zip count as valid, and an empty zip never does.
     */
    private boolean isZipValid(ZipFile zip) {
        Enumeration allEntries = zip.entries();
        boolean valid = false;
        
        while ( allEntries.hasMoreElements() ){
            ZipEntry entry = (ZipEntry)allEntries.nextElement(); 
            if (entry.getName().contains("calrinor.xml")) {
                valid = true;
                break;
            }
        }
        
        return valid; 
    }
    
    /**
     * Only one action runs per request, checked in the order backup, restore, delete, export,
     * import. Restore, delete and export use the posted timestamp, or the current time when it is
     * missing or empty; backup always uses a new current Date.
     */
    @RequestMapping(value="/config/backups", method=RequestMethod.POST)
    public ModelAndView postConfigBackups(
                  @RequestParam(required=false,value="timestamp")  String timestamp,
                  @RequestParam(required=false,value="backup")   String backup,
                  @RequestParam(required=false,value="restore")  String restore,
                  @RequestParam(required=false,value="delete")   String delete,
                  @RequestParam(required=false,value="export")   String export,
                  @RequestParam(required=false,value="import")   String imp,
                  @RequestParam("file") MultipartFile file) throws IOException {

        String message = null;
        
        // A non-numeric timestamp makes Long.parseLong throw NumberFormatException before any
        // action runs.
        long millis = System.currentTimeMillis();
        if ( timestamp != null && !timestamp.isEmpty() ) {
            millis = Long.parseLong(timestamp);
        }
        
        Date date = new Date(millis);
        
        if ( backup != null ) {
            date = new Date();
            message = doBackup(date);
        } else if ( restore != null ) {
            message = doRestore(date);
        } else if ( delete != null ) {
            message = doDelete(date);
        } else if ( export != null ) {
            return doExport(date);
        } else if ( imp != null ) {
            // Import returns its own view with message and error set, so the common message
            // handling below is skipped.
            return doImport(file);
        }
        
        // Requests with no action button, or with backup, restore or delete, end here on the
        // refreshed backups page, and the message is added only when an action produced one.
        ModelAndView mav = getConfigBackups();
        if ( message != null ) {
            mav.addObject("message", message);
        }
        return mav;
    }

}
