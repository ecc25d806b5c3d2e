/*
 * Turns a response into a temporary redirect. The constructor sets the Location header and a 302
 * status. Later status changes still reach the wrapped response, except 200, so downstream code
 * cannot cancel the redirect.
 */
package calrinor.servlet;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.web.context.SaveContextOnUpdateOrErrorResponseWrapper;

/**
 * Applies standard redirect pattern to response.
 * 
 */
public class RedirectedHttpServletResponse extends SaveContextOnUpdateOrErrorResponseWrapper
{
    public RedirectedHttpServletResponse(HttpServletResponse response, String location)
    {
        super(response, false);
        setHeader("Location", location);
        setStatus(HttpStatus.MOVED_TEMPORARILY.value());
    }

    @Override
    public void setStatus(int status)
    {
        // A 200 would replace the 302 set in the constructor. Any other code, for example 404 or
        // 500, still passes through.
        if (status != HttpStatus.OK.value())
            super.setStatus(status);
    }

    /**
     * save nothing - proxy all non-200 setStatus() calls
     * through to response.
     */
    
    @Override
    protected void saveContext(SecurityContext context)
    {
    }
}
