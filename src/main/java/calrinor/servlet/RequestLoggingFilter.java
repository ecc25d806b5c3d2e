/*
 * Writes one debug line per request, then passes the request on unchanged. The line holds the
 * user, the method, the full URL with its query, the remote host and address, and the session id
 * if a session already exists. OncePerRequestFilter keeps forwards and includes from logging the
 * same request again.
 */
package calrinor.servlet;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

public class RequestLoggingFilter extends OncePerRequestFilter
{
    private static Logger log = LoggerFactory.getLogger(RequestLoggingFilter.class);
    
    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
            FilterChain chain) throws ServletException, IOException
    {
        String method = request.getMethod();
        StringBuffer url = request.getRequestURL();
        String query = request.getQueryString();   
        // "Anonymous" is used whenever there is no principal; otherwise the remote user name is
        // logged.
        String user = (request.getUserPrincipal() == null) ? "Anonymous" : request.getRemoteUser();
        
        if (query != null)
            url.append("?").append(query);
        
        url.append(" from " + request.getRemoteHost() + "/" + request.getRemoteAddr());
        
        // getSession(false) means logging never creates a session; requests without one simply get
        // no "#id" suffix.
        HttpSession session = request.getSession(false);
        if (session != null)
            url.append("#" + session.getId());
        
        log.debug(user + " " + method + " " + url);
        
        chain.doFilter(request, response);
    }
}
