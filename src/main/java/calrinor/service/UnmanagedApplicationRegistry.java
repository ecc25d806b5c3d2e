package calrinor.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ServletContextAware;

/**
 * The unmanaged application registry is used to track unmanaged applications.  The
 * registry is consulted to identify applications as managed or unmanaged so that the correct
 * service is used with the application.
 */
public class UnmanagedApplicationRegistry  implements ServletContextAware
{
    /**
     * Every public method that touches the map is synchronized on the registry instance.
     */
    private static Logger  log = LoggerFactory.getLogger(UnmanagedApplicationRegistry.class);

    /**
     * The unmanaged application info.
     */
    static public class AppInfo
    {
        /**
         * The App name.
         */
        final public String appName;
        /**
         * The App id.
         */
        final public String appId;
        /**
         * The Connected at date.
         */
        final public Date   connectedAt;

        /**
         * Instantiates a new App info.
         *
         * @param name the app name
         * @param id   the app id
         */
        public AppInfo(String name, String id)
        {
            appName = name;
            appId = id;
            // Set to the time the AppInfo is created, which is when add is called.
            connectedAt = new Date();
        }
    }

    private Map<String,AppInfo> unmanagedApps = new HashMap<String,AppInfo>();

    /**
     * Adds an application to the registry.
     *
     * @param appId   the app id
     * @param appName the app name
     */
    synchronized public void add(String appId, String appName)
    {
        // Adding an id that already exists replaces its entry and resets connectedAt.
        unmanagedApps.put(appId,new AppInfo(appName, appId));

        log.debug("Added unmanaged app: " + appName + "/" + appId);
    }

    /**
     * Removes an application.
     *
     * @param appId the app id
     */
    synchronized public void remove(String appId)
    {
        AppInfo appInfo = unmanagedApps.remove(appId);

        if(appInfo != null)
        {
            log.debug("Removed unmanaged app: " + appInfo.appName + "/" + appId);
        }
        else
        {
            log.debug("Attempted to remove nonexistent unmanaged app: " + appId);
        }
    }

    /**
     * Gets the application id associated with the supplied name as its key.
     *
     * @param appName the name
     * @return the app id
     */
    synchronized public String getAppId(String appName)
    {
        // Linear scan. If several apps share a name, whichever the HashMap iterates first is
        // returned. Returns null when none matches, and throws if appName is null.
        for (Map.Entry<String, AppInfo> entry : unmanagedApps.entrySet())
        {
            if (appName.equals(entry.getValue().appName))
            {
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Sets the servlet context.
     *
     * @param ctx the ctx
     */
    public void setServletContext(ServletContext ctx)
    {
        // Publishes this registry under its class name so servlet code can find it in the servlet
        // context.
        ctx.setAttribute(UnmanagedApplicationRegistry.class.getName(),this);
    }

    /**
     * Returns a list of objects describing the currently registered applications.
     * @return the list of app info
     */
    synchronized public List<AppInfo> getAppInfo()
    {
        // Returns a fresh list, so callers can iterate it without holding the lock. The AppInfo
        // objects themselves are shared.
        List<AppInfo> appInfo = new ArrayList<AppInfo>();

        for (Map.Entry<String, AppInfo> entry : unmanagedApps.entrySet())
        {
            appInfo.add(entry.getValue());
        }

        return appInfo;
    }

    /**
     * Checks for presence of application in the registry, identified by the supplied id.
     *
     * @param appId the app id
     * @return the boolean
     */
    synchronized public boolean contains(String appId)
    {
        return (unmanagedApps.containsKey(appId));
    }
}
