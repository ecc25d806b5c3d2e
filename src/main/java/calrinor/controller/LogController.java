package calrinor.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

import calrinor.plugins.ConfigurationPluginRegistry;
import calrinor.util.LogbackConfig;
import calrinor.util.StreamUtils;

/**
 * List and allow download of recent CalriNor log files.
 */
@Controller
@Secured({"ROLE_CALRINOR_SERVER_ADMIN", "ROLE_CALRINOR_SERVER_MONITOR"})
public class LogController
{
    private ConfigurationPluginRegistry configurationPluginRegistry;

    /**
     * Sets the configuration plugin registry.
     * 
     * @param configurationPluginRegistry
     *            the configuration plugin registry
     */
    public void setConfigurationPluginRegistry(
            ConfigurationPluginRegistry configurationPluginRegistry)
    {
        this.configurationPluginRegistry = configurationPluginRegistry;
    }
    
    private LogbackConfig logback = new LogbackConfig();

    /**
     * Return a list of recent CalriNor log files.
     * 
     * @return The {@link List} of {@link LogFile} objects
     */
    @RequestMapping(value = "/server/logs", method = RequestMethod.GET)
    public ModelAndView getLogFiles()
    {
        // Without a configured log directory the method returns null and no model is built.
        File logdir = logback.getCalriNorLogDir();
        if (logdir != null)
        {
            List<LogFile> logfiles = new ArrayList<LogFile>();
            // listFiles returns null if the path is not a readable directory; the list is then
            // empty.
            File[] files = logdir.listFiles();
            for(File file: files != null ? files : new File[0])
            {
                LogFile log = new LogFile(file);
                if (log.isFile() && log.canRead())
                {
                    logfiles.add(log);
                }
            }
            // LogFile inherits File's natural ordering, which compares pathnames.
            Collections.sort(logfiles);
            return configurationPluginRegistry.configurationModelAndView("server/logfiles.jsp", "logfiles", logfiles);
        }
        return null;
    }
    
    /**
     * Download the specified log file.
     * 
     * @param file
     *          The name of the log file to download.
     * 
     * @param response
     *          The servlet response to write to.
     * 
     * @throws IOException
     *          An I/O error has occurred.
     */
    @RequestMapping(value = "/server/logs/{file:.*}", method = RequestMethod.GET)
    public void getLogFile(@PathVariable("file") String file, HttpServletResponse response) throws IOException
    {
        File logdir = logback.getCalriNorLogDir();
        if (logdir != null)
        {
            // The name comes from the URL and may contain "..", hence the parent check below.
            File log = new File(logdir, file);
            // only serve files that lie directly in the log directory
            if (log.exists() && logdir.getCanonicalFile().equals(log.getCanonicalFile().getParentFile()))
            {
                if (log.getName().endsWith("zip"))
                {
                    response.setContentType("application/zip");
                }
                else
                {
                    response.setContentType("text/plain");
                }
                // The cast overflows for files of 2 GB or more.
                response.setContentLength((int) log.length());
                InputStream input = new FileInputStream(log);
                OutputStream output = response.getOutputStream();
                StreamUtils.copy(input, output);
                output.flush();
                return;
            }
        }
        // Also returned when the log directory is unset, so no path information is revealed.
        response.sendError(HttpStatus.NOT_FOUND.value(), "file not found");
    }

    /**
     * LogFile objects represent log files in the log directory.
     */
    public static class LogFile extends File
    {
        /**
         * Create a new LogFile object for specified file.
         * 
         * @param path
         *            The file path.
         */
        public LogFile(String path)
        {
            super(path);
        }
        
        /**
         * Create a new LogFile object for specified file.
         * 
         * @param file
         *            The file.
         */
        public LogFile(File file)
        {
            // Stored by absolute path so the sort order and name do not depend on the working
            // directory.
            super(file.getAbsolutePath());
        }
        
        /**
         * Return the length of this file in kilobytes.
         * 
         * @return The length of this file in kilobytes.
         */
        public long getLength()
        {
            // Rounded to the nearest kilobyte; 1500 bytes gives 1, and files under 512 bytes give 0.
            return Math.round(length()/1024.0);
        }
                
        /**
         * Return the date this log file was last modified.
         *
         * @return The last modified date of this file.
         */
        public java.util.Date getLastModifiedDate()
        {
            return new java.util.Date(lastModified());
        }
    }
}
