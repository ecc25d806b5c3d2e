/*
 * Moves a running process connection from one HTTP session to another. A POST to /suspend suspends
 * the connection, issues a random key and resume URL, and starts a timer for that key. A POST to
 * /resume/{key} with the Base64 password reattaches the connection to the caller's client. Both
 * handlers and the timeout task share the two maps keyed by the key string, and each takes the
 * controller's monitor before touching them. If no resume arrives before the timeout, the task
 * drops the pending entry and disconnects the connection with an admin client.
 */
package calrinor.controller;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.axis.encoding.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.context.request.ServletWebRequest;

import calrinor.cluster.Cluster;
import calrinor.process.ProcessNotFoundException;
import calrinor.process.ProcessURL;
import calrinor.service.Client;
import calrinor.service.Connection;
import calrinor.service.ConnectionNotFoundException;
import calrinor.service.Service;
import calrinor.service.UnauthorizedOperationException;
import calrinor.util.HttpException;

@Controller
public class SessionTransferController extends CalrinorController {
    /**
     * Logger for this class.
     */
    private static Logger log = LoggerFactory.getLogger(SessionTransferController.class);

    /**
     * Resolves a Service from the display, session and process id parsed out of a ProcessURL; both
     * handlers and the timeout task use it.
     */
    private Cluster cluster;
    /**
     * Held in milliseconds; it is the upper limit for any timeout a client asks for.
     */
    private long sessionTransferTimeout;
    /**
     * Pending transfers keyed by the UUID string; an entry lives from a successful suspend until a
     * resume with the right password or until the timeout fires.
     */
    private Map<String, SessionTransferInfo> sessionTransferInfo = new HashMap<String, SessionTransferInfo>();
    /**
     * One Timer per pending key, whose thread runs that key's single timeout task.
     */
    private Map<String, Timer> sessionTransferTimeoutTimers = new HashMap<String, Timer>();

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public void setSessionTransferTimeout(long timeoutSecs) {
        // The setting is given in seconds, so a value of 300 is stored as 300000 ms.
        this.sessionTransferTimeout = timeoutSecs * 1000;
    }

    /**
     * @return the SessionTransferInfo, or null if the session is already suspended or has no Client
     * @throws IOException
     */
    @Secured("ROLE_CALRINOR_USER")
    @RequestMapping(value = "/suspend", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public synchronized SessionTransferInfo suspendSession(ServletWebRequest request, HttpServletResponse response,
            @RequestBody SessionTransferInfo transferInfo) throws HttpException, URISyntaxException, IOException,
            ProcessNotFoundException, ConnectionNotFoundException, UnauthorizedOperationException {
        log.debug("Suspending session " + transferInfo.getSessionUrl());

        String sessionUrl = transferInfo.getSessionUrl();
        // Matches on the session URL, so a URL that already has a pending transfer is rejected
        // with a 500 and no new key is issued.
        if (isSessionSuspended(sessionUrl)) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Session has already been suspended: " + sessionUrl);
            return null;
        }

        // Generate a random sessionKey
        UUID sessionKey = UUID.randomUUID();

        String resumeUrl = generateResumeUrl(request, sessionKey.toString());
        log.debug("Created resume URL: " + resumeUrl);
        ProcessURL processUrl = new ProcessURL(sessionUrl);

        transferInfo.setResumeUrl(resumeUrl);

        HttpServletRequest nativeRequest = (HttpServletRequest) request.getNativeRequest();
        HttpSession session = nativeRequest.getSession();
        Client client = (Client) session.getAttribute(Client.class.getName());
        // Without a Client in the HTTP session, this returns before anything is suspended,
        // scheduled or recorded.
        if (client == null) {
            // User is not logged in
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Session Client not found: " + sessionUrl);
            return null;
        }

        Service process = cluster.getProcess(processUrl.getDisplay(), processUrl.getSession(),
                processUrl.getProcessId());
        Connection connection = process.getConnection(processUrl.getConnectionId());

        // Suspends before the timer and map entry are created; if this throws, nothing is recorded
        // and the same URL can be suspended again.
        process.suspend(connection, client);

        Timer timer = new Timer();
        sessionTransferTimeoutTimers.put(sessionKey.toString(), timer);

        // Set session transfer timeout
        long transferInfoTimeout = transferInfo.getTimeout();
        // With a configured 300000 ms, a requested 60000 gives 60000 and a requested 900000 gives
        // 300000; a value of 0 or less falls back to 300000.
        long timeout = transferInfoTimeout > 0 ? Math.min(transferInfoTimeout, sessionTransferTimeout)
                : sessionTransferTimeout;
        // The admin client is captured now because the task runs later on the timer thread, where
        // there is no request to take it from.
        timer.schedule(new SessionTransferTimeoutTask(sessionKey, processUrl, getAdminClient(nativeRequest)), timeout);

        // Stored last, so isSessionSuspended only sees suspensions that got through every step
        // above.
        sessionTransferInfo.put(sessionKey.toString(), transferInfo);
        return transferInfo;
    }

    @RequestMapping(value = "/resume/{sessionKey}", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public synchronized SessionTransferInfo resumeSession(ServletWebRequest request, HttpServletResponse response,
            @PathVariable("sessionKey") String sessionKey, @RequestBody String encodedPassword) throws HttpException,
            URISyntaxException, IOException, ProcessNotFoundException, ConnectionNotFoundException,
            UnauthorizedOperationException {
        log.debug("Resuming session " + request.getSessionId());
        // An unknown key, or one already used or expired, has no entry and gets a 404.
        SessionTransferInfo transferInfo = sessionTransferInfo.get(sessionKey);
        if (transferInfo == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No session transfer information for session: "
                    + sessionKey);
            return null;
        }

        // Verify the password
        String password = new String(Base64.decode(encodedPassword));
        if (password == null || !password.equals(transferInfo.getPassword())) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, "Incorrect resume password for session: " + sessionKey);
            return null;
        }
        // Removed only after the password matches, so a wrong password leaves the transfer pending
        // for a retry, while a right one makes the key single-use and tells the timeout task not
        // to disconnect.
        sessionTransferInfo.remove(sessionKey);

        HttpServletRequest nativeRequest = (HttpServletRequest) request.getNativeRequest();
        HttpSession session = nativeRequest.getSession(true);
        Client client = (Client) session.getAttribute(Client.class.getName());
        ProcessURL processUrl = new ProcessURL(transferInfo.getSessionUrl());
        // A caller with no Client gets a new USER client bound to this HTTP session, plus an
        // authentication built from the process id.
        if (client == null) {
            // User is not logged in

            // Create a new user session
            client = new Client(session.getId(), request.getRemoteUser(), nativeRequest.getRemoteHost(),
                    nativeRequest.getRemoteAddr(), Client.Role.USER);
            session.setAttribute(Client.class.getName(), client);

            // Create SessionTransferAuthentication to authorize the session
            String pid = processUrl.getProcessId();
            List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
            // An authority named after the process id, granted alongside the user role.
            authorities.add(new SimpleGrantedAuthority(pid));
            authorities.add(new SimpleGrantedAuthority("ROLE_CALRINOR_USER"));
            SecurityContextHolder.getContext().setAuthentication(
                    new SessionTransferAuthentication(request.getUserPrincipal(), pid, authorities));
        }

        Service process = cluster.getProcess(processUrl.getDisplay(), processUrl.getSession(),
                processUrl.getProcessId());
        Connection connection = process.getConnection(processUrl.getConnectionId());
        process.resume(connection, client);

        // Cancelling the timer drops the pending timeout task and ends the timer's thread.
        sessionTransferTimeoutTimers.remove(sessionKey).cancel();
        return transferInfo;
    }

    /**
     * Linear scan over all pending transfers, comparing session URLs with equals.
     */
    private boolean isSessionSuspended(String sessionUrl) {
        for (SessionTransferInfo transferInfo : sessionTransferInfo.values()) {
            if (transferInfo.getSessionUrl().equals(sessionUrl)) {
                return true;
            }
        }
        return false;
    }

    private String generateResumeUrl(ServletWebRequest request, String sessionKey) throws URISyntaxException {
        URI requestUri = new URI(request.getRequest().getRequestURL().toString());

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(requestUri.getScheme());
        strBuilder.append("://");
        strBuilder.append(requestUri.getHost());
        int port = requestUri.getPort();
        // getPort returns -1 when the URL has no explicit port, and then the port is left out.
        if (port >= 0) {
            strBuilder.append(":");
            strBuilder.append(port);
        }
        strBuilder.append("/calrinor/resume/");
        strBuilder.append(sessionKey);

        return strBuilder.toString();
    }

    /**
     * Task that cancels a session transfer after a timeout. In other words,
     * if the user does not resume the session before the timeout interval,
     * the session is disconnected.
     */
    private class SessionTransferTimeoutTask extends TimerTask {
        private final UUID sessionKey;
        private final ProcessURL processUrl;
        private final Client adminClient;

        SessionTransferTimeoutTask(UUID sessionKey, ProcessURL processUrl, Client adminClient) {
            this.sessionKey = sessionKey;
            this.processUrl = processUrl;
            this.adminClient = adminClient;
        }

        @Override
        public void run() {
            try {
                log.debug("Session transfer timeout for session " + sessionKey);
                boolean removed = false;
                // Takes the same monitor as the synchronized handlers, so the removal cannot
                // interleave with a resume.
                synchronized (SessionTransferController.this) {
                    // If resume took the entry first, removed stays false and the connection is
                    // not disconnected.
                    removed = sessionTransferInfo.remove(sessionKey.toString()) != null;
                    Timer timer = sessionTransferTimeoutTimers.remove(sessionKey.toString());
                    if (timer != null) {
                        // The task runs only once, so cancelling its own timer lets the timer
                        // thread end.
                        timer.cancel();
                    }
                }
                if (removed) {
                    Service process = cluster.getProcess(processUrl.getDisplay(), processUrl.getSession(),
                            processUrl.getProcessId());
                    Connection connection = process.getConnection(processUrl.getConnectionId());
                    // The disconnect runs outside the lock, using the admin client captured at
                    // suspend time.
                    process.disconnect(connection, adminClient);
                }
            } catch (ProcessNotFoundException e) {
                // Ignore
            } catch (ConnectionNotFoundException e) {
                // Ignore
            } catch (Exception e) {
                log.warn("Unexpected exception canceling session transfer", e);
            }
        }
    }
}
