/*
 * Serves the HTTP endpoints that take a browser from a bare application request to a live exchange
 * with a service process in the cluster. A client follows the steps acquire, connect and launch.
 * Each step pushes or pops segments on a ProcessURL, so the next redirect carries display, index
 * or session, pid and connection id, and a failure sends the client back to an earlier step. Data
 * then moves in one of two ways: single POSTs to execute, or a pair of full duplex loops, where
 * /app/in streams framed chunks to the process and /app/out holds a chunked response open for
 * queued messages. The HTTP session holds the Client and the unused connection URLs keyed by
 * appId, and pendingRetrieveResponses hands retrieved objects from dispatcher callbacks to the
 * waiting request thread. setCluster must run before any request, because it also fixes
 * backChannelTimeout.
 */
package calrinor.controller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.crypto.codec.Base64;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

import calrinor.cluster.Cluster;
import calrinor.cluster.ResourceNotFoundException;
import calrinor.event.EventHandler;
import calrinor.event.SystemMessageEventArgs;
import calrinor.process.ProcessFailedException;
import calrinor.process.ProcessNotFoundException;
import calrinor.process.ProcessRequest;
import calrinor.process.ProcessResponse;
import calrinor.process.ProcessURL;
import calrinor.process.ProcessUnavailableException;
import calrinor.service.ApplicationNotFoundException;
import calrinor.service.Client;
import calrinor.service.Connection;
import calrinor.service.ConnectionNotFoundException;
import calrinor.service.FullDuplexProcessURL;
import calrinor.service.Message;
import calrinor.service.MessageQueue;
import calrinor.service.ResponsePart;
import calrinor.service.ResponsePartBuilder;
import calrinor.service.Service;
import calrinor.service.SessionStatus;
import calrinor.service.SystemMessageDispatcher;
import calrinor.service.UnauthorizedOperationException;
import calrinor.service.UnmanagedApplicationRegistry;
import calrinor.util.ByteArray;
import calrinor.util.Compare;
import calrinor.util.HttpException;
import calrinor.util.ParameterMap;
import calrinor.util.Timeout;

/**
 * Processes requests to acquire and connect to prepared managed services and
 * to acquire and attach to running unmanaged services.
 */
@Controller
public class SessionController extends CalrinorController {
	
	private static Logger log = LoggerFactory.getLogger(SessionController.class);
	
	/**
	 * Source of processes, message queues, node selection and flow control; nearly every handler
	 * calls it, so it must be injected before requests arrive.
	 */
	private Cluster cluster;
	
	/**
	 * Wait limit used twice: how long retrieveObject waits for the process's answer, and how long
	 * each response-loop poll blocks before the loop ends.
	 */
	private Timeout backChannelTimeout;
	
	/**
	 * Name of the cookie whose value updateStickySession copies into the HTTP session under this
	 * same name; while null the copy is skipped.
	 */
	private String stickySessionName;
	
	/**
	 * Maps unmanaged application names to appIds; acquire removes an entry when the first client
	 * connects, so later requests for that appId join the running service.
	 */
	private UnmanagedApplicationRegistry unmanagedAppRegistry;
	
	/**
	 * Retrieved object parts keyed by response path (class name + session id + object id); the
	 * dispatcher handler puts an entry and the request thread removes it after its latch opens.
	 */
	protected Map<String, ResponsePart> pendingRetrieveResponses 
	= new ConcurrentHashMap<String, ResponsePart>();
	
	/**
	 * Encoding used for the name:password bytes and the base64 result of the Basic authorization
	 * header.
	 */
	private static final Charset US_ASCII 
		= Charset.forName("US-ASCII");
	
	/**
	 * Taken only by unmanaged acquires, so the registry's contains-then-remove in acquire runs as
	 * one step across concurrent requests; managed acquires skip it.
	 */
	private final ReentrantLock unmanagedAcquireLock = new ReentrantLock(); 
	
	/**
	 *  Sets the cluster controller used to provide services and applications.
	 */
	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
		// Read once at injection, so retrieve and response loops use the value the cluster
		// reported at that moment.
		backChannelTimeout = cluster.getResponseTimeout();
	}
	
	/**
	 * Sets the http sticky session name.
	 */
	public void setStickySessionName(String stickySessionName) {
		this.stickySessionName = stickySessionName;
	}
	
	/**
	 * Required by acquire for any request carrying appId or unmanaged=true.
	 */
	public void setUnmanagedAppRegistry(UnmanagedApplicationRegistry registry) {
		this.unmanagedAppRegistry = registry;
	}
	
	/**
	 * Rebuilds the full request URL and appends the query string when present, e.g. a request to
	 * .../app?name=X gives a ProcessURL holding name=X, so later push, pop and getQuery work on
	 * the whole address.
	 */
	public ProcessURL getURL(HttpServletRequest request) {
		StringBuffer url = request.getRequestURL();
		String query = request.getQueryString();
		if (query != null) {
			url.append("?").append(query);
		}
		return new ProcessURL(url.toString());
	}
	
	/**
	 * Returns the full duplex URL from the specified HTTP servlet request.
	 */
	public FullDuplexProcessURL getFullDuplexURL(HttpServletRequest request) {
		StringBuffer url = request.getRequestURL();
		String query = request.getQueryString();
		if (query != null) {
			url.append("?").append(query);
		}
		return new FullDuplexProcessURL(url.toString());
	}
	
	/**
	 * Tags this thread's log lines with the process id through the logging MDC; null removes it,
	 * and every handler calls it with null in a finally block so a pooled thread does not carry a
	 * stale id into its next request.
	 */
	private void setPid(String pid) {
		if (pid != null) {
			MDC.put("PID", pid);
		} else {
			MDC.remove("PID");
		}
	}
	
	/**
	 * Used when another node was selected: calls that host's /calrinor/server/version with the
	 * current user's credentials and returns its Set-Cookie header plus a Domain, so the browser
	 * sends that cookie after the redirect. Returns null for anonymous users, and the caller then
	 * sets no cookie. A non-200 answer or a host name without a dot becomes a 500.
	 */
	private String createRemoteSession(ProcessURL target) 
			throws IOException, HttpException {
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		if (auth.isAuthenticated() 
				&& !(auth instanceof AnonymousAuthenticationToken)) {
			log.info("acquire process creating session for redirect to " + target);
			String authorization = null;
			String name = auth.getName();
			Object password = auth.getCredentials();
			// Without both a name and credentials the probe is sent with no Authorization header.
			if ((name != null) && (password != null)) {
				authorization = auth.getName() + ":" + auth.getCredentials();
				// Basic scheme: base64 of name:password in ASCII, e.g. name a and password b give
				// "Basic YTpi".
				byte[] bytes = Base64.encode(authorization.getBytes(US_ASCII));
				authorization = "Basic " + new String(bytes, US_ASCII);
			}
			// Copies the target and replaces path and query, so the probe goes to the same scheme,
			// host and port.
			ProcessURL request = new ProcessURL(target);
			request.setPath("/calrinor/server/version");
			request.setQuery(null);
			URL url = new URL(request.toString());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			connection.connect();
			int code = connection.getResponseCode();
			String message = connection.getResponseMessage();
			if (code == HttpStatus.OK.value()) {
				log.debug("session created " + code + " " + message);
				String cookie = connection.getHeaderField("Set-Cookie");
				connection.disconnect();
				String host = target.getHost();
				// Dots are needed within host names to set a cookie domain property.
				int index = host.indexOf('.');
				if (index >= 0) {
					// The domain keeps the leading dot: host node1.example.com gives ";
					// Domain=.example.com", which covers the sibling hosts.
					String domain = host.substring(index);
					cookie += "; Domain=" + domain;
					log.debug("set cookie " + cookie);
					return cookie;
				} else {
					throw new HttpException(HttpStatus.INTERNAL_SERVER_ERROR, "fully qualified host name required for redirect to " + host);
				}
			} else {
				connection.disconnect();
				throw new HttpException(HttpStatus.INTERNAL_SERVER_ERROR, "failed to create session for redirect " + code + " " + message);
			}
		}
		return null;
	}
	
	/**
	 * Publishes this controller as a servlet context attribute named by its class name, so code
	 * sharing the context can look it up.
	 */
	public void setServletContext(ServletContext context) {
		context.setAttribute(SessionController.class.getName(), this);
	}
	
	/**
	 * Returns the Client kept in the HTTP session, creating one with role USER from the request's
	 * user, host and address on first use. A stored session id that differs from the current one
	 * is only logged, and the stored client is still returned.
	 */
	private Client getClient(HttpServletRequest request) {
		HttpSession session = request.getSession();
		Client client = (Client) session.getAttribute(Client.class.getName());
		if (client == null) {
			client = new Client(session.getId(), request.getRemoteUser(), 
				request.getRemoteHost(), request.getRemoteAddr(), Client.Role.USER);
			session.setAttribute(Client.class.getName(), client);
		}
		if (!client.getSessionId().equals(session.getId())) {
			log.error("client session id mismatch " + client + " with session " + session.getId());
		}
		return client;
	}
	
	/**
	 * Reads the URL that acquire remembered for this session and appId; a null appId reads the ""
	 * slot. It locks on the session object to pair with setUnusedConnectionURL.
	 */
	private ProcessURL getUnusedConnectionURL(HttpServletRequest request, String key) {
		HttpSession session = request.getSession();
		synchronized (session) {
			// a managed application's connection is kept under the appId ""
			return (ProcessURL) session.getAttribute(key == null ? "" : key);
		}
	}
	
	/**
	 * With null, removes the slot, mapping a null key to ""; otherwise stores under the key as
	 * given. acquire always passes a non-null key, because it turns a missing appId into "" before
	 * storing.
	 */
	private void setUnusedConnectionURL(HttpServletRequest request, String key, ProcessURL cached) {
		HttpSession session = request.getSession();
		synchronized (session) {
			if (cached == null) {
				session.removeAttribute(key == null ? "" : key);
			} else {
				session.setAttribute(key, cached);
			}
		}
	}
	
	/**
	 * Wraps a bare status in an otherwise empty ProcessResponse, so execute can report Failed or
	 * Terminated through the normal multipart writer.
	 */
	private void send(SessionStatus status, HttpServletRequest request, HttpServletResponse response) {
		ProcessResponse output = new ProcessResponse();
		output.setSessionStatus(status);
		send(output, request, response);
	}
	
	/**
	 * Writes a multipart/mixed reply. Only a text/xml request gets a SessionManagerState XML part
	 * with status, service time and request URL; other content types are logged and the reply goes
	 * out without that part. Write failures are logged and not rethrown.
	 */
	private void send(ProcessResponse output, HttpServletRequest request, HttpServletResponse response) {
		if ("text/xml".equals(request.getContentType())) {
			ResponsePartBuilder builder = new ResponsePartBuilder(request.getContentType(), "SessionManagerState");
			builder.append("<?xml version=\"1.0\"?>");
			builder.append("<SessionManagerState>");
			builder.append("    <SessionState>" + output.getSessionStatus() + "</SessionState>");
			builder.append("    <ServiceTime>" + output.getServiceTime() + "</ServiceTime>");
			builder.append("    <ServiceLocation>" + request.getRequestURL() + "</ServiceLocation>");
			builder.append("</SessionManagerState>");
			output.addResponsePart(builder.build());
		} else {
			log.error("invalid request content type " + request.getContentType());
		}
		// Must come after addResponsePart so the declared length counts the XML part.
		response.setContentLength(output.getContentLength());
		response.setContentType("multipart/mixed; boundary=" + ProcessResponse.BOUNDARY);
		try {
			output.write(response.getOutputStream());
			response.flushBuffer();
		} catch (IOException e) {
			log.warn("exception writing error response to client " + e);
		}
	}
	
	/**
	 * Copies the sticky session cookie into the HTTP session; if several cookies share the name,
	 * the last one read wins.
	 */
	private void updateStickySession(HttpServletRequest request) {
		if ((request != null) && (request.getCookies() != null) && (stickySessionName != null)) {
			for (Cookie c : request.getCookies()) {
				if (c.getName().equals(stickySessionName)) {
					request.getSession().setAttribute(stickySessionName, c.getValue());
				}
			}
		}
	}
	
	/**
	 * Works out where the client goes next and returns that URL. A URL remembered from an earlier
	 * acquire in this session is returned once and then forgotten. A managed start may select
	 * another node and return a URL on that host. Otherwise a process is acquired, or found for a
	 * joining client, and its display name, index and pid are pushed onto the request URL. Cluster
	 * exceptions become HTTP errors.
	 */
	private String acquire(HttpServletRequest request, HttpServletResponse response) throws IOException, HttpException {
		String ret = null;
		Client client = getClient(request);
		ProcessURL target = getURL(request);
		client.setStartupURL(target.toString());
		Service process = null;
		boolean initialSession = true;
		String appId = request.getParameter("appId");
		String unmanaged = request.getParameter("unmanaged");
		String app = request.getParameter("name");
		// An appId names a specific unmanaged instance; unmanaged=true with a name asks the
		// registry for one. Either form takes the unmanaged lock.
		boolean isUnmanaged = appId != null || ((unmanaged != null) && unmanaged.equals("true"));
		if (isUnmanaged) {
			unmanagedAcquireLock.lock();
		}
		try {
			// A missing appId reads the "" slot that managed applications use.
			ProcessURL unusedConnection = getUnusedConnectionURL(request, appId);
			if (unusedConnection == null) {
				if ((appId == null) && ((unmanaged != null) && unmanaged.equals("true"))) {
					// Rewrites the request's query from unmanaged=true to the registry's appId; a
					// name with no registered appId gives 503.
					appId = unmanagedAppRegistry.getAppId(app);
					if (appId == null) {
						throw new HttpException(HttpStatus.SERVICE_UNAVAILABLE, "Unmanaged service is not available");
					}
					ParameterMap params = target.getQuery();
					params.remove("unmanaged");
					params.put("appId", appId);
				}
				if (appId != null) {
					// An appId still in the registry has not been connected yet, so this client
					// starts its session and the entry is dropped; an appId already gone means the
					// service is running and this client joins it through findProcess.
					if (unmanagedAppRegistry.contains(appId)) {
						log.info("connecting to unmanaged service: " + app);
						unmanagedAppRegistry.remove(appId);
					} else {
						log.info("joining running unmanaged service: " + app);
						initialSession = false;
					}
				}
				if (appId == null) {
					appId = "";
					log.info("start managed service: " + app);
					if (app == null) {
						log.error("invalid request; application name not specified");
						throw new HttpException(HttpStatus.BAD_REQUEST, "application name not specified");
					}
					// Applies the cluster's limit for this client before choosing a node. If the
					// chosen node is not this host, the client is sent to that host with a session
					// cookie for it, and no process is acquired here.
					cluster.limit(client);
					String selected = cluster.select();
					String hostname = cluster.getNode().getHostname();
					log.info("selected node " + selected + " local node " + hostname);
					if (!Compare.equal(selected, hostname)) {
						target.setHost(selected);
						String cookie = createRemoteSession(target);
						if (cookie != null) {
							response.setHeader("Set-Cookie", cookie);
						}
						// Returned before any URL is remembered, so a repeated acquire runs node
						// selection again.
						return target.toString();
					}
				}
				updateStickySession(request);
				if (initialSession) {
					process = cluster.acquire(app, appId, client);
				} else {
					process = cluster.findProcess(appId);
					if (process == null) {
						throw new ApplicationNotFoundException("unable to locate application with appId: " + appId);
					}
				}
				setPid(process.getPid());
				// Everything is setup correctly. Generate the new redirection URL for the client
				target.push(process.getDisplayName());
				target.push(process.getIndex());
				target.push(process.getPid());
				// Remember the URL so a repeated acquire is redirected to this unused connection
				setUnusedConnectionURL(request, appId, target);
			} else {
				// A repeat acquire in the same session reuses the remembered URL and clears the
				// slot, so only one repeat is redirected this way.
				target = unusedConnection;
				log.warn("redirecting to unused connection: " + target + " for client " + client);
				setUnusedConnectionURL(request, appId, null);
			}
			ret = target.toString();
		} catch (UnauthorizedOperationException e) {
			log.error("unauthorized connection in acquire for " + client, e);
			throw new HttpException(HttpStatus.INTERNAL_SERVER_ERROR, e);
		} catch (ApplicationNotFoundException e) {
			log.error("unknown application in acquire for " + client + ": " +e.getMessage());
			throw new HttpException(HttpStatus.NOT_FOUND, e);
		} catch (ResourceNotFoundException e) {
			log.error("resource not found in acquire for " + client, e);
			throw new HttpException(HttpStatus.INTERNAL_SERVER_ERROR, e);
		} catch (ProcessUnavailableException e) {
			log.error("unable to start requested process: ", e);
			// Let the browser know that this process was busy.
			throw new HttpException(HttpStatus.SERVICE_UNAVAILABLE, e);
		} finally {
			// Unlocks only when isUnmanaged took the lock above, which keeps lock and unlock
			// paired.
			setPid(null);
			if (isUnmanaged) {
				unmanagedAcquireLock.unlock();
			}
		}
		return ret;
	}
	
	/**
	 * POST form of acquire: returns the next URL in a Location header and in the TargetPayload
	 * body instead of redirecting.
	 */
	@RequestMapping(value = "/app", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody TargetPayload acquireREST(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException, HttpException {
		String target = acquire(request, response);
		response.addHeader("Location", target);
		return new TargetPayload(target);
	}
	
	/**
	 * GET form of acquire: the browser is redirected to the URL that acquire returns.
	 */
	@RequestMapping(value = "/app", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	public void acquireRedirect(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException, HttpException {
		response.sendRedirect(acquire(request, response));
	}
	
	/**
	 * Opens a connection to the process named by the URL's display, session and pid, and returns
	 * the URL with the connection id pushed on, which is the launch URL. The query's appId slot is
	 * cleared, since the remembered URL is now in use. Unauthorized gives 403, and a missing
	 * resource returns a URL popped back toward acquire.
	 */
	private String connect(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException, HttpException {
		String ret = null;
		Client client = getClient(request);
		ProcessURL source = getURL(request);
		ProcessURL target = getURL(request);
		// Parsed in full duplex form only to read the query; source and target are separate
		// objects, because target is changed by push and pop.
		ProcessURL url = getFullDuplexURL(request);
		String appId = null;
		ParameterMap params = url.getQuery();
		if (params != null) {
			appId = params.get("appId");
			setUnusedConnectionURL(request, appId, null);
		}
		try {
			setPid(source.getProcessId());
			Connection connection = cluster.connect(source.getDisplay(), source.getSession(), source.getProcessId(), client);
			target.push(connection.getId());
			ret = target.toString();
		} catch (UnauthorizedOperationException e) {
			log.error("unauthorized operation in connect for " + client, e);
			throw new HttpException(HttpStatus.FORBIDDEN, e);
		} catch (ResourceNotFoundException e) {
			// Redirect back to the acquire URL to get a fresh connection. (acquire->connect)
			log.warn(e + " in connect for " + client);
			target.pop();
			target.pop();
			target.pop();
			target.pop();
			ret = target.toString();
		} finally {
			setPid(null);
		}
		return ret;
	}
	
	/**
	 * GET form of connect, reached from acquire's redirect; redirects on to the launch URL.
	 */
	@RequestMapping(value = "/app/*/*/*", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	public void connectRedirect(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException, HttpException {
		response.sendRedirect(connect(request, response));
	}
	
	/**
	 * POST form of connect: returns the launch URL in the Location header and the body.
	 */
	@RequestMapping(value = "/app/*/*/*", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public @ResponseBody TargetPayload connectREST(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException, HttpException {
		String target = connect(request, response);
		response.addHeader("Location", target);
		return new TargetPayload(target);
	}

	/**
	 * Maps a client type to a forward path using the cluster's supported-clients table for the
	 * application. For flex or silverlight, e.g. value main with flex gives
	 * "/WEB-INF/views/flex-client.jsp?app=main". For html5, the path is "/<value>?app=<application
	 * name>". Any other listed client yields "", and callers then do not forward. An unknown
	 * application gives 404; an empty table or an unlisted client gives 500.
	 */
	private String getLaunchForwardPath(String client, String applicationName) throws HttpException {
		String app = null;
		HashMap<String, String> clients = cluster.getSupportedClients().get(applicationName);
		if (clients == null) {
			throw new HttpException(HttpStatus.NOT_FOUND, "Unknown application: " + applicationName);
		}
		if (clients.isEmpty()) {
			throw new HttpException(HttpStatus.INTERNAL_SERVER_ERROR, "No clients specified for service: " + applicationName);
		}
		if (clients.containsKey(client)) {
			app = clients.get(client);
			boolean requiresRedirect 
				= ("html5,silverlight,flex".contains(client) ? true : false);
			if (requiresRedirect) {
				StringBuffer buffer = new StringBuffer();
				if (client.equals("flex") || client.equals("silverlight")) {
					buffer.append("/WEB-INF/views/").append(client)
						.append("-client.jsp?app=").append(app);
				} else {
					buffer.append("/" + app + "?app=").append(applicationName);
				}
				client = buffer.toString();
			} else {
				client = "";
				setPid(null);
			}
		} else {
			// Sorted, so the HTML error body lists the supported clients in a stable order.
			ArrayList<String> supportedClients = new ArrayList<String>(clients.keySet());
			Collections.sort(supportedClients);
			StringBuffer buffer = new StringBuffer();
			buffer.append("Unavailable client: ").append(client)
				.append(" for service: ").append(applicationName);
			buffer.append("<br/><br/>");
			buffer.append("The following clients are available for the service:");
			buffer.append("<br/><br/>");
			for (String supportedClient : supportedClients) {
				buffer.append(supportedClient).append("<br/>");
			}
			buffer.append("<br/>");
			buffer.append("Note: The URL's client parameter is case sensitive.");
			throw new HttpException(HttpStatus.INTERNAL_SERVER_ERROR, buffer.toString());
		}
		return client;
	}
	
	/**
	 * Forwards straight to a client container for a named application without touching any
	 * process; both parameters are required, and an empty forward path ends with an empty 200.
	 */
	@RequestMapping(value = "/view", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	public void launchContainer(HttpServletRequest request, HttpServletResponse response,
			@RequestParam(value = "client", required = false) String client, 
			@RequestParam(value = "name", required = false) String name) 
					throws IOException, ServletException, HttpException {
		if (name == null || name.isEmpty()) {
			throw new HttpException(HttpStatus.NOT_FOUND, "No name specified.");
		}
		if (client == null || client.isEmpty()) {
			throw new HttpException(HttpStatus.NOT_FOUND, "No client specified.");
		}
		String forward = getLaunchForwardPath(client, name);
		if (forward != null && !forward.isEmpty()) {
			log.info("starting " + client + " container for client: " + name);
			request.getRequestDispatcher(forward).forward(request, response);
		}
	}
	
	/**
	 * Last step of acquire, connect, launch. authorize checks that the connection id in the URL
	 * belongs to this client, launch marks it, and then the request is forwarded to the client
	 * container if a client parameter is given. On failure the client is redirected back: one pop
	 * returns to connect when this session owns the process or the connection is missing, and four
	 * pops return toward acquire when the process is gone.
	 */
	@RequestMapping(value = "/app/*/*/*/*", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	public void launch(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException, HttpException {
		Client client = getClient(request);
		ProcessURL source = getURL(request);
		ProcessURL target = getURL(request);
		try {
			setPid(source.getProcessId());
			String appId = request.getParameter("appId");
			// appId is passed along so an unmanaged process can be found by its id; a null result
			// is raised as unauthorized and handled in the catch below.
			Service process = cluster.getProcess(source.getDisplay(), source.getSession(), source.getProcessId(), appId);
			if (process == null) {
				throw new UnauthorizedOperationException("Unable to connect to specified process.");
			}
			process.authorize(source.getConnectionId(), client);
			process.launch(source.getConnectionId(), client);
			// It is now safe to launch the client container as this request's connection 
			// has been validated.
			String launch = request.getParameter("client");
			String app = request.getParameter("name");
			if (launch != null && !launch.isEmpty()) {
				String forward = getLaunchForwardPath(launch, app);
				if (StringUtils.isNotEmpty(forward)) {
					log.info("launch forwarding to " + forward);
					request.getRequestDispatcher(forward).forward(request, response);
				}
			}
		} catch (UnauthorizedOperationException e) {
			// If this session owns the process, redirect it back to the
			// connect URL instead of failing.
			if (request.getSession().getId().equals(e.getOwnerSessionId()))  {
				// Drops the connection id, so the redirect lands on connect and a fresh connection
				// is opened.
				target.pop();
				log.info("launch redirecting from " + source + " " + client);
				log.info("launch redirecting to   " + target + " " + client);
				response.sendRedirect(target.toString());
			} else {
				log.error("unauthorized operation in launch for " + client, e);
				throw new HttpException(HttpStatus.FORBIDDEN, e);
			}
		} catch (ConnectionNotFoundException e) {
			log.warn(e + " in launch for " + client);
			// Retry launching this connection.
			target.pop();
			log.info("launch redirecting from " + source + " " + client);
			log.info("launch redirecting to   " + target + " " + client);
			response.sendRedirect(target.toString());
		} catch (ResourceNotFoundException e) {
			// If the resource is not found the browser is redirected 
			// to the acquire URL.
			log.warn(e + " in launch for " + client);
			target.pop();
			target.pop();
			target.pop();
			target.pop();
			log.info("launch redirecting from " + source + " " + client);
			log.info("launch redirecting to   " + target + " " + client);
			response.sendRedirect(target.toString());
		} finally {
			setPid(null);
		}
	}
	
	/**
	 * Half-duplex exchange. Sends the request body, if any, to the process and then returns at
	 * most one queued message; an empty queue gives an empty 200. A missing queue gives 503, a
	 * failed process is reset and reported Failed, and a vanished one is reported Terminated.
	 */
	@RequestMapping(value = "/app/*/*/*/*", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public void execute(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException, HttpException {
		Client client = getClient(request);
		ProcessURL url = getURL(request);
		try {
			setPid(url.getProcessId());
			// Built before the queue lookup, but handed to the cluster only when the body is
			// non-empty.
			ProcessRequest input = new ProcessRequest(client, request.getContentLength(), 
				request.getContentType(), request.getInputStream());
			
			MessageQueue queue = null;
			Message m = null;
			
			queue = cluster.getMessageQueue(url.getDisplay(), url.getSession(), url.getProcessId(),
					url.getConnectionId());
			// If we can't find the message queue we have to return a 503.
			if (queue == null) {
				try {
					response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
					response.flushBuffer();
					return;
				} catch(IOException ex) {
					log.debug("Unable to write error response on backchannel connection fail.", ex);
					return;
				}
			}

			// A content length of 0, or -1 when unknown, makes this request a pure poll.
			if (request.getContentLength() > 0) {
				cluster.execute(url.getDisplay(), url.getSession(), url.getProcessId(), 
					url.getConnectionId(), input);
			}
			
			// Takes one message per request; the client polls again for more.
			m = queue.poll();
			if (m != null) {
				send(m, response);
				// Flow control is switched off only when this poll left the queue empty.
				if (queue.count() == 0) {
					cluster.setFlowControl(false, url.getDisplay(), url.getSession(), 
						url.getProcessId(), url.getConnectionId());
				}
			}
			
		} catch (UnauthorizedOperationException e) {
			log.error("unauthorized operation in execute for " + client, e);
			throw new HttpException(HttpStatus.FORBIDDEN, e);
		} catch(ProcessFailedException e) {
			cluster.reset(url.getDisplay(), url.getSession(), url.getProcessId(), client);
			send(SessionStatus.Failed, request, response);
		} catch (ResourceNotFoundException e) {
			log.warn(e + " in execute for " + client);
			send(SessionStatus.Terminated, request, response);
		} finally {
			setPid(null);
		}
	}
	
	/**
	 * DELETE on the full duplex /app/in path. It clears the remembered URL for the query's appId
	 * and asks the cluster to drop the connection; unauthorized and not-found outcomes are only
	 * logged and still answer 200.
	 */
	@RequestMapping(value = "/app/in/*/*/*/*", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.OK)
	public void disconnectAsync(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {
		Client client = getClient(request);
		ProcessURL url = getFullDuplexURL(request);
		try {
			setPid(url.getProcessId());
			String appId = null;
			ParameterMap params = url.getQuery();
			if (params != null) {
				appId = params.get("appId");
				setUnusedConnectionURL(request, appId, null);
			}
			cluster.disconnect(url.getDisplay(), url.getSession(), 
				url.getProcessId(), url.getConnectionId(), appId, client);
		} catch (UnauthorizedOperationException e) {
			log.warn("unauthorized operation in disconnect for " + client, e);
		} catch (ResourceNotFoundException e) {
			log.debug(e + " in disconnect for " + client);
		} catch (ApplicationNotFoundException e) {
			log.debug(e + " in disconnect for " + client);
		} finally {
			setPid(null);
		}
	}
	
	/**
	 * Same steps as disconnectAsync for the plain /app URL; only the URL parsing differs.
	 */
	@RequestMapping(value = "/app/*/*/*/*", method = RequestMethod.DELETE)
	@ResponseStatus(HttpStatus.OK)
	public void disconnect(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException {
		Client client = getClient(request);
		ProcessURL url = getURL(request);
		try {
			setPid(url.getProcessId());
			String appId = null;
			ParameterMap params = url.getQuery();
			if (params != null) {
				appId = params.get("appId");
				setUnusedConnectionURL(request, appId, null);
			}
			cluster.disconnect(url.getDisplay(), url.getSession(), 
				url.getProcessId(), url.getConnectionId(), appId, client);
		} catch (UnauthorizedOperationException e) {
			log.warn("unauthorized operation in disconnect for " + client, e);
		} catch (ResourceNotFoundException e) {
			log.debug(e + " in disconnect for " + client);
		} catch (ApplicationNotFoundException e) {
			log.debug(e + " in disconnect for " + client);
		} finally {
			setPid(null);
		}
	}
	
	/**
	 * Object fetch on the full duplex path; shares retrieveObject with the plain /app form.
	 */
	@RequestMapping(value = "/app/in/*/*/*/*/storage/**", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	public void retrieveAsync(HttpServletRequest request, HttpServletResponse response) throws HttpException {
		retrieveObject(request, response, getFullDuplexURL(request));
	}
	
	/**
	 * Asks the process for the object named by the URL with a RetrieveObject system message and
	 * sends the answer, on the /app and the /app/in paths alike.
	 */
	private void retrieveObject(HttpServletRequest request, HttpServletResponse response, ProcessURL url) throws HttpException {
		Client client = getClient(request);
		final String objectId = url.getObjectId();
		// Key example: session S1 and object img7 give
		// "calrinor.controller.SessionControllerS1img7" when this class is the runtime class. The
		// key serves as both the dispatcher handler name and the map key.
		final String responsePath = getClass().getName() + client.getSessionId() + objectId;
		String remove = request.getParameter("remove");
		// remove=true asks the process to drop the object after sending it; a missing value or any
		// other text keeps it.
		boolean removeObject = (remove == null) ? false : Boolean.parseBoolean(remove);
		if (StringUtils.isEmpty(objectId)) {
			throw new HttpException(HttpStatus.SERVICE_UNAVAILABLE, "Missing object-id from url: " + url);
		}
		try {
			setPid(url.getProcessId());
			SystemMessageDispatcher dispatcher = cluster
					.getProcess(url.getDisplay(), url.getSession(),
							url.getProcessId()).getSystemMessageDispatcher();
			// A count of one lets the request thread block until the handler, run from the
			// dispatcher, has stored the answer.
			final CountDownLatch latch = new CountDownLatch(1);
			EventHandler<SystemMessageEventArgs> handler = new EventHandler<SystemMessageEventArgs>() {
				@Override
				public void invoke(Object sender,
						SystemMessageEventArgs arg) {
					ResponsePart part = arg.getMessage().getResponsePart();
					// Stored before countDown, so once await returns the waiter finds the part in
					// the map.
					pendingRetrieveResponses.put(responsePath, part);
					latch.countDown();
				}
			};
			// Registered before cluster.retrieve, so an answer that arrives at once still finds
			// the handler.
			dispatcher.registerSystemMessageHandler(responsePath, handler);
			try {
				cluster.retrieve(url.getDisplay(), url.getSession(), url.getProcessId(), 
			                     url.getConnectionId(), client, responsePath, objectId, 
			                     removeObject);
				// We have now sent the retrieve command to the service. Next, 
				// we need to wait for the system message 
				// to fire confirming the retrieval, or the specified timeout.
				boolean success = latch.await(backChannelTimeout.getMilliseconds(), TimeUnit.MILLISECONDS);
				// Reached when await ran out: with a 30000 ms timeout, for example, the client
				// gets 503 after 30 seconds without an answer.
				if (!success) {
					throw new HttpException(HttpStatus.SERVICE_UNAVAILABLE, 
							"Unable to find retrieve resource in an appropriate time.");
				}
			} catch (InterruptedException ite) {
				log.debug("Unexpected InterruptedException during retrieveAsync", ite);
				// Restores the interrupt flag before turning the interrupt into a 503.
				Thread.currentThread().interrupt();
				throw new HttpException(HttpStatus.SERVICE_UNAVAILABLE, ite);
			} finally {
				// Runs on success, timeout and interrupt alike, so the handler never outlives this
				// request.
				dispatcher.unregisterSystemMessageHandler(responsePath, handler);
			}
			// taken out of the map, so that no answer stays there when it is invalid or sending fails
			ResponsePart part = pendingRetrieveResponses.remove(responsePath);
			// A part whose Content-Parameters header contains IsValid=false means the process has
			// no such object; that case and a missing part both give 404.
			if (part == null
					|| (part.getHeaders().containsKey("Content-Parameters") 
							&& part.getHeaders().get("Content-Parameters").contains("IsValid=false"))) {
				throw new HttpException(HttpStatus.NOT_FOUND, "Unable to find valid resource with specified key: " + objectId);
			}
			formatAndSendObject(part, request, response);
		} catch (UnauthorizedOperationException e) {
			log.error("unauthorized operation in retrieve for " + client, e);
			throw new HttpException(HttpStatus.FORBIDDEN, e);
		} catch (ResourceNotFoundException e) {
			log.warn(e + " in retrieve for " + client);
			throw new HttpException(HttpStatus.NOT_FOUND, "process terminated due to inactivity");
		} catch (IOException e) {
			log.error(e + " in retrieve for " + client, e);
			throw new HttpException(HttpStatus.NOT_FOUND, e);
		} finally {
			setPid(null);
		}
	}
	
	/**
	 * Object fetch on the plain /app path; same logic as retrieveAsync.
	 */
	@RequestMapping(value = "/app/*/*/*/*/storage/**", method = RequestMethod.GET)
	@ResponseStatus(HttpStatus.OK)
	public void retrieve(HttpServletRequest request, HttpServletResponse response) 
			throws IOException, ServletException, HttpException {
		retrieveObject(request, response, getURL(request));
	}
	
	/**
	 * This method sets output headers to information provided within the ResponsePart object,
	 * and formats it out to the client's HTTP response stream.
	 */
	private void formatAndSendObject(ResponsePart part, HttpServletRequest request, HttpServletResponse response) throws IOException {
		
		// Private caching plus an expiry already in the past keep shared caches from storing the
		// object.
		response.setHeader("Cache-Control", "private"); 
		response.setHeader("Expires", "-1");
		response.setContentLength(part.getContentLength());
		response.setContentType(part.getContentType());
		// A filename parameter makes the browser save the body as an attachment under that name.
		String defaultFilename = request.getParameter("filename");
		if (defaultFilename != null) {
		 response.setHeader("Content-Disposition", "attachment;filename=" + defaultFilename);
		}
		ByteArray body = part.getBody();
		// Writes only the part's slice of the backing array, from offset for count bytes.
		response.getOutputStream().write(body.getArray(), 
		 body.getOffset(), body.getCount());
		response.flushBuffer();
	}
 	
	/**
	 * Server-to-client half of the full duplex channel. It keeps one chunked multipart response
	 * open and writes each message from the connection's queue as it arrives. Per connection,
	 * enterResponseLoop gates entry. The loop ends when a poll times out, after the first pass if
	 * the client did not ask for a continuous connection, or on any error, and an error also
	 * disconnects the connection in the cluster.
	 */
	@RequestMapping(value = "/app/out/*/*/*/*", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public void beginResponseLoop(HttpServletRequest request, HttpServletResponse response)
										throws HttpException, InterruptedException, ResourceNotFoundException,
										UnauthorizedOperationException {
		ProcessURL url = getFullDuplexURL(request);
		Connection connection = getConnection(url);
		// When entry is refused within the wait, the request ends with an empty 200.
		if (!connection.enterResponseLoop(10000)) {
			log.warn("connection.enterResponseLoop timed out");
			return;
		}
		try {
			HttpSession session = request.getSession();
			// Grab the session's timeout value, set the timeout to -1, 
			// and revert it once the loop ends.
			int defaultTimeout = session.getMaxInactiveInterval();
			// Read once; X-CalriNor-Continuous: false limits the loop to a single poll.
			boolean canWrite = isConnectionContinuous(request);
			response.setStatus(HttpServletResponse.SC_OK);
			response.addHeader("Keep-Alive", "timeout=30");
			response.addHeader("Transfer-encoding", "chunked");
			response.setContentType("multipart/mixed; boundary=" + ProcessResponse.BOUNDARY);
			// Each message is flushed as soon as it is written, so the 64 KB buffer only gathers
			// the bytes of one message.
			response.setBufferSize(65536);
					// Attempt to retrieve the queue and block waiting for a response.
					MessageQueue queue = null;
					// Any failure finding the queue answers 503 before the loop starts, and the
					// finally block still leaves the loop.
					try {
						queue = cluster.getMessageQueue(url.getDisplay(), url.getSession(), url.getProcessId(),
								url.getConnectionId());
					} catch (Exception e) {
						log.error("Unable to find or create message queue.");
						try {
							response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
							response.flushBuffer();
							return;
						} catch (IOException ex) {
							log.debug("Unable to write error response on backchannel connection fail.", ex);
							return;
						}
					}

					// Loop on the queue for the duration of this connection.
					do {
						try {
							Message message = null;
							// A negative interval means the HTTP session never expires while the
							// back channel blocks here.
							session.setMaxInactiveInterval(-1);
							// Here we wait on the message queue for the allotted timeout
							// for messages to enter the queue.
							try {
								// Blocks up to backChannelTimeout; null means no message arrived
								// in time.
								message = queue.poll(backChannelTimeout.getMilliseconds(), TimeUnit.MILLISECONDS);
							} catch (Exception e) {
								log.error("Unable to attach backchannel to specified process.");
								response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
								response.flushBuffer();
								canWrite = false;
							}

							if (message != null) {
								// Flushing each message delivers it at once instead of waiting for
								// the buffer to fill.
								send(message, response);
								if (queue.count() == 0) {
									cluster.setFlowControl(false, url.getDisplay(), url.getSession(),
											url.getProcessId(), url.getConnectionId());
								}
							}

							// Queue.poll timed out, drop out of this loop.
							else {
								log.info("No messages in queue. Shutting down response loop.");
								canWrite = false;
							}
						// Socket closed? Clean up the cluster and exit this method.
						} catch (Exception e) {
							// Any exception while polling or writing is taken as the client
							// dropping the back channel: the connection is removed from the
							// cluster using the query's appId, errors from that are ignored, and
							// the loop stops.
							log.debug("Backchannel closed by client. Removing session from cluster.");
							try {
								String appId = null;
								ParameterMap params = url.getQuery();
								if (params != null) {
									appId = params.get("appId");
								}
								cluster.disconnect(url.getDisplay(), url.getSession(), url.getProcessId(), url.getConnectionId(), appId,
										getClient(request));
							} catch (Exception ex) {
								// Disconnect failures are ignored.
							}
							canWrite = false;
						}
					} while (canWrite);
			
			// Restores the session's own expiry once the loop ends.
			session.setMaxInactiveInterval(defaultTimeout);
			
		} finally {
			// Releases the response-loop slot, also on the early returns after a failed queue
			// lookup.
			connection.leaveResponseLoop();
		}
	}
		
	/**
	 * True if the X-CalriNor-Continuous header is not defined or true.
	 */
	private boolean isConnectionContinuous(HttpServletRequest request) {
		// Any non-empty value other than "true", ignoring case, turns continuous mode off.
		String header = request.getHeader("X-CalriNor-Continuous");
		if (StringUtils.isNotEmpty(header)) {
			return Boolean.parseBoolean(header);
		}
		return true; // default true
	}
	
	/**
	 * Client-to-server half of the full duplex channel. The body is read as frames, each a decimal
	 * byte count, CRLF, then that many bytes, and each frame goes to cluster.executeAsync. Per
	 * connection, enterRequestLoop gates entry. End of stream stops quietly; read errors, process
	 * failures and missing processes stop with 410; unauthorized gives 403.
	 */
	@RequestMapping(value = "/app/in/*/*/*/*", method = RequestMethod.POST)
	@ResponseStatus(HttpStatus.OK)
	public void beginRequestLoop(HttpServletRequest request, HttpServletResponse response)
										throws HttpException, InterruptedException, ConnectionNotFoundException,
										ProcessNotFoundException {
		ProcessURL url = getFullDuplexURL(request);
		Connection connection = getConnection(url);
		if (!connection.enterRequestLoop(10000)) {
			log.warn("connection.enterRequestLoop timed out");
			return;
		}
		try {
			Client client = getClient(request);
			boolean canRead = isConnectionContinuous(request);
			Exception requestException = null;
			String sizeString = null;
			// Holds one size line; length restarts at 0 for each frame, so the buffer is reused.
			byte[] lineBuffer = new byte[512];
			do {
				try {
					// DataInputStream adds no buffering, so wrapping the same servlet stream anew
					// each pass loses no bytes between frames.
					DataInputStream rdr = new DataInputStream(request.getInputStream());
					int length = 0;
					int b = 0;
					// Reads one byte at a time up to and including CRLF, so no frame bytes are
					// used up with the size line.
					while ((b = rdr.read()) != -1) {
						lineBuffer[length++] = (byte)b;
						if (length >= 2 && lineBuffer[length-2] == '\r' 
								&& lineBuffer[length-1] == '\n') {
							break;
						}
					}
					// End of stream before a full size line means the client closed; no error
					// response is sent.
					if (b == -1 || length < 2) {
						canRead = false; // Client has closed connection
						break;
					}
					// Build the string representing the chunk size, 
					// convert it to an int and then proceed to
					// read the chunk from the client input stream.
					sizeString = new String(lineBuffer, 0, length - 2);
					// After the CRLF is dropped, the bytes "12\r\n" give size 12; an empty line
					// left between frames fails to parse and is skipped by the
					// NumberFormatException catch.
					int contentLength = Integer.valueOf(sizeString);
					if (contentLength < 0) {
						throw new IllegalArgumentException("Invalid chunk size: " + sizeString);
					}
					// The chunk is collected as it arrives, so memory grows only with the data received.
					byte[] chunk = new byte[Math.min(contentLength, 8192)];
					// Reads in pieces of at most 8192 bytes: a size of 20000 needs at least three
					// reads, 8192, 8192 and 3616.
					ByteArrayOutputStream body = new ByteArrayOutputStream(chunk.length);
					int total = 0;
					int read = 0;
					while (total != contentLength) {
						read = rdr.read(chunk, 0, Math.min(chunk.length, contentLength - total));
						// A stream that ends inside a frame raises an IOException, which stops the
						// loop with 410.
						if (read <= 0) {
							throw new EOFException("Unexpected end of stream while reading client request.");
						}
						body.write(chunk, 0, read);
						total += read;
					}
					byte[] buff = body.toByteArray();
					setPid(url.getProcessId());
					// This form takes the finished byte array, unlike execute, which passes the
					// live input stream.
					ProcessRequest input = new ProcessRequest(client,
							request.getContentType(), buff);
					cluster.executeAsync(url.getDisplay(), url.getSession(),
							url.getProcessId(), url.getConnectionId(), input);
				} catch (IOException e) {
					// client closed request stream, break out of our request loop.
					log.debug("Client has closed request stream.");
					canRead = false;
					requestException = e;
				} catch (NumberFormatException e) {
					// This is likely to happen in the format trailing CRLF's 
					// of successive chunks. It's ok if we get here, we just
					// read the next size string and hit it again.
				} catch (UnauthorizedOperationException e) {
					log.error("unauthorized operation in execute for " + client, e);
					requestException = e;
					canRead = false;
					// Leaves the loop by exception, so the 410 write below is skipped and the
					// client gets 403.
					throw new HttpException(HttpStatus.FORBIDDEN, e);
				} catch(ProcessFailedException e) {
					// Resets the process's session in the cluster before the loop ends with 410.
					cluster.reset(url.getDisplay(), url.getSession(), url.getProcessId(), client);
					requestException = e;
					canRead = false;
				} catch (ProcessNotFoundException e) {
					requestException = e;
					canRead = false;
				} catch (ResourceNotFoundException e) {
					log.warn(e + " in executeAsync for " + client);
					requestException = e;
					canRead = false;
				} catch (Exception e) {
					// Other errors stop the loop without setting requestException, so no 410 is
					// sent.
					log.error("Unhandled exception in response loop: " + e);
					canRead = false;
				} finally {
					setPid(null);
				}
			} while (canRead); // End of do-while.
			// Write error to client loop if we've encountered an exception.
			try {
				if (requestException != null) {
					log.debug("Exception in request loop: " + requestException.getMessage());
					response.sendError(HttpServletResponse.SC_GONE);
					response.flushBuffer();
				}
			} catch(Exception e){}
		} finally {
			// Frees the request-loop slot, so a later /app/in POST for this connection can enter.
			connection.leaveRequestLoop(); 
		}
	}
	
	/**
	 * Writes one message and flushes, so it leaves the server now, also inside the chunked
	 * response loop.
	 */
	private void send(Message output, HttpServletResponse response) throws IOException {
		output.write(response.getOutputStream());
		response.flushBuffer();
	}
	
	/**
	 * Looks up the process by display, session and pid, then its connection by id; both loops call
	 * it first, so an unknown URL fails with the not-found exceptions before any loop slot is
	 * taken.
	 */
	private Connection getConnection(ProcessURL processUrl) throws ConnectionNotFoundException, ProcessNotFoundException {
		return cluster.getProcess(processUrl.getDisplay(), 
			processUrl.getSession(), processUrl.getProcessId()).
				getConnection(processUrl.getConnectionId());
	}
}
