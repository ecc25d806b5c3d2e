/*
 * Starts one shared server for every test, with a cluster configuration naming two displays and a
 * licence allowing one display and two sessions. Through HTTP it checks the status XML and JSON
 * and the access of the admin, monitor and user roles. It also checks the limits that refuse new
 * sessions, changes to the clustered and active flags, ending connections and sessions, and the
 * two socket policy servers. Tests end the processes they start and restore the flags they change,
 * so the shared node stays usable by later tests.
 */
package calrinor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calrinor.Browser;
import calrinor.TestServer;

/**
 * One node behind a licence of one display with two sessions: its status, flags, sessions and
 * socket policy servers.
 */
public class ClusterTest {
	/**
	 * Shared by all tests and started once, so any state one test leaves behind reaches the next.
	 */
	private static TestServer server;
	/**
	 * Free ports put in place of the configured policy ports, so the policy servers don't clash
	 * with other servers on the machine.
	 */
	private static int flexPort, silverlightPort;

	/**
	 * Opens a server socket on port 0 to learn a port the system reports as free, then closes it
	 * and returns that number.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
		flexPort = freePort();
		silverlightPort = freePort();
		// Configuration must be edited before start, since the server reads it at startup. The
		// second display tests that the licence, not the configuration, sets the limit.
		server.replace("conf/cluster-plugin.xml", "value=\"4@:0.0\"", "value=\"4@:0.0 4@:1.0\"",
				"value=\"8843\"", "value=\"" + flexPort + "\"", "value=\"8943\"", "value=\"" + silverlightPort + "\"");
		// Adds a flex client for echo, which the view page in socketPolicyServers needs.
		server.replace("conf/echo-plugin.xml", "<entry key=\"html5\" value=\"echo.jsp\"/>",
				"<entry key=\"html5\" value=\"echo.jsp\"/><entry key=\"flex\" value=\"echo\"/>");
		// Appends a user and a monitor account to the accounts file, each with its role.
		Files.write(server.file("webapps/WEB-INF/user-service.properties"), // password "password"
				("user=5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8,ROLE_CALRINOR_USER\n"
				+ "monitor=5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8,ROLE_CALRINOR_SERVER_MONITOR\n").getBytes(),
				StandardOpenOption.APPEND);
		// Set before start, because LicenseListener copies this field onto the servlet context
		// while the context starts.
		TestServer.license = TestServer.license("d=1|spd=2|cps=4");
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Fails the test at once if the login is refused, so later assertions never run without a
	 * session.
	 */
	static Browser login(TestServer server, String user, String password) throws Exception {
		Browser browser = server.browser();
		assertTrue(browser.login(user, password));
		return browser;
	}

	/** acquires and connects: the connection's path /calrinor/app/D/S/P/C?.. */
	static String connect(Browser user) throws Exception {
		// Acquiring answers with a redirect to the session, and following it redirects again to
		// the connection, whose path is returned without its query.
		Browser.Response acquired = user.get("/calrinor/app?name=echo&client=html5");
		assertEquals(acquired.body, 302, acquired.status);
		Browser.Response connected = user.get(SessionTest.path(acquired.location));
		assertEquals(302, connected.status);
		return SessionTest.path(connected.location).replaceFirst("\\?.*", "");
	}

	static ProcessHandle process(String connection) {
		// For "/calrinor/app/:0.0/1/4321/1", split gives "", "calrinor", "app", ":0.0", "1",
		// "4321", "1", so index 5 is the process id and index 4 the session. get throws if no such
		// process is running.
		return ProcessHandle.of(Long.parseLong(connection.split("/")[5])).get();
	}

	static void assertStops(ProcessHandle process) throws Exception {
		// Fails with a TimeoutException if the process is still alive after 20 seconds.
		process.onExit().get(20, TimeUnit.SECONDS);
	}

	@Test
	public void statusOfTheNodeForAdminAndMonitorOnly() throws Exception {
		Browser admin = login(server, "admin", "calrinor-admin");
		String connection = connect(admin);
		ProcessHandle process = process(connection);
		String pid = connection.split("/")[5];
		// The Accept header stays on this browser, so each later request from it asks for XML
		// until it is replaced.
		admin.headers.put("Accept", "application/xml");
		String xml = admin.get("/calrinor/cluster/status").body;
		assertTrue(xml, xml.contains("<hostname>localhost</hostname>"));
		assertTrue(xml, xml.contains("<pid>" + pid + "</pid><name>echo</name><owner><sessionId>"));
		assertTrue(xml, xml.contains("<Connections><Connection><id>1</id>"));
		admin.headers.put("Accept", "application/json");
		String json = admin.get("/calrinor/cluster/status").body;
		assertTrue(json, json.startsWith("{\"StatusEntry\":[{") && json.contains("\"hostname\":\"localhost\""));
		assertTrue(json, json.contains("\"pid\":\"" + pid + "\",\"name\":\"echo\",\"owner\":{"));
		// Monitor reads the status, but the plain user is refused with 403.
		assertEquals(200, login(server, "monitor", "password").get("/calrinor/cluster/status").status);
		assertEquals(403, login(server, "user", "password").get("/calrinor/cluster/status").status);
		// A path ending in the session id ends the whole session and so stops its process.
		admin.send("DELETE", "/calrinor/cluster/localhost/:0.0/" + connection.split("/")[4], null, null);
		assertStops(process);
	}

	@Test
	public void limitsFromLicenceAndConfigurationAndAFullNodeRefuses() throws Exception {
		Browser admin = login(server, "admin", "calrinor-admin");
		String xml = admin.get("/calrinor/cluster/status").body;
		// configured 4@:0.0 4@:1.0, licensed d=1 and spd=2: one display with two sessions
		assertTrue(xml, xml.contains("<Displays><Display><name>:0.0</name>") && !xml.contains(":1.0"));
		// Counts occurrences: "a<Process>b<Process>" splits into three pieces with limit -1,
		// giving 2. The -1 keeps a trailing empty piece, so a tag at the very end still counts.
		assertEquals(xml, 2, xml.split("<Process>", -1).length - 1);
		ProcessHandle first = process(connect(admin));
		ProcessHandle second = process(connect(login(server, "admin", "calrinor-admin")));
		// Both licensed sessions are in use, so a third acquire is refused with 503.
		assertEquals(503, login(server, "admin", "calrinor-admin").get("/calrinor/app?name=echo&client=html5").status);
		// Sessions 1 and 2 are ended by id, which ends the two processes started above.
		admin.send("DELETE", "/calrinor/cluster/localhost/:0.0/1", null, null);
		admin.send("DELETE", "/calrinor/cluster/localhost/:0.0/2", null, null);
		assertStops(first);
		assertStops(second);
	}

	@Test
	public void pagesShowTheNode() throws Exception {
		Browser admin = login(server, "admin", "calrinor-admin");
		// Every server page must name the node and show its one display.
		for (String page : new String[] { "status", "cluster", "grid" }) {
			String body = admin.get("/calrinor/server/" + page).body;
			assertTrue(body, body.contains("<h2 class=\"node\">localhost</h2>") && body.contains("Display :0.0"));
		}
	}

	@Test
	public void putSetsThisNodesFlags() throws Exception {
		Browser admin = login(server, "admin", "calrinor-admin");
		assertEquals(200, admin.send("PUT", "/calrinor/cluster/localhost/clustered", "text/plain", "true".getBytes()).status);
		assertEquals(200, admin.send("PUT", "/calrinor/cluster/localhost/active", "text/plain", "false".getBytes()).status);
		String xml = admin.get("/calrinor/cluster/status").body;
		assertTrue(xml, xml.contains("<clustered>true</clustered><active>false</active><hostname>localhost</hostname>"));
		// An inactive node refuses to start an application with 503, as no other node is listed to
		// send the user on to.
		assertEquals(503, admin.get("/calrinor/app?name=echo&client=html5").status);
		// Flags are set back so the other tests, which share this server, can still acquire
		// sessions.
		admin.send("PUT", "/calrinor/cluster/localhost/clustered", "text/plain", "false".getBytes());
		admin.send("PUT", "/calrinor/cluster/localhost/active", "text/plain", "true".getBytes());
		xml = admin.get("/calrinor/cluster/status").body;
		assertTrue(xml, xml.contains("<clustered>false</clustered><active>true</active>"));
		// a monitor only reads; a node that the cluster doesn't list is not found
		assertEquals(403, login(server, "monitor", "password").send("PUT", "/calrinor/cluster/localhost/active", "text/plain", "false".getBytes()).status);
		// Writing a flag of a node that the cluster doesn't list answers 404 and leaves this
		// node's flags unchanged.
		assertEquals(404, admin.send("PUT", "/calrinor/cluster/127.0.0.9/active", "text/plain", "false".getBytes()).status);
		assertTrue(admin.get("/calrinor/cluster/status").body.contains("<clustered>false</clustered><active>true</active>"));
	}

	@Test
	public void deleteEndsAConnectionOrASession() throws Exception {
		Browser admin = login(server, "admin", "calrinor-admin");
		Browser user = login(server, "user", "password");
		String connection = connect(user);
		ProcessHandle process = process(connection);
		// Turns the app path into its cluster path, e.g. "/calrinor/app/:0.0/1/4321/1" becomes
		// "/calrinor/cluster/localhost/:0.0/1/4321/1".
		assertEquals(403, login(server, "monitor", "password").send("DELETE", connection.replace("/app/", "/cluster/localhost/"), null, null).status);
		assertTrue(process.isAlive());
		assertEquals(200, admin.send("DELETE", connection.replace("/app/", "/cluster/localhost/"), null, null).status);
		assertStops(process);
		connection = connect(user);
		process = process(connection);
		// Cuts the last two segments: "/calrinor/app/:0.0/1/4321/1" becomes
		// "/calrinor/app/:0.0/1", the session.
		String session = connection.substring(0, connection.lastIndexOf('/', connection.lastIndexOf('/') - 1));
		assertEquals(403, login(server, "monitor", "password").send("DELETE", session.replace("/app/", "/cluster/localhost/"), null, null).status);
		assertEquals(200, admin.send("DELETE", session.replace("/app/", "/cluster/localhost/"), null, null).status);
		assertStops(process);
		// A display the node lacks answers 404.
		assertEquals(404, admin.send("DELETE", "/calrinor/cluster/localhost/:9.0/1", null, null).status);
	}

	static String policy(int port) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			OutputStream out = socket.getOutputStream();
			// The request ends in a zero byte. readAllBytes then waits until the server closes the
			// socket, so the whole reply is returned.
			out.write("<policy-file-request/>\0".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = socket.getInputStream();
			return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
		}
	}

	@Test
	public void socketPolicyServers() throws Exception {
		// The Flex reply is compared exactly, including its closing zero byte.
		assertEquals("<?xml version=\"1.0\"?><cross-domain-policy><allow-access-from domain=\"*\" to-ports=\"*\" />"
				+ "</cross-domain-policy>\0", policy(flexPort));
		String silverlight = policy(silverlightPort);
		assertTrue(silverlight, silverlight.contains("<domain uri=\"*\" />") && silverlight.contains("<socket-resource port=\"*\" protocol=\"tcp\" />"));
		String page = login(server, "admin", "calrinor-admin").get("/calrinor/view?name=echo&client=flex").body;
		// The page shows the policy port that was configured before start.
		assertTrue(page, page.contains("Socket policy port: " + flexPort + ", timeout: 2000 ms"));
	}
}
