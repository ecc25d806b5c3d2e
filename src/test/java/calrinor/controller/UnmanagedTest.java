/*
 * Starts a server with patched settings and an external EchoApplication process that connects to
 * the application connection port on its own, then checks how such unmanaged applications are
 * listed, acquired, joined, removed and dropped. start edits three configuration files and appends
 * a second user before the server starts, then launches the Java process once for all tests. Tests
 * wait on the admin status page through status and echo instead of fixed delays. Several tests
 * open raw sockets that send only handshake headers, so they act as applications that stay silent
 * or ignore a shutdown.
 */
package calrinor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static calrinor.controller.SessionTest.connect;
import static calrinor.controller.SessionTest.path;
import static calrinor.controller.SessionTest.poll;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.core.FileAppender;

import calrinor.Browser;
import calrinor.TestServer;
import calrinor.service.ApplicationConnectionServer;

/**
 * Unmanaged applications: the stand-in application connects by itself, is listed, acquired and
 * removed; applications that miss their keep-alive or ignore a shutdown are dropped.
 */
public class UnmanagedTest {
	private static TestServer server;
	private static Process app;

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
		// All edits must come before server.start; the shutdownTimeout of 1 is the one
		// cutOffWhenIgnoringShutdown waits out.
		server.replace("webapps/WEB-INF/calrinor-context.xml", "value=\"30000\"", "value=\"3000\"");
		server.replace("conf/cluster-plugin.xml", "\"shutdownTimeout\" value=\"10\"", "\"shutdownTimeout\" value=\"1\"");
		// Inserts allowMultipleConnections=true before useFullDuplex in the echo plugin, which
		// acquiredJoinedAndLogged needs so that a second user can join the acquired application.
		server.replace("conf/echo-plugin.xml", "<property name=\"useFullDuplex\"",
				"<property name=\"allowMultipleConnections\" value=\"true\"/><property name=\"useFullDuplex\"");
		// Appends the account that user("user", "password") logs in with, holding
		// ROLE_CALRINOR_USER.
		Files.write(server.file("webapps/WEB-INF/user-service.properties"),
				"user=5e884898da28047151d0e56f8dc6292773603d0d6aabbdd62a11ef721d1542d8,ROLE_CALRINOR_USER\n".getBytes(),
				StandardOpenOption.APPEND); // password "password"
		TestServer.license = TestServer.license("d=1|spd=4|cps=4");
		server.start();
		// The application runs from target/classes and gets the loopback address, the application
		// connection port, the name echo and 500 as arguments; it shares this JVM's console and is
		// destroyed in stop.
		app = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "echoapp.EchoApplication",
				"127.0.0.1", String.valueOf(ApplicationConnectionServer.getPort()), "echo", "500").inheritIO().start();
	}

	@AfterClass
	public static void stop() throws Exception {
		app.destroy();
		server.stop();
	}

	static Browser user(String name, String password) throws Exception {
		Browser browser = server.browser();
		assertTrue(browser.login(name, password));
		browser.headers.put("X-CalriNor-Continuous", "false");
		return browser;
	}

	/** the status page once it holds (or no longer holds) the text, waiting up to 10 s */
	static String status(Browser admin, String text, boolean held) throws Exception {
		String body;
		// Fetches the status page before each check, at most 101 fetches with 100 ms sleeps
		// between them; the final assertion names the text if it never reached the wanted state.
		for (int i = 0; (body = admin.get("/calrinor/server/status").body).contains(text) != held && i < 100; i++) {
			Thread.sleep(100);
		}
		assertEquals(text, held, body.contains(text));
		return body;
	}

	/** the appId of the listed stand-in, with an html5 client */
	static String echo(Browser admin) throws Exception {
		// Takes the second cell of an echo row whose fourth cell is true; the wait is only for
		// some true cell on the page, so the find can still fail if that cell belongs to another
		// row.
		Matcher row = Pattern.compile("<td>echo</td><td>([^<]+)</td><td>[^<]+</td><td>true</td>").matcher(status(admin, "<td>true</td>", true));
		assertTrue(row.find());
		return row.group(1);
	}

	/** a hand-made application that only sends its handshake */
	static Socket handshake(String appId) throws Exception {
		Socket socket = new Socket("127.0.0.1", ApplicationConnectionServer.getPort());
		// Sends one CRLF header block ending in a blank line, with the given app id, the name mute
		// and process ID 1, and nothing after it.
		socket.getOutputStream().write(("Process-AppId: " + appId + "\r\nProcess-Name: mute\r\nProcess-ID: 1\r\n\r\n").getBytes());
		// A 10 s read timeout makes a blocking read in a test fail with an exception instead of
		// hanging.
		socket.setSoTimeout(10000);
		return socket;
	}

	@Test
	public void listedOnStatusLaunchAndLinksPages() throws Exception {
		Browser admin = user("admin", "calrinor-admin");
		echo(admin);
		// The link is matched as it appears in HTML, with '&' escaped as &amp;.
		String link = "/calrinor/app?name=echo&amp;client=html5&amp;unmanaged=true";
		assertTrue(admin.get("/calrinor/server/launch").body.contains(link));
		assertTrue(admin.get("/calrinor/server/links").body.contains(link));
	}

	@Test
	public void acquiredJoinedAndLogged() throws Exception {
		Browser admin = user("admin", "calrinor-admin");
		String appId = echo(admin);
		Browser.Response acquired = admin.get("/calrinor/app?name=echo&client=html5&unmanaged=true");
		// Acquiring redirects to a process URL ending in the listed appId, after which that appId
		// is no longer shown on the status page.
		assertTrue(acquired.location, acquired.location.endsWith("appId=" + appId));
		status(admin, appId, false);
		String connection = connect(admin, acquired.location);
		// A log message is sent along with the command; logged then waits for the server to write
		// it to its log file.
		admin.post(connection, "text/xml", "<command>hi</command>" + logMessage("hello log"));
		assertTrue(poll(admin, connection, "hi").contains("<command>hi</command>"));
		assertEquals(1, logged("hello log"));

		// another user asking for this appId joins it; none other is free
		Browser other = user("user", "password");
		Browser.Response joined = other.get("/calrinor/app?name=echo&client=html5&appId=" + appId);
		// Compares paths without their queries, showing that both users reach the same process.
		assertEquals(path(acquired.location).split("\\?")[0], path(joined.location).split("\\?")[0]);
		String second = connect(other, joined.location);
		other.post(second, "text/xml", "<command>joined</command>" + logMessage("joined log"));
		assertTrue(poll(other, second, "joined").contains("<command>joined</command>"));
		// logged once, though two connections share the application
		assertEquals(1, logged("joined log"));
		// With the only echo application taken, an unmanaged acquire finds none left and gets 503.
		assertEquals(503, other.get("/calrinor/app?name=echo&client=html5&unmanaged=true").status);
		assertEquals(200, other.send("DELETE", second, null, null).status);
		assertEquals(200, admin.send("DELETE", connection, null, null).status);
	}

	static String logMessage(String text) {
		return "<UnmanagedAppLogMessage><Log><Category>Net</Category><Level>INFO</Level><Message>" + text
				+ "</Message></Log></UnmanagedAppLogMessage>";
	}

	/** how often calrinor.log holds the stand-in's log message, once it holds it at all */
	static int logged(String text) throws Exception {
		// Finds the file of the ROOT logger's appender named calrinor in this JVM's logback setup;
		// the casts fail if that setup differs.
		Path log = Paths.get(((FileAppender<?>) ((Logger) LoggerFactory.getLogger("ROOT")).getAppender("calrinor")).getFile());
		String line = "UnmanagedService(echo) - Net " + text + " (null)";
		for (int i = 0; i < 50 && !new String(Files.readAllBytes(log)).contains(line); i++) {
			Thread.sleep(100);
		}
		// After the line first appears, waits 300 ms more so that a duplicate write is counted
		// too.
		Thread.sleep(300);
		// Splitting with limit -1 keeps trailing empty parts, so n occurrences give n+1 parts;
		// e.g. one occurrence at the very end of the file still yields 2 parts and a count of 1.
		return new String(Files.readAllBytes(log)).split(Pattern.quote(line), -1).length - 1;
	}

	@Test
	public void refusedAcquireFreesItsSlot() throws Exception {
		Browser admin = user("admin", "calrinor-admin");
		Browser user = user("user", "password");
		// The socket stays open inside the try, so the application stays listed while the acquire
		// is made.
		try (Socket socket = handshake("mute-app")) {
			status(admin, "mute-app", true);
			// the application never stops its keep-alives: it is dropped and the acquire refused
			assertEquals(503, user.get("/calrinor/app?name=echo&client=html5&appId=mute-app").status);
		}
		// Checks that the refused acquire left no echo row for user on the status page.
		assertFalse(admin.get("/calrinor/server/status").body.contains("<td>echo</td><td>user</td>"));
	}

	@Test
	public void removedByAnAdmin() throws Exception {
		Browser admin = user("admin", "calrinor-admin");
		String appId = echo(admin);
		// A non-admin DELETE on the cluster endpoint is refused with 403; the admin's DELETE
		// succeeds and the appId then leaves the status page.
		assertEquals(403, user("user", "password").send("DELETE", "/calrinor/cluster/unmanagedapp/" + appId, null, null).status);
		assertEquals(200, admin.send("DELETE", "/calrinor/cluster/unmanagedapp/" + appId, null, null).status);
		status(admin, appId, false);
	}

	@Test
	public void droppedWithoutKeepAlive() throws Exception {
		Browser admin = user("admin", "calrinor-admin");
		try (Socket socket = handshake("silent-app")) {
			status(admin, "silent-app", true);
			// This socket sends no keep-alives, so the server closes it and read returns -1 at end
			// of stream; if it stays open, the 10 s read timeout throws instead.
			assertEquals(-1, socket.getInputStream().read());
			status(admin, "silent-app", false);
		}
	}

	@Test
	public void cutOffWhenIgnoringShutdown() throws Exception {
		Browser admin = user("admin", "calrinor-admin");
		try (Socket socket = handshake("deaf-app")) {
			status(admin, "deaf-app", true);
			// Sends a keep-alive header block with the value false before the admin acquires this
			// application by its appId.
			socket.getOutputStream().write("Unmanaged-KeepAlive: false\r\n\r\n".getBytes());
			String connection = connect(admin, admin.get("/calrinor/app?name=echo&client=html5&appId=deaf-app").location);
			assertEquals(200, admin.send("DELETE", connection, null, null).status);
			InputStream in = socket.getInputStream();
			// Drains the stream until the server closes its side; the 10 s read timeout fails the
			// test if that never happens.
			while (in.read() != -1) {
				// requests until the server asks for the shutdown
			}
			// the application never closes: after the shutdown timeout (1 s) the server hangs up
			try {
				// Writes one byte every 100 ms for about 5 s; once the server has dropped the
				// connection, a write throws IOException, which is the passing path.
				for (int i = 0; i < 50; i++, Thread.sleep(100)) {
					socket.getOutputStream().write('\n');
				}
				fail("still connected");
			} catch (IOException e) {
				// reset by the server
			}
		}
	}
}
