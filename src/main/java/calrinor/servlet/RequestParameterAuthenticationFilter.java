/*
 * Authenticates users from credentials carried as request parameters. doFilter asks the
 * credentials source for a username and password. If both are present and the security context
 * does not already hold that user, it authenticates through the AuthenticationManager, stores the
 * result or clears it on failure in SecurityContextHolder, and notifies the remember-me services.
 * Whenever credentials are present, it then strips the credential parameters from the query string
 * seen downstream and wraps the response so it redirects to the URL without them. The chain always
 * continues, so a failed login does not stop the request here.
 */
package calrinor.servlet;

import java.io.IOException;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationDetailsSource;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.NullRememberMeServices;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

import calrinor.util.ParameterMap;

public class RequestParameterAuthenticationFilter extends GenericFilterBean
{

    //~ Static fields/initializers =====================================================================================

    private static Logger log = LoggerFactory.getLogger(RequestParameterAuthenticationFilter.class);

    //~ Instance fields ================================================================================================

    private AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource = new WebAuthenticationDetailsSource();
    /**
     * afterPropertiesSet requires this only when ignoreFailure is false.
     */
    private AuthenticationEntryPoint authenticationEntryPoint;
    /**
     * Injected through the qualified setter below; afterPropertiesSet rejects a null value.
     */
    private AuthenticationManager authenticationManager;
    /**
     * The default NullRememberMeServices does nothing on success or failure, so remember-me is off
     * unless a setter supplies another implementation.
     */
    private RememberMeServices rememberMeServices = new NullRememberMeServices();
    /**
     * Here the flag only decides whether afterPropertiesSet demands an entry point.
     */
    private boolean ignoreFailure = false;
    private boolean redirectRequests = false;
    
    /**
     * Must be set before the first request: doFilter calls it on every request, both to read
     * credentials and to list the parameter names to strip.
     */
    private RequestParameterCredentialsSource credentialsSource;
    

    //~ Methods ========================================================================================================

    public void afterPropertiesSet()
    {
        // Assert.notNull throws IllegalArgumentException, so a missing manager, or a missing entry
        // point while failures are not ignored, fails at startup instead of on a request.
        Assert.notNull(this.authenticationManager, "An AuthenticationManager is required");

        if (!isIgnoreFailure())
        {
            Assert.notNull(this.authenticationEntryPoint,
                    "An AuthenticationEntryPoint is required");
        }

    }
    
    /**
     * Subclass of servletRequest that allows for setting of
     * filtered query string
     * 
     *
     */
    class AuthenticationFilteredRequest extends HttpServletRequestWrapper
    {
        /**
         * Holds the query with the credential parameters removed, or null when none remain,
         * matching the servlet convention that null means no query.
         */
        private String queryString;
        
        public AuthenticationFilteredRequest(HttpServletRequest request, String queryString)
        {
            super(request);
            this.queryString = queryString;
        }
        
        /**
         * Only the query string is overridden. getParameter and getParameterMap still delegate to
         * the wrapped request, so downstream parameter reads can still see the credentials.
         */
        public String getQueryString()
        {
            return queryString;
        }
    }

    /**
     * Do any processing - always continues filterchain and
     * returns response from there.
     */
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException
    {
        // Read once so each debug guard below skips building strings when debug logging is off.
        boolean debug = log.isDebugEnabled();

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        Credentials credentials = credentialsSource.getCredentials(request);
        
        // Both values must be present. With either missing, nothing is authenticated or rewritten,
        // and the original request and response go on unchanged.
        if ((credentials.getUsername() != null) && (credentials.getPassword() != null))
        {
            String username = credentials.getUsername();
            
          if (debug)
          {
              log.debug("Authorization parameters found for user '" + username + "'");
          }

              // Skipped when the context already holds an authenticated, non-anonymous token for
              // the same name. The parameters are still stripped and the redirect still applied
              // below.
              if (authenticationIsRequired(username))
              {
                  String password = credentials.getPassword();
                  
                  UsernamePasswordAuthenticationToken authRequest = new UsernamePasswordAuthenticationToken(username, password);
                  // The default WebAuthenticationDetailsSource records details such as the remote
                  // address and session id. They are attached before authenticate so providers can
                  // use them.
                  authRequest.setDetails(authenticationDetailsSource.buildDetails(request));
                  Authentication authResult = null;
                  
                  try
                  {
                     authResult = authenticationManager.authenticate(authRequest);
                     
                     if (debug)
                     {
                         log.debug("Authentication success: " + authResult.toString());
                     }
                     
                     // The result is stored before remember-me is told, so loginSuccess runs with
                     // the new authentication in place.
                     SecurityContextHolder.getContext().setAuthentication(authResult);
                     
                     rememberMeServices.loginSuccess(request, response, authResult);
                  }
                  catch (AuthenticationException exception)
                  {
                      if (debug)
                      {
                          log.debug("Authentication request for user: " + username + " failed: " + exception.toString());
                      }
                      
                      // Clears any earlier authentication too. A failed login for a different user
                      // therefore leaves this request unauthenticated rather than running as the
                      // previous user.
                      SecurityContextHolder.getContext().setAuthentication(null);
                      
                      rememberMeServices.loginFail(request, response);
                  }
              }
              
              //consume the credential parameters and redirect to the remaining url
              StringBuffer url = request.getRequestURL();                 
              // Example: with "user" and "pass" listed by the credentials source, a request
              // carrying user, pass and page keeps only page, and the redirect target becomes the
              // request URL plus a query holding just page.
              ParameterMap parameters = new ParameterMap(request.getParameterMap());
              
              for (String parameter:credentialsSource.getParameters())
                  parameters.remove(parameter);

              String query = parameters.toQueryString();
              
              // If no parameters remain, the redirect goes to the bare request URL with no "?".
              if (!query.isEmpty())
                  url.append("?").append(query);

              request = new AuthenticationFilteredRequest(request, query.isEmpty() ? null : query);
              // The wrapper sets the 302 and Location at once. Downstream code still runs, but any
              // 200 it sets is ignored, so the client is sent to the clean URL.
              response = new RedirectedHttpServletResponse(response, url.toString());
          
         }

        // Always reached, because authentication exceptions are caught above.
        chain.doFilter(request, response);
    }
    
    

    /**
     * Returns true when there is no authenticated authentication, when a username/password token
     * holds a different name, or when the token is anonymous. Any other case returns false,
     * including other token types regardless of their name.
     */
    private boolean authenticationIsRequired(String username)
    {
        // Only reauthenticate if username doesn't match SecurityContextHolder and user
        // isn't authenticated
        Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();

        if ((existingAuth == null) || !existingAuth.isAuthenticated())
        {
            return true;
        }

        // Limit username comparison to providers which use usernames (ie
        // UsernamePasswordAuthenticationToken)

        if ((existingAuth instanceof UsernamePasswordAuthenticationToken)
                && !existingAuth.getName().equals(username))
        {
            // Example: an existing UsernamePasswordAuthenticationToken for "alice" with parameters
            // for "bob" returns true; parameters for "alice" fall through to false.
            return true;
        }

        // An AnonymousAuthenticationToken already present is replaced by
        // authenticating with the request parameters
        if (existingAuth instanceof AnonymousAuthenticationToken)
        {
            return true;
        }

        return false;
    }

    protected AuthenticationEntryPoint getAuthenticationEntryPoint()
    {
        return authenticationEntryPoint;
    }

    protected AuthenticationManager getAuthenticationManager()
    {
        return authenticationManager;
    }

    protected boolean isIgnoreFailure()
    {
        return ignoreFailure;
    }

    public void setAuthenticationDetailsSource(
            AuthenticationDetailsSource<HttpServletRequest, ?> authenticationDetailsSource)
    {
        // The default is replaced only by a non-null source; null fails at once with
        // IllegalArgumentException.
        Assert.notNull(authenticationDetailsSource, "AuthenticationDetailsSource required");
        this.authenticationDetailsSource = authenticationDetailsSource;
    }

    public void setAuthenticationEntryPoint(AuthenticationEntryPoint authenticationEntryPoint)
    {
        this.authenticationEntryPoint = authenticationEntryPoint;
    }

    @Autowired
    @Qualifier("authenticationManager")
    public void setAuthenticationManager(AuthenticationManager authenticationManager)
    {
        this.authenticationManager = authenticationManager;
    }

    public void setIgnoreFailure(boolean ignoreFailure)
    {
        this.ignoreFailure = ignoreFailure;
    }

    public void setRememberMeServices(RememberMeServices rememberMeServices)
    {
        // Null is rejected, so a non-null instance is always there to call; use
        // NullRememberMeServices to turn remember-me off.
        Assert.notNull(rememberMeServices, "rememberMeServices cannot be null");
        this.rememberMeServices = rememberMeServices;
    }

    public void setCredentialsSource(RequestParameterCredentialsSource credentialsSource)
    {
        this.credentialsSource = credentialsSource;
    }

    public void setRedirectRequests(boolean redirectRequests)
    {
        this.redirectRequests = redirectRequests;
    }

}
