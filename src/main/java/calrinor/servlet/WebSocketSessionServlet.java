package calrinor.servlet;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.websocket.MessageInbound;
import org.apache.catalina.websocket.WebSocketServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

import calrinor.cluster.Cluster;
import calrinor.process.ProcessURL;
import calrinor.service.Client;
import calrinor.service.FullDuplexProcessURL;

/**
 * An Apache Tomcat servlet supporting WebSockets.
 *
 */
@WebServlet(urlPatterns = "/calrinor/ws/*")
@Controller
public class WebSocketSessionServlet extends WebSocketServlet {

	private static final long serialVersionUID = 1L;
	static Logger log = LoggerFactory.getLogger(WebSocketSessionServlet.class);

	Cluster cluster;

	@Override
	protected MessageInbound createWebSocketInbound(String subProtocol,
			HttpServletRequest request) {
		ProcessURL url = getFullDuplexURL(request);
		Client client = getClient(request);
		HttpSession session = request.getSession();
		
		// FrameworkServlet publishes its context under this prefix plus the servlet name, so this
		// key finds the context of a framework servlet named "cluster".
		final String CLUSTER_PLUGIN = FrameworkServlet.SERVLET_CONTEXT_PREFIX + "cluster";  

		log.info("Creating endpoint at URI: " + request.getRequestURI());
		
		//Use the spring facility to reference the cluster implementation.
		XmlWebApplicationContext plugin = (XmlWebApplicationContext) WebApplicationContextUtils.getWebApplicationContext(session.getServletContext(), CLUSTER_PLUGIN);
		if(plugin != null) {
			cluster = plugin.getBean(Cluster.class);
		}
		
		// Fails the upgrade when neither the Spring lookup nor setCluster has supplied a cluster.
		if(cluster == null) {
			throw new IllegalStateException("Unable to retrieve reference to cluster through Spring context.");
		}
		
		return new SessionSocketConnection(session, cluster, client, url);
	}
	
	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	private FullDuplexProcessURL getFullDuplexURL(HttpServletRequest request) {
		StringBuffer url = request.getRequestURL();
		String query = request.getQueryString();
		// getRequestURL leaves out the query string, so it is added back here to keep the request
		// parameters in the process URL.
		if (query != null) {
			url.append("?").append(query);
		}
		return new FullDuplexProcessURL(url.toString());
	}

	private Client getClient(HttpServletRequest request) {
		HttpSession session = request.getSession();
		Client client = (Client) session.getAttribute(Client.class.getName());
		// The client is stored under the Client class name, so later sockets in the same HTTP
		// session reuse the same object.
		if (client == null) {
			// create a new client for this session
			client = new Client(session.getId(), request.getRemoteUser(),
					request.getRemoteHost(), request.getRemoteAddr(), Client.Role.USER);
			session.setAttribute(Client.class.getName(), client);
		}
		// A mismatch is only logged; the stored client is still returned.
		if (!client.getSessionId().equals(session.getId()))
			log.error("client session id mismatch " + client + " with session "
					+ session.getId());
        
		return client;
	}
}
