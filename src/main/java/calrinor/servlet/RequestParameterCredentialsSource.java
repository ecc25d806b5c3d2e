/*
 * Supplies the username and password found in a request, and the names of the parameters that
 * carry them, which the filter strips from the query.
 */
package calrinor.servlet;

import javax.servlet.http.HttpServletRequest;

public interface RequestParameterCredentialsSource
{
    public Credentials getCredentials(HttpServletRequest request);
    
    public String[] getParameters();
}
