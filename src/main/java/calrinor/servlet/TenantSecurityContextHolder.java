/*
 * Holds the tenant id for the current thread only. TenantSecurityContextFilter sets it per request
 * and clears it afterwards. clearTenantID removes the entry, so a pooled thread does not carry the
 * previous request's tenant.
 */
package calrinor.servlet;

public class TenantSecurityContextHolder {

    private static final ThreadLocal<String> contextHolder = new ThreadLocal<String>();

    public static void setTenantID(String tenantID) {
        contextHolder.set(tenantID);
    }

    public static String getTenantID() {
        return contextHolder.get();
    }

    public static void clearTenantID() {
        contextHolder.remove();
    }
}
