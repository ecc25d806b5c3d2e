package calrinor.servlet;

/**
 * Derives the TenantID from the HTTP Request URL. 
 *
 *
 */
public interface TenantIdentification
{
    
    /**
     * Determine the Tenant Identifier from the
     * http servlet request URL.
     * @param requestURL the request URL
     * @return the tenant identifier, or null if none can be derived
     */
    public String getTenantIdFromUrl(String requestURL);
}
