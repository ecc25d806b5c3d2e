/*
 * Holds one connected session's identity: session id, user, host, address and role, plus a
 * settable startup URL. equals compares session id, user, host and address, but not role or
 * startup URL. hashCode uses only sessionId, which stays consistent because equal clients always
 * share it.
 */
package calrinor.service;

import calrinor.util.Compare;

public class Client
{
    private String sessionId;
    private String user;
    private String host;
    private String address;
    
    public static enum Role {
    	USER,
    	ADMIN,
    	SYSTEM
    }
    
    /**
     * Starts as an empty string rather than null, so getStartupURL returns non-null until it is
     * set to null.
     */
    private String startupUrl = "";
    
    private Role role;
    
    public Client(String sessionId, String user, String host, String address, Role role)
    {
        this.sessionId = sessionId;
        this.user = user;
        this.host = host;
        this.address = address;
        this.role = role;
    }
    
    public String getSessionId()
    {
        return sessionId;
    }
    
    public String getUser()
    {
        // equals compares the raw field, so a null user and a literal "anonymous" user are unequal
        // even though both print the same.
        if (user == null)
        {
            return "anonymous";
        }
        return user;
    }
    
    public String getHost()
    {
        return host;
    }
    
    public String getAddress()
    {
        return address;
    }
    
    public Role getRole()
    {
    	return role;
    }
    
    public boolean isAdministrator()
    {
        return role ==  Role.ADMIN;
    }
    
    public boolean isSystem()
    {
        return role == Role.SYSTEM;
    }
     
    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Client))
            return false;
        Client that = (Client) other;
        return Compare.equal(sessionId, that.sessionId) &&
               Compare.equal(user, that.user) &&
               Compare.equal(host, that.host) &&
               Compare.equal(address, that.address);
    }
    
    @Override
    public int hashCode()
    {
        // A null sessionId hashes to 0.
        return sessionId == null ? 0 : sessionId.hashCode();
    }
    
    public String toString()
    {
        return role + " " + getUser() + "@" + host + "/" + address + "#" + sessionId;
    }
    
    public void setStartupURL(String url)
    {
        startupUrl = url;
    }
    
    public String getStartupURL()
    {
        return startupUrl;
    }
}
