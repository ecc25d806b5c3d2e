/*
 * Runs one licensed server with an extra plain user for the whole class and drives sessions of the
 * echo application over HTTP and a WebSocket. The static helpers chain: open acquires a process,
 * connect follows its redirect to a connection path and loads the client page, and poll, at and
 * process work on that path; assertStops waits for the process behind a connection to exit. Tests
 * cover the half-duplex exchange with object storage, the request and response loops, the
 * WebSocket channel with its idle timeout, logout ending connections, and Connection used
 * directly.
 */
package calrinor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

import calrinor.Browser;
import calrinor.TestServer;
import calrinor.cluster.Cluster;
import calrinor.service.Client;
import calrinor.service.Connection;
import calrinor.util.Timeout;

/**
 * Application sessions with the stand-in application launched: acquire, connect, launch and every
 * client channel.
 */
public class SessionTest {
	/**
	 * Shared by every test; each test opens its own connections on it.
	 */
	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
		// Appended, so the existing admin entry still logs in.
		Files.write(server.file("webapps/WEB-INF/user-service.properties"),
				"user=5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8,ROLE_CALRINOR_USER\n".getBytes(),
				StandardOpenOption.APPEND); // password "password"
		// The static license is assigned before the server starts.
		TestServer.license = TestServer.license("d=1|spd=4|cps=4");
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String path(String location) {
		return location.replaceFirst("^https?://[^/]+", "");
	}

	static Browser user(String name, String password) throws Exception {
		Browser browser = server.browser();
		assertTrue(browser.login(name, password));
		// Every browser from this helper sends X-CalriNor-Continuous set to false.
		browser.headers.put("X-CalriNor-Continuous", "false");
		return browser;
	}

	/** acquire, connect and launch: the connection's path */
	static String open(Browser user) throws Exception {
		Browser.Response acquired = user.get("/calrinor/app?name=echo&client=html5");
		// The acquire must redirect; on failure the body is shown as the message.
		assertEquals(acquired.body, 302, acquired.status);
		return connect(user, acquired.location);
	}

	static String connect(Browser user, String process) throws Exception {
		Browser.Response connected = user.get(path(process));
		assertEquals(302, connected.status);
		String connection = path(connected.location);
		Browser.Response launched = user.get(connection);
		assertEquals(launched.body, 200, launched.status);
		// The html5 client page is the sign that the launch went through.
		assertTrue(launched.body, launched.body.contains("html5 client"));
		return connection;
	}

	/** the client's messages until one holds text */
	static String poll(Browser user, String connection, String text) throws Exception {
		// Posts empty bodies until the gathered answers hold the text or 50 tries pass; the first
		// post goes out at once and the rest 100 ms apart, about five seconds in all.
		String all = "";
		for (int i = 0; i < 50 && !all.contains(text); i++) {
			Thread.sleep(i == 0 ? 0 : 100);
			all += user.post(connection, "text/xml", "").body;
		}
		return all;
	}

	/** the connection's path with a suffix, before its query */
	static String at(String connection, String suffix) {
		// Matches the first question mark or, failing that, the end, and puts it back after the
		// suffix: /c/1?x=y with /storage/o gives /c/1/storage/o?x=y, and /c/1 gives
		// /c/1/storage/o. The suffix must not contain $ or backslashes, which replaceFirst would
		// treat specially.
		return connection.replaceFirst("(\\?|$)", suffix + "$1");
	}

	static ProcessHandle process(String connection) {
		// A leading slash makes index 0 empty, so index 5 is the fifth path segment, read as a
		// process id; get throws if no such process is running.
		return ProcessHandle.of(Long.parseLong(connection.split("/")[5])).get();
	}

	static void assertStops(ProcessHandle process) throws Exception {
		// Waits at most 20 seconds; a timeout throws and fails the test.
		process.onExit().get(20, TimeUnit.SECONDS);
		assertFalse(process.isAlive());
	}

	@Test
	public void halfDuplexSessionUntilDisconnect() throws Exception {
		Browser user = user("admin", "calrinor-admin");
		Browser.Response acquired = user.get("/calrinor/app?name=echo&client=html5");
		// acquiring again before connecting gives the same, unused process
		Browser.Response rest = user.post("/calrinor/app?name=echo&client=html5", "text/xml", "");
		assertEquals(200, rest.status);
		// The repeated acquire answers 200 with the same Location header instead of redirecting.
		assertEquals(acquired.location, rest.header("Location"));
		assertTrue(rest.body, rest.body.contains("<TargetPayload>"));
		String connection = connect(user, acquired.location);
		ProcessHandle process = process(connection);
		assertTrue(process.isAlive());

		// One post carries both a command and an object to store.
		user.post(connection, "text/xml", "<command>hello</command><StoreObject id=\"obj1\">stored text</StoreObject>");
		assertTrue(poll(user, connection, "hello").contains("<command>hello</command>"));

		assertEquals("stored text", user.get(at(connection, "/storage/obj1")).body);
		// The in-channel path reaches the same storage; remove=true deletes the object once it is
		// read.
		String async = connection.replace("/calrinor/app/", "/calrinor/app/in/");
		assertEquals("stored text", user.get(at(async, "/storage/obj1") + "&remove=true").body);
		assertEquals(404, user.get(at(connection, "/storage/obj1")).status);
		// the answers are not kept
		assertTrue(((SessionController) server.servletContext().getAttribute(SessionController.class.getName())).pendingRetrieveResponses.isEmpty());

		// someone else's connection
		Browser other = user("user", "password");
		assertEquals(403, other.post(connection, "text/xml", "<command>x</command>").status);

		// the last disconnect stops the application
		assertEquals(200, user.send("DELETE", connection, null, null).status);
		assertStops(process);
		// Once the application has stopped, the connection answers 503.
		assertEquals(503, user.post(connection, "text/xml", "").status);
	}

	@Test
	public void requestAndResponseLoops() throws Exception {
		Browser user = user("admin", "calrinor-admin");
		String connection = open(user);
		String in = connection.replace("/calrinor/app/", "/calrinor/app/in/");
		String out = connection.replace("/calrinor/app/", "/calrinor/app/out/");
		String command = "<command>loop</command>";
		// The in channel takes a length-prefixed frame: the character count, CRLF, the message,
		// CRLF; here the command is 23 characters.
		assertEquals(200, user.post(in, "text/xml", command.length() + "\r\n" + command + "\r\n").status);
		String received = "";
		// Up to five reads from the out channel, stopping once the command comes back.
		for (int i = 0; i < 5 && !received.contains(command); i++) {
			received += user.post(out, "text/xml", "").body;
		}
		assertTrue(received, received.contains(command));
		ProcessHandle process = process(connection);
		// Deleting through the in channel alone ends the application.
		assertEquals(200, user.send("DELETE", in, null, null).status);
		assertStops(process);
	}

	@Test
	public void webSocketChannel() throws Exception {
		Browser user = user("admin", "calrinor-admin");
		String connection = open(user);
		// The same connection path under /calrinor/ws/app/, with the http scheme swapped for ws.
		String ws = server.url(connection.replace("/calrinor/app/", "/calrinor/ws/app/")).replace("http:", "ws:");
		final CompletableFuture<String> echo = new CompletableFuture<String>();
		final CompletableFuture<Integer> closed = new CompletableFuture<Integer>();
		final StringBuilder received = new StringBuilder();
		// Taken from the cluster servlet's own Spring context, so the change affects the running
		// server; the finally block sets it back to 30000 ms.
		Timeout timeout = ((WebApplicationContext) server.servletContext().getAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "cluster"))
				.getBean(Cluster.class).getResponseTimeout();
		timeout.setMilliseconds(2000); // the socket's idle time
		try {
			WebSocket socket = HttpClient.newHttpClient().newWebSocketBuilder()
					.header("Cookie", user.cookie())
					.buildAsync(URI.create(ws), new WebSocket.Listener() {
						// Data gathers across calls until the second command arrives, since the
						// echoes may come split or joined.
						public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
							received.append(StandardCharsets.UTF_8.decode(data));
							if (received.toString().contains("<command>again</command>")) {
								echo.complete(received.toString());
							}
							// Asks for the next message; without it the listener receives nothing
							// further.
							webSocket.request(1);
							return null;
						}

						public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
							closed.complete(statusCode);
							return new CompletableFuture<Void>(); // keeps this side open
						}

						public void onError(WebSocket webSocket, Throwable error) {
							// Fails the close future so the wait below reports the error instead
							// of timing out.
							closed.completeExceptionally(error);
						}
					}).get(10, TimeUnit.SECONDS);
			// join waits for the first send to finish, since starting another send before it
			// completes throws IllegalStateException.
			socket.sendBinary(ByteBuffer.wrap("<command>socket</command>".getBytes(StandardCharsets.UTF_8)), true).join();
			socket.sendBinary(ByteBuffer.wrap("<command>again</command>".getBytes(StandardCharsets.UTF_8)), true);
			assertTrue(echo.get(20, TimeUnit.SECONDS).contains("<command>socket</command>"));
			// an idle socket is closed with a WebSocket close code (going away)
			assertEquals(1001, (int) closed.get(20, TimeUnit.SECONDS));
			// a message sent after that still reaches the application
			socket.sendBinary(ByteBuffer.wrap("<StoreObject id=\"late\">late text</StoreObject>".getBytes(StandardCharsets.UTF_8)), true);
			Browser.Response late = null;
			// Checks storage every 200 ms, up to 20 times, until the late object is found.
			for (int i = 0; i < 20 && (late == null || late.status != 200); i++) {
				Thread.sleep(200);
				late = user.get(at(connection, "/storage/late"));
			}
			assertEquals("late text", late.body);
			// abort drops the socket without a close handshake.
			socket.abort();
		} finally {
			// Restored even when an assertion fails, because later tests share the server.
			timeout.setMilliseconds(30000);
		}
	}

	@Test
	public void sessionEndDisconnectsTheUsersConnections() throws Exception {
		Browser user = user("admin", "calrinor-admin");
		ProcessHandle process = process(open(user));
		// Logging out ends the HTTP session, which must stop the connection's process.
		user.get("/j_spring_security_logout");
		assertStops(process);
	}

	@Test
	public void clientPagesAndUnknownApplication() throws Exception {
		Browser user = user("admin", "calrinor-admin");
		assertTrue(user.get("/calrinor/view?name=echo&client=html5").body.contains("html5 client"));
		assertEquals(404, user.get("/calrinor/app?name=nothing").status);
	}

	@Test
	public void connectionWaitsForItsLoopAsLongAsAskedAndKnowsItsOwner() throws Exception {
		// A Connection built directly, without the server.
		Connection connection = new Connection("1", new Client("s", "u", "h", "a", Client.Role.USER));
		// The first entry into the response loop succeeds; the second must fail after its 100 ms
		// wait instead of blocking.
		assertTrue(connection.enterResponseLoop(100));
		long start = System.currentTimeMillis();
		assertFalse(connection.enterResponseLoop(100));
		// The loose five-second bound only shows the wait is limited by its argument.
		assertTrue(System.currentTimeMillis() - start < 5000);
		// the same session's client made again
		assertTrue(connection.isOwner(new Client("s", "u", "h", "a", Client.Role.USER)));
	}
}
