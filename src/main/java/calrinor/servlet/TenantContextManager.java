/*
 * Keeps Spring application contexts and config directories per tenant id; the entry under the
 * empty tenant name serves as the shared fallback. Lookups read the tenant id for the current
 * thread from TenantSecurityContextHolder. They therefore see tenant-specific entries only while
 * an id is set, as it is inside TenantSecurityContextFilter.
 */
package calrinor.servlet;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

import calrinor.util.ConfigurationErrorException;

public class TenantContextManager
{
    private static Logger log = LoggerFactory.getLogger(TenantContextManager.class);

    /**
     * A tenant may have several contexts; they are searched in the order they were added.
     */
    private Map<String, List<ApplicationContext>> tenantContexts = new HashMap<String, List<ApplicationContext>>();
    /**
     * One path per tenant; adding again replaces it. clear and remove leave this map untouched.
     */
    private Map<String, File> tenantConfigPaths = new HashMap<String, File>();

    public File getConfigPath()
    {
        File configPath = null;
        String tenant = TenantSecurityContextHolder.getTenantID();
        if (null != tenant)
        {
            configPath = tenantConfigPaths.get(tenant);
        }
        // Falls back when no tenant is set or the tenant has no path. Example: tenant "acme"
        // without an entry gets the fallback path, and null if that is missing too.
        if (null == configPath)
        {
            configPath = tenantConfigPaths.get("");
        }
        return configPath;
    }

    /**
     * Get the services for the tenant specified in the
     *    TenantSecurityContextHolder and the public services as well
     *
     * @param type The type to fetch
     * @return a List of type objects, with zero or more entries
     */
    public List<Object> getBeansOfType(Class type)
    {
        // Tenant beans come first, then the shared ones. A context registered under both names
        // contributes its beans twice.
        List<Object> registerables = new LinkedList<Object>();
        String tenant = TenantSecurityContextHolder.getTenantID();
        if (null != tenant)
        {
            // The tenant's list from getBeansForTenant replaces the empty one, and addAll below
            // extends it.
            registerables = getBeansForTenant(type, tenant);
        }
        registerables.addAll(getBeansForTenant(type, ""));
        return registerables;
    }

    private <T> List<T> getBeansForTenant(Class type, String tenant)
    {
        List<ApplicationContext> contextList = tenantContexts.get(tenant);
        List<T> registerables = new LinkedList<T>();
        if (null == contextList)
        {
            return registerables;
        }

        for (ApplicationContext context:contextList)
        {
            // Context beans of the requested type are filtered again with isInstance, then cast
            // without a compile-time check.
            Map<String, Object> beansOfType = context.getBeansOfType(type);
            for (Object o:beansOfType.values())
            {
                if (type.isInstance(o))
                {
                    registerables.add((T) o);
                }
            }
        }
        return registerables;
    }

    public void addTenantContext(String tenant, ApplicationContext context) throws ConfigurationErrorException
    {
        // Null is rejected with a log entry and an exception; the empty tenant name is accepted.
        if (null == tenant || null == context)
        {
            log.error("The tenant and context must not be null.");
            throw new ConfigurationErrorException("The tenant and context must not be null.");
        }

        List<ApplicationContext> contextList = tenantContexts.get(tenant);

        if (null == contextList)
        {
            contextList = new LinkedList<ApplicationContext>();
            tenantContexts.put(tenant, contextList);
        }

        // Duplicates are kept: adding the same context twice lists it twice, and its beans are
        // returned twice.
        contextList.add(context);
    }

    public void addTenantConfigPath(String tenant, File tenantConfigPath) throws ConfigurationErrorException
    {
        if (null == tenant || null == tenantConfigPath)
        {
            log.error("The tenant and config path must not be null.");
            throw new ConfigurationErrorException("The tenant and config path must not be null.");
        }
        tenantConfigPaths.put(tenant, tenantConfigPath);
    }

    public void clear()
    {
        // Drops every context; config paths set through addTenantConfigPath remain.
        tenantContexts.clear();
    }

    public void remove(String tenantName)
    {
        tenantContexts.remove(tenantName);
    }
}
