/*
 * Exposes cluster administration over HTTP: a status listing, per-node clustered and active flags,
 * and removal of sessions, connections and unmanaged applications. Each per-node endpoint compares
 * the path hostname with the local node. On a match the change is applied through the Cluster;
 * otherwise relay replays the same request against that host. relay only targets addresses the
 * cluster holds a status for, and the exception handler turns an unknown address into a 404. Any
 * non-200 answer from the other node becomes an HttpException. The class-level roles admit admins
 * and monitors, and every changing endpoint narrows access to admins.
 */
package calrinor.controller;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.annotate.JsonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

import calrinor.cluster.Cluster;
import calrinor.cluster.Node;
import calrinor.cluster.ResourceNotFoundException;
import calrinor.cluster.StatusEntry;
import calrinor.service.ApplicationNotFoundException;
import calrinor.service.Client;
import calrinor.service.Service;
import calrinor.service.UnauthorizedOperationException;
import calrinor.service.UnmanagedService;
import calrinor.util.HttpException;
import calrinor.util.StreamUtils;

@Controller
@Secured({ "ROLE_CALRINOR_SERVER_ADMIN", "ROLE_CALRINOR_SERVER_MONITOR" } )
public class ClusterController extends CalrinorController
{
	// Wrapper so that in XML each entry appears as a StatusEntry element directly inside
	// ClusterStatus, with no collection element, and in JSON as a StatusEntry property.
	@XStreamAlias("ClusterStatus")
	private static class ClusterStatus
	{
		@XStreamImplicit(itemFieldName = "StatusEntry")
		@JsonProperty("StatusEntry")
		private Collection<StatusEntry> entries;

		public ClusterStatus(Collection<StatusEntry> entries)
		{
			this.entries = entries;
		}
	}

	private static Logger log = LoggerFactory.getLogger(ClusterController.class);

	// Used both to decode boolean request bodies and to encode the Basic credentials added by
	// relay.
	private static final Charset US_ASCII = Charset.forName("US-ASCII");

	private Cluster cluster;

	public void setCluster(Cluster cluster)
	{
		this.cluster = cluster;
	}

	// Sends a bare 404 with no body for ResourceNotFoundException from any handler here, including
	// relay's unknown-node check.
	@ExceptionHandler(value = ResourceNotFoundException.class)
	public void handleResourceNotFoundException(HttpServletResponse response, ResourceNotFoundException e) throws IOException
	{
		response.sendError(HttpStatus.NOT_FOUND.value());
	}

	@RequestMapping(value = "/cluster/status", method = RequestMethod.GET) @ResponseBody
	public ClusterStatus getStatus()
	{
		return new ClusterStatus(cluster.getEntries());
	}

	// Reads the whole body as text. parseBoolean is true only for "true" in any letter case, so an
	// empty body, "1", "yes" or "true" followed by a newline all give false.
	private boolean getBoolean(HttpServletRequest request) throws IOException
	{
		byte[] bytes = StreamUtils.getBytes(request.getInputStream());
		String data = new String(bytes, US_ASCII);
		return Boolean.parseBoolean(data);
	}

	// Forwards the current request to another node and checks only the status code. The response
	// body is never read.
	private void relay(HttpServletRequest request, Node node, String address) throws IOException, ResourceNotFoundException, HttpException
	{
		// only to the nodes that the cluster lists
		if (cluster.getStatus(address) == null)
		{
			throw new ResourceNotFoundException("unknown cluster node " + address);
		}
		String url = request.getRequestURL().toString();
		URL source = new URL(url);
		URL target = new URL(source.getProtocol(), address, source.getPort(), source.getFile());
		String method = request.getMethod().toUpperCase();

		HttpURLConnection connection;
		connection = (HttpURLConnection) target.openConnection();
		connection.setRequestMethod(method);

		// Copies every value of every incoming header, including any Authorization header the
		// caller sent.
		Enumeration<String> headers = request.getHeaderNames();
		while (headers.hasMoreElements())
		{
			String header = headers.nextElement();
			Enumeration<String> values = request.getHeaders(header);
			while (values.hasMoreElements())
			{
				String value = values.nextElement();
				connection.addRequestProperty(header, value);
			}
		}

		// When the caller sent no Authorization header, one is rebuilt from the security context
		// as Basic Base64 of name:credentials. For admin with credentials secret this gives Basic
		// YWRtaW46c2VjcmV0.
		String authorization = connection.getRequestProperty("authorization");
		if (authorization == null)
		{
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			if (authentication.isAuthenticated())
			{
				log.info(node + " relaying authenticated request " + method + " " + target + " for user " + authentication.getName());
				authorization = authentication.getName() + ":" + authentication.getCredentials();
				byte[] bytes = Base64.encode(authorization.getBytes(US_ASCII));
				authorization = "Basic " + new String(bytes, US_ASCII);
				connection.setRequestProperty("Authorization", authorization);
			}
			else
			{
				log.info(node + " relaying unauthenticated request " + method + " " + target);
			}
		}
		else
		{
			log.info("relaying authenticated request " + method + " " + target);
		}

		// A PUT body is streamed to the target. A DELETE only enables output before connecting.
		// For other methods, getResponseCode itself sends the request.
		if (method.equals("PUT"))
		{
			connection.setDoOutput(true);
			connection.connect();
			OutputStream output = connection.getOutputStream();
			StreamUtils.copy(request.getInputStream(), connection.getOutputStream());
			output.close();
		}
		else if (method.equals("DELETE"))
		{
			connection.setDoOutput(true);
			connection.connect();
		}

		// Any status other than 200, including 204 or a redirect, becomes an HttpException
		// carrying that status.
		int code = connection.getResponseCode();
		String message = connection.getResponseMessage();
		connection.disconnect();
		log.debug("got response " + code + " " + message);
		if (code != HttpStatus.OK.value())
		{
			throw new HttpException(HttpStatus.valueOf(code), target + " answered " + code + " " + message);
		}
	}

	// When the path names this node, sets its clustered flag from the body and then calls
	// cluster.update. Any other hostname goes through relay.
	@Secured("ROLE_CALRINOR_SERVER_ADMIN")
	@RequestMapping(value = "/cluster/{hostname}/clustered", method = RequestMethod.PUT) @ResponseStatus(HttpStatus.OK)
	public void putNodeClustered(HttpServletRequest request, @PathVariable("hostname") String hostname) throws IOException, ResourceNotFoundException,
			HttpException
	{
		Node node = cluster.getNode();
		if (node.getHostname().equals(hostname))
		{
			boolean value = getBoolean(request);

			log.info("set " + request.getRequestURL() + " to " + value);
			node.setClustered(value);
			cluster.update();
		}
		else
		{
			relay(request, node, hostname);
		}
	}

	// Same flow as putNodeClustered, but for the active flag.
	@Secured("ROLE_CALRINOR_SERVER_ADMIN")
	@RequestMapping(value = "/cluster/{hostname}/active", method = RequestMethod.PUT) @ResponseStatus(HttpStatus.OK)
	public void putNodeActive(HttpServletRequest request, @PathVariable("hostname") String hostname) throws IOException, ResourceNotFoundException,
			HttpException
	{
		Node node = cluster.getNode();
		if (node.getHostname().equals(hostname))
		{
			boolean value = getBoolean(request);

			log.info("set " + request.getRequestURL() + " to " + value);
			node.setActive(value);
			cluster.update();
		}
		else
		{
			relay(request, node, hostname);
		}
	}

	// Locally, resolves the administrator through the inherited getAdminClient before
	// disconnecting every connection of the session. Other hosts are relayed.
	@Secured("ROLE_CALRINOR_SERVER_ADMIN")
	@RequestMapping(value = "/cluster/{hostname}/{display}/{sessionId}", method = RequestMethod.DELETE) @ResponseStatus(HttpStatus.OK)
	public void deleteSession(HttpServletRequest request, @PathVariable("hostname") String hostname, @PathVariable("display") String display,
			@PathVariable("sessionId") String sessionId) throws ResourceNotFoundException, UnauthorizedOperationException, ApplicationNotFoundException,
			IOException, HttpException
	{
		Node node = cluster.getNode();
		if (node.getHostname().equals(hostname))
		{
			Client administrator = getAdminClient(request);

			log.info("delete session " + request.getRequestURL());
			cluster.disconnectAll(display, sessionId, administrator);
		}
		else
		{
			relay(request, node, hostname);
		}
	}

	@Secured("ROLE_CALRINOR_SERVER_ADMIN")
	@RequestMapping(value = "/cluster/{hostname}/{display}/{sessionId}/{processId}/{connectionId}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.OK)
	public void deleteConnection(HttpServletRequest request, @PathVariable("hostname") String hostname, @PathVariable("display") String display,
			@PathVariable("sessionId") String sessionId, @PathVariable("processId") String processId, @PathVariable("connectionId") String connectionId)
			throws ResourceNotFoundException, UnauthorizedOperationException, ApplicationNotFoundException, IOException, HttpException
	{
		Node node = cluster.getNode();
		if (node.getHostname().equals(hostname))
		{
			Client administrator = getAdminClient(request);

			log.info("delete connection " + request.getRequestURL());
			String appId = null;
			// appId is filled only for an UnmanagedService. For any other service, disconnect
			// receives null.
			Service service = node.getDisplay(display).getProcess(sessionId, processId);
			if (service instanceof UnmanagedService)
			{
				appId = ((UnmanagedService) service).getAppId();
			}
			cluster.disconnect(display, sessionId, processId, connectionId, appId, administrator);
		}
		else
		{
			relay(request, node, hostname);
		}
	}

	// Takes no hostname and never relays, so it touches only this Cluster's registry and barrier.
	// The registry entry is removed before the barrier entry is deleted.
	@Secured("ROLE_CALRINOR_SERVER_ADMIN")
	@RequestMapping(value = "/cluster/unmanagedapp/{appId}", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.OK)
	public void disconnectUnmanagedApp(HttpServletRequest request, @PathVariable("appId") String appId) throws IOException
	{
		cluster.getUnmanagedApplicationRegistry().remove(appId);
		cluster.getConnectionBarrier().delete(appId);
	}
}
