package calrinor.controller;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.ServletWebRequest;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

import calrinor.service.Client;
import calrinor.service.UnauthorizedOperationException;
import calrinor.util.HttpException;
import calrinor.util.ObjectNotFoundException;
import calrinor.util.ObjectNotUniqueException;

public class CalrinorController
{
    public class EmptyView implements View
    {
        public String getContentType()
        {
            return null;
        }
        public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
                throws Exception
        {
        }
    }

    public class Response extends ModelAndView
    {
        public Response(Object value)
        {
            // Rendered by the "xmlView" bean with the value under the "xmlData" key.
            super("xmlView", "xmlData", value);
        }

        public Response()
        {
            // For replies that need no body; EmptyView writes nothing.
            super(new EmptyView());
        }
    }

    public String getPrefix(ServletWebRequest request)
    {
        String uri = request.getRequest().getRequestURI();
        String info = request.getRequest().getPathInfo();

        // calculate the context-aware prefix
        int len = uri.length() - info.length();
        // Strips the path info off the URI, leaving context and servlet path; "/app/svc/x" with
        // info "/x" gives "/app/svc". Path info must not be null.
        return uri.substring(0, len);
    }

    // the request attribute that all controllers can check for HttpException
    public static final String CALRINOR_HTTP_EXCEPTION_ATTRIBUTE = "calrinor.http.exception";

    /**
     * Catches any exceptions thrown from the system and return appropriate
     * messages to the client.
     * 
     * There are multiple methods that handle a type of exception
     * 
     * @param request
     *            The {@link HttpServletRequest} for the http exception
     * @param response
     *            The {@link HttpServletResponse} for the http exception
     * @param e
     *            The {@link HttpException} to report
     * @throws IOException
     */
    @ExceptionHandler(HttpException.class)
    public void handleHttpException(HttpServletRequest request, HttpServletResponse response, HttpException e)
            throws IOException
    {
        // attach the exception to the request
        request.setAttribute(CALRINOR_HTTP_EXCEPTION_ATTRIBUTE, e);

        // send the error back to the client
        response.sendError(e.getCode(), e.getReason());
    }

    public void handleException(HttpServletRequest request, HttpServletResponse response, HttpStatus status, Exception e) throws IOException
    {
        // All typed handlers funnel through here so every error is stored on the request the same
        // way.
        handleHttpException(request, response, new HttpException(status, e));
    }
 
    @ExceptionHandler(ObjectNotFoundException.class)
    public void handleObjectNotFoundException(HttpServletRequest request, HttpServletResponse response, ObjectNotFoundException e)
            throws IOException
    {
        handleException(request, response, HttpStatus.NOT_FOUND, e);
    }

    @ExceptionHandler(ObjectNotUniqueException.class)
    public void handleObjectNotUniqueException(HttpServletRequest request, HttpServletResponse response, ObjectNotUniqueException e)
            throws IOException
    {
        handleException(request, response, HttpStatus.BAD_REQUEST, e);
    }

    @ExceptionHandler(IOException.class)
    public void handleIOException(HttpServletRequest request, HttpServletResponse response, IOException e)
            throws IOException
    {
        handleException(request, response, HttpStatus.INTERNAL_SERVER_ERROR, e);
    }

    @ExceptionHandler(UnauthorizedOperationException.class)
    public void handleUnauthorizedOperationException(HttpServletRequest request, HttpServletResponse response, UnauthorizedOperationException e)
            throws IOException
    {
        handleException(request, response, HttpStatus.FORBIDDEN, e);
    }

    /**
     * Return an admin client to be used for launching processes
     * disconnecting processes, or other administrative functions.
     * 
     * NOTE: This should only be used when the operation is defined by a privileged
     * operation and NOT one during a javascript client call, or in response to a user
     * action.
     * 
     * @param request The {@link HttpServletRequest} for the client authenticated context.
     * 
     * @return The current client with Admin role.
     */
    protected Client getAdminClient(HttpServletRequest request)
    {
        // Always builds an ADMIN client from the current request, regardless of the caller's own
        // roles.
        return new Client(request.getSession().getId(), 
                request.getRemoteUser(), 
                request.getRemoteHost(), 
                request.getRemoteAddr(), 
                Client.Role.ADMIN);
    }
}
