package calrinor.servlet;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Stores the TenantID derived from the request URL in the
 * TenantSecurityContextHolder.  This filter MUST be called before
 * the filters that actually need a tenant ID.
 *
 *
 */
public class TenantSecurityContextFilter extends OncePerRequestFilter
{
    public static final String TENANT_HTTP_KEY = "tenant";

    protected final Logger log = LoggerFactory.getLogger(getClass());

    /*
     * Defaults to DefaultTenantIdentification; may be replaced via the setter
     */
    private TenantIdentification tenantIdentifier = null;
    /**
     * @return the tenantIdentifier
     */
    public TenantIdentification getTenantIdentifier()
    {
        return tenantIdentifier;
    }

    /**
     * @param tenantIdentifier the tenantIdentifier to set
     */
    public void setTenantIdentifier(TenantIdentification tenantIdentifier)
    {
        this.tenantIdentifier = tenantIdentifier;
    }


    /*
     * Verifies that the string matches the internal rules of a
     * host label - it doesn't deal with tlds
     */
    protected static final Pattern hostnamePattern = Pattern.compile("[a-z0-9]+(-[a-z0-9]+)*");
    /**
     * Hosts that look like dotted IPv4 addresses never yield a tenant.
     */
    protected final static Pattern ipPattern = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");


    /**
     * Default tenant identification from the request mapping:
     * the first label of the request host name
     */
    public class DefaultTenantIdentification implements TenantIdentification
    {
        public String getTenantIdFromUrl(String requestURL)
        {
            try
            {
                URI uri = new URI(requestURL);

                String host = uri.getHost();
                if (host == null)
                    return null;

                if (ipPattern.matcher(host).matches())
                    return null;

                // Example: Acme.example.com gives parts acme, example, com and tenant acme;
                // example.com gives none.
                String[] parts = host.toLowerCase().split("\\.");

                /*
                 * a multi-host address with only two parts
                 * would be silly - you would never have a tenant
                 * off a root tld (com., org., jp., rep., whatever)
                 */
                if (parts.length <= 2)
                    return null;

                /*
                 * The first label must be a valid host label
                 */
                if (hostnamePattern.matcher(parts[0]).matches())
                    if (parts[parts.length - 1].length() > 0)
                        return parts[0];
            }
            catch (URISyntaxException e)
            {
                log.warn("Unable to parse request URI", e);
            }
            return null;
        }
    }

    public TenantSecurityContextFilter()
    {
        tenantIdentifier = new DefaultTenantIdentification();
    }

    /**
     * Gets the id of the tenant from the url
     * Stores it in the TenantSecurityContextHolder
     * Sets the tenant identifier as a "tenant" session variable
     * Calls next filter and clears the tenant id afterwards
     *
     */
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain filterChain) throws ServletException, IOException
    {
        String tenantID = tenantIdentifier.getTenantIdFromUrl(request.getRequestURL().toString());
        // The tenant may be null, which getConfigPath and getBeansOfType treat as no tenant.
        TenantSecurityContextHolder.setTenantID(tenantID);

        // This always creates a session when one does not exist.
        HttpSession session = request.getSession();
        session.setAttribute(TENANT_HTTP_KEY, tenantID);

        try
        {
            filterChain.doFilter(request, response);
        }
        finally
        {
            // Clearing in finally stops a pooled thread from carrying this tenant into its next
            // request.
            TenantSecurityContextHolder.clearTenantID();
        }



    }
}
