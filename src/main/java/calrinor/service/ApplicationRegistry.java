package calrinor.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.process.ProcessFactory;

/** ApplicationRegistry
 * 
 *  Contains the registered guest applications by name, along with
 *  the default application.
 *  
 */
public class ApplicationRegistry
{
    private static Logger log = LoggerFactory.getLogger(ApplicationRegistry.class);
    private Map<String, ProcessFactory> applications = new HashMap<String, ProcessFactory>();
    private ProcessFactory defaultApplication;

    /** getApplications
     * 
     *  @return set of registered applications
     */
    public Collection<ProcessFactory> getApplications()
    {
        // A live view of the map, so later register and unregister calls show through it.
        return applications.values();
    }
    
    /** register
     *  
     *  Register an application by name
     */
    public void register(ProcessFactory factory)
    {
        // The default is claimed only for a new name. A duplicate name throws below without
        // replacing the default, and a second default throws before anything is stored.
        if (factory.isDefaultProcess() && ! applications.containsKey(factory.getApplication()))
        {
            if (defaultApplication != null)
                throw new RuntimeException("conflicting default applications "
                    + defaultApplication.getApplication() + " and "
                    + factory.getApplication());
            
            defaultApplication = factory;

            log.info("default application set to " + factory.getApplication());
        }
        
        if (! applications.containsKey(factory.getApplication()))
        {
            applications.put(factory.getApplication(), factory);
            log.info("registered application " + factory);
        }
        else
            throw new RuntimeException("multiple applications with name "
                + factory.getApplication());
    }
    
    /** unregister
     *  
     *  Unregister an application by name
     */
    public void unregister(ProcessFactory factory)
    { 
        // An identity check: the default is cleared only for the same factory instance.
        if (defaultApplication == factory)
        {
            defaultApplication = null;
            log.info("default application reset");
        }
        
        // Removal is by name, so it removes whichever factory holds that name, even a different
        // instance.
        if (applications.containsKey(factory.getApplication()))
        {
            applications.remove(factory.getApplication());
            log.info("unregistered application " + factory);
        }
        else
            log.warn("no application with name " + factory.getApplication());
    }
    
    /** getApplication
     * 
     *  Get application by name
     *  
     *  @return the application object for the given name
     */
    public ProcessFactory getApplication(String name)
    { 
        // Returns null for an unknown name.
        return applications.get(name);
    }
    
    /** getDefaultApplication()
     * 
     * gets the default application
     * 
     *  @return the application or null for none
     */
    public ProcessFactory getDefaultApplication()
    {
        return defaultApplication;
    }
}
