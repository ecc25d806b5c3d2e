/*
 * Redirects any request whose exact request URI was configured as an init parameter name to the
 * URI given as that parameter's value, and keeps the original query string. Every other request
 * goes on down the chain. init fills the map from the filter configuration, and doFilter only
 * reads it.
 */
package calrinor.servlet;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedirectingFilter implements Filter
{
    private static Logger log = LoggerFactory.getLogger(RedirectingFilter.class);
    /**
     * Keys are matched against getRequestURI exactly, so they include the context path and are not
     * normalised for case or trailing slashes.
     */
    private Map<String,String> rewriteMap = new HashMap<>();
    
    public void init(FilterConfig config) throws ServletException
    {
        Enumeration<String> e = config.getInitParameterNames();
        while (e.hasMoreElements())
        {
            String oldUri = e.nextElement();
            String newUri = config.getInitParameter(oldUri);
            rewriteMap.put(oldUri,newUri);
            log.info("mapped old uri " + oldUri + " to " + newUri);
        }
    }

    public void destroy()
    {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        String oldUri = httpRequest.getRequestURI();
        
        String newUri = rewriteMap.get(oldUri);
        
        if (newUri != null)
        {
            log.info("redirecting from " + oldUri + " to " + newUri);
            HttpServletResponse httpResponse = (HttpServletResponse)response;
            
            // Example: with "/old" mapped to "/new", a request for "/old?a=1" is redirected to
            // "/new?a=1"; without a query it goes to plain "/new".
            String query = httpRequest.getQueryString();
            if (query != null)
                newUri += "?" + query;
            
            // sendRedirect commits the response and the chain is not called, so later filters and
            // the servlet never see this request.
            httpResponse.sendRedirect(newUri);
        }
        else
        {
            chain.doFilter(request, response);
        }
    }

}
