package calrinor.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.ServletWebRequest;

/**
 * Controller class that supports network connectivity tests.
 */
@Controller
@Secured("ROLE_CALRINOR_USER")
public class NetworkTestController extends CalrinorController
{
    /**
     * The logger instance for this class.
     */
    private static Logger log = LoggerFactory.getLogger(NetworkTestController.class);
        /**
         * One 1 MB buffer is shared by every request and only read after construction.
         */
        private byte [] randomBuffer = new byte[1024*1024];

        /**
         * Initialize any objects required by the controller class.
         */
        public NetworkTestController()
        {
            Random generator = new Random();
            for(int i=0; i<randomBuffer.length; i++)
            {
                // Fills with uppercase letters A to Z (65 plus 0 to 25), so the payload is
                // printable text.
                randomBuffer[i] = (byte) (generator.nextInt(26) + 65);
            }
        }
        
    /**
     * Return the string name of the view to use for the response.
     * 
     * @param request The {@link ServletWebRequest} for the form data
     * @return The string name of the view to use for the response.
     */
    @RequestMapping(value = { "/test/bandwidth", "/test/parallel" }, method = RequestMethod.GET)
    public String getTestJsp(ServletWebRequest request)
    {
        // Maps /test/bandwidth to the view /test/bandwidth.jsp.
        return request.getRequest().getPathInfo() + ".jsp";
    }
    
    /**
     * Return a stream of the requested size in bytes.
     * 
     * @param request The {@link HttpServletRequest} for the form data
     * @param response The {@link HttpServletResponse} for the form data
     * @param size The number of bytes to send.
     * @throws IOException given a problem streaming the bytes.
     */
    @RequestMapping(value = "/test/bandwidth/{size}", method = RequestMethod.GET)
    @ResponseStatus(HttpStatus.OK)
    public void getBytes(HttpServletRequest request, HttpServletResponse response, @PathVariable("size") int size)
            throws IOException
    {
        assert randomBuffer != null;
        log.info("Bandwidth test sending " + size + " byte" + ((size > 1) ? "s" : ""));
        response.setContentType("application/octet-stream");
        response.setContentLength(size);
        
        // write the appropriate number of bytes
        OutputStream out = response.getOutputStream();
        // Whole buffers first, then the remainder; 2.5 MB sends two full buffers and 512 KB. A
        // negative size writes with a negative length and fails.
        for (int i = 0; i < size / randomBuffer.length; i++)
        {
            out.write(randomBuffer, 0, randomBuffer.length);
        }
        out.write(randomBuffer, 0, size % randomBuffer.length);
    }
    
    /**
     * Write a message from the client to the log file. The message MUST be 
     * contained in the request body.
     *  
     * @param request The {@link HttpServletRequest} for the form data
     * @param response The {@link HttpServletResponse} for the form data
     * @throws IOException Given a problem reading the request body or writing
     * the response.
     */
    @RequestMapping(value = "/test/log", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void logMessage(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        BufferedReader in = request.getReader(); 
        for(String line = in.readLine(); line != null; line = in.readLine())
        {
            // Each body line is logged separately, tagged with the sender's address.
            log.info("client (" + request.getRemoteAddr() + "): " + line);
        }
        response.setContentType("text/plain");
        response.setContentLength(0);
    }
}
