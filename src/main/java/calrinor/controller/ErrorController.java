package calrinor.controller;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

import calrinor.util.HttpException;

@Controller
public class ErrorController {
    private static Logger log = LoggerFactory.getLogger(ErrorController.class);

    @RequestMapping("/error/{code}")
    public ModelAndView errorHandler(HttpServletRequest request, @PathVariable("code") Integer code) {
        // Route for errors whose status code is part of the path.
        return exceptionHandler(request, code);
    }
    
    @RequestMapping("/exception")
    public ModelAndView exceptionHandler(HttpServletRequest request) {
        // get the error code from the request.
        Integer code = (Integer) request.getAttribute("javax.servlet.error.status_code");
        // The status comes from the servlet container's error attribute; without it the error is
        // shown as an internal server error.
        return exceptionHandler(request, code != null ? code : HttpStatus.INTERNAL_SERVER_ERROR.value());
    }

    /**
     * Catches any exceptions thrown from the system that need to be displayed to
     * the user in case an HttpException with an error code is not thrown first.
     * 
     * @param request The {@link HttpServletRequest} for the exception
     * @param code The http error code
     * @return The {@link ModelAndView} jspview of the error page 
     */    
    private ModelAndView exceptionHandler(HttpServletRequest request, Integer code) {
        HttpStatus status = HttpStatus.valueOf(code);
        
        // get the exception details from the request.
        String uri = (String) request.getAttribute("javax.servlet.error.request_uri");
        Throwable cause = (Throwable) request.getAttribute("javax.servlet.error.exception");
        String message = (String) request.getAttribute("javax.servlet.error.message");

        // create an HttpException so we can use it's properties to display the error
        // message.
        HttpException exception = null;
        if (cause == null) {
            // With no cause, uses the HttpException stored by
            // CalrinorController.handleHttpException, if any.
            exception = (HttpException) request.getAttribute(CalrinorController.CALRINOR_HTTP_EXCEPTION_ATTRIBUTE);
        }
        else if (cause instanceof HttpException) {
            // A cause that is already an HttpException keeps its own code and reason.
            exception = (HttpException) cause;
        }
        else {
            exception = new HttpException(status, cause);
        }
        
        if (exception == null) {
            exception = new HttpException(status, message);
        }

        // log out a more detailed message before cleaning up the html.
        StringBuilder str = new StringBuilder(); 
        str.append(uri);
        str.append(" ").append(exception.toString());
        str.append(" from ").append(request.getRemoteHost()).append("/").append(request.getRemoteAddr());
        str.append("#").append(request.getSession().getId());
        log.error(str.toString());
        
        // keep only the first line of the reason.
        String reason = exception.getReason();
        if (reason != null) {
            int pos = reason.indexOf('\n');
            // Only a newline after the first character cuts the text; a reason starting with a
            // newline is kept whole.
            if (pos > 0) {
                reason = reason.substring(0, pos);
            }
        }

        // setup the exception details before passing them to the view.
        ModelAndView view = new ModelAndView("server/error.jsp");
        view.addObject("code", exception.getCode());
        view.addObject("description", exception.getDescription());
        
        // decode and HTML-escape the uri and reason here rather than in
        // the JSP, so the escaped values can be used for any other purpose.
        try {
            // Decoded before escaping so percent-encoded markup cannot slip past the escape into
            // the page.
            if (uri != null) {
                uri = URLDecoder.decode(uri, "UTF-8");
            }
            if (reason != null) {
                reason = URLDecoder.decode(reason, "UTF-8");
            }
        }
        catch (UnsupportedEncodingException uee) {
            // ignore, we can live with out this.
        }
        catch (IllegalArgumentException iae) {
            // a bare percent sign: the text is shown as it is.
        }
        uri = StringEscapeUtils.escapeHtml(uri);
        reason = StringEscapeUtils.escapeHtml(reason);
        view.addObject("uri", uri);
        view.addObject("date", new java.util.Date());
        // The reason is hidden when it just repeats the uri.
        if (reason != null && !reason.equals(uri)) {
            view.addObject("reason", reason);
        }
        else {
            // don't display reason twice.
            view.addObject("reason", "");
        }
        view.addObject("type", exception.getType());
        
        return view;
    }
}
