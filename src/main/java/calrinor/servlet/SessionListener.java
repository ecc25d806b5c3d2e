/*
 * Logs session creation. When a session is destroyed, it takes the Client stored in the session
 * under its class name and, if the "cluster" servlet's application context exists and is active,
 * disconnects that client from each busy process on every display of the local cluster node.
 * Failures are logged and the loop carries on. Each disconnect runs with the process id in the
 * logging MDC.
 */
package calrinor.servlet;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

import calrinor.cluster.Cluster;
import calrinor.cluster.Display;
import calrinor.cluster.ResourceNotFoundException;
import calrinor.service.ApplicationNotFoundException;
import calrinor.service.Client;
import calrinor.service.Service;
import calrinor.service.UnauthorizedOperationException;

public class SessionListener implements HttpSessionListener
{
    private static Logger log = LoggerFactory.getLogger(SessionListener.class);
    
    /**
     * FrameworkServlet publishes its WebApplicationContext in the ServletContext under this prefix
     * plus the servlet name. This is how the listener reaches the beans of the servlet named
     * "cluster".
     */
    private static final String CLUSTER_PLUGIN = FrameworkServlet.SERVLET_CONTEXT_PREFIX + "cluster";
    
    public void sessionCreated(HttpSessionEvent event)
    {
        HttpSession session = event.getSession();
        log.info("session created " + session.getId());
    }
    
    public void sessionDestroyed(HttpSessionEvent event)
    {
        HttpSession session = event.getSession();
        Client client = (Client)session.getAttribute(Client.class.getName());


        // Null when that servlet's context was never published; the cast assumes it is an
        // XmlWebApplicationContext.
        XmlWebApplicationContext plugin = (XmlWebApplicationContext)WebApplicationContextUtils.getWebApplicationContext(
                session.getServletContext(), CLUSTER_PLUGIN);
        
        // A session with no Client, or a missing or inactive cluster context, skips all
        // disconnects but is still logged as destroyed below.
        if (client != null && plugin != null && plugin.isActive())
        {
            Cluster cluster = plugin.getBean(Cluster.class);
            
            for (Display display:cluster.getNode().getDisplays())
            {
                for (Service process:display.getProcesses())
                {
                    // The busy check and the disconnect happen under one lock on the cluster, so
                    // code that also locks the cluster cannot change the process between the test
                    // and the disconnect.
                    synchronized (cluster)
                    {
                       if (process.isBusy())
                       {
                           try
                           {
                               MDC.put("PID", process.getPid());
                               cluster.disconnect(display.getName(), process.getIndex(), process.getPid(), client);
                           }
                           catch (ResourceNotFoundException e)
                           {
                               // Each of these exceptions is only logged, so one failing process
                               // does not stop the disconnects of the rest.
                               log.warn(e.toString(), e);
                           }
                           catch (ApplicationNotFoundException e)
                           {
                               log.warn(e.toString(), e);
                           }
                           catch (UnauthorizedOperationException e)
                           {
                               log.warn("unauthorized operation destroying session for " + client, e);
                           }
                           finally
                           {
                               // Removed in finally so the process id never tags later log lines
                               // on this thread.
                               MDC.remove("PID");
                           }
                       }
                    } 
                }
            }
        }
        log.info("session destroyed " + session.getId());
    }
}
