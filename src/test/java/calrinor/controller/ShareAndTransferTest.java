/*
 * Drives a running server over HTTP to share an open echo session and to move it to another
 * client. Before the server starts, start adds Plugin as a prototype-scoped bean to the echo
 * plugin's configuration, and one server then serves all tests. Each test logs in as admin through
 * owner, launches a session through open and connect, posts XML commands to the connection and
 * collects replies with poll. Shares come from the /calrinor/share endpoint, from the
 * application's own CreateShare command or from the server plugin, and are then redeemed by fresh
 * Browser instances acting as guests or client programs.
 */
package calrinor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static calrinor.controller.SessionTest.path;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calrinor.Browser;
import calrinor.TestServer;
import calrinor.event.EventHandler;
import calrinor.event.SystemMessage;
import calrinor.event.SystemMessageEventArgs;
import calrinor.plugins.CalriNorServerPlugin;
import calrinor.service.CalriNorServer;

/**
 * Sharing a session of the launched stand-in application, and moving it to another client.
 */
public class ShareAndTransferTest {
	private static TestServer server;

	/** A server plugin in the application's plugin context: answers each CreateShare it hears. */
	public static class Plugin implements CalriNorServerPlugin {
		/**
		 * Static and volatile because the server calls register and unregister on its own threads
		 * while test threads read these fields; serverPluginSharesAndExchangesSystemMessages
		 * resets two of them before launching its session.
		 */
		static volatile CalriNorServer server;
		static volatile Plugin registered;
		static volatile boolean unregistered;

		public void register(final CalriNorServer server) {
			Plugin.server = server;
			registered = this;
			// Each CreateShare system message from the application is answered with a PluginHeard
			// message whose map holds one entry, of set to CreateShare, which the plugin test
			// polls for.
			server.registerSystemMessageHandler("CreateShare", new EventHandler<SystemMessageEventArgs>() {
				public void invoke(Object source, SystemMessageEventArgs args) {
					server.queueSystemMessage(new SystemMessage("PluginHeard", Collections.<String, Object>singletonMap("of", "CreateShare")));
				}
			});
		}

		/** true only for the instance that was registered (the bean is a prototype) */
		public void unregister() {
			// Compares identity instead of just setting true, so unregistering an instance other
			// than the last registered one leaves the flag false.
			unregistered = this == registered;
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		server = new TestServer();
		// Inserts the Plugin bean just before the closing beans tag of the echo plugin file; it
		// has to happen before server.start so the bean is loaded.
		server.replace("conf/echo-plugin.xml", "</beans>", "<bean class=\"" + Plugin.class.getName() + "\" scope=\"prototype\"/></beans>");
		// Set before start; the 403 for a third joiner in shareFromClientJoinedInBrowser relies on
		// the limit this licence sets.
		TestServer.license = TestServer.license("d=1|spd=4|cps=2");
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** the process path of a connection path */
	static String process(String connection) {
		// Strips the last path segment together with its query, e.g.
		// /calrinor/app/D1/2/345/6?name=echo becomes /calrinor/app/D1/2/345; since the pattern
		// needs a '?', a path without a query comes back unchanged.
		return connection.replaceFirst("/[^/]+\\?.*", "");
	}

	static String between(String text, String tag) {
		// Matches only text without '<' between the tags and returns the first occurrence; if the
		// tag is absent the test fails with the whole text as its message.
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	static String base64(String text) {
		// The resolve and resume endpoints take the password as Base64 of its UTF-8 bytes, e.g. pw
		// becomes cHc=.
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	static Browser owner() throws Exception {
		Browser owner = server.browser();
		assertTrue(owner.login("admin", "calrinor-admin"));
		return owner;
	}

	/** connects to a process URL and launches: the connection's path */
	static String connect(Browser browser, String process) throws Exception {
		// The process URL answers with a redirect to a new connection, and a GET of that
		// connection must return 200 before the client can be used.
		Browser.Response connected = browser.get(path(process));
		assertEquals(302, connected.status);
		String connection = path(connected.location);
		assertEquals(200, browser.get(connection).status);
		return connection;
	}

	static String open(Browser owner) throws Exception {
		return connect(owner, owner.get("/calrinor/app?name=echo&client=html5").location);
	}

	/** the client's messages until one holds text */
	static String poll(Browser browser, String connection, String text) throws Exception {
		String all = "";
		// Posts an empty text/xml body to fetch pending messages, up to 60 times with a 200 ms
		// pause after each (about 12 s), appending every reply so the text is found even when it
		// arrives across several responses.
		for (int i = 0; i < 60 && !all.contains(text); i++, Thread.sleep(200)) {
			all += browser.post(connection, "text/xml", "").body;
		}
		assertTrue(all, all.contains(text));
		return all;
	}

	/** a share of the connection made by its owner: the share link's path */
	static String share(Browser owner, String connection, long timeout) throws Exception {
		// The absolute connection URL has its '&' escaped as &amp; so the XML body stays
		// well-formed; the tests pass a timeout of 1 for a share meant to expire and 60000 for one
		// meant to last.
		String share = "<Share><connectionUrl>" + server.url(connection).replace("&", "&amp;")
				+ "</connectionUrl><password>pw</password><timeout>" + timeout + "</timeout></Share>";
		// Posted by the owner's browser; returns only the path of the shareUrl element of the
		// reply.
		return path(between(owner.post("/calrinor/share", "application/xml", share).body, "shareUrl"));
	}

	@Test
	public void shareFromClientJoinedInBrowser() throws Exception {
		Browser owner = owner();
		String connection = open(owner);
		// A share made to expire quickly; the loop near the end of the test waits for it to answer
		// 404.
		String expiring = share(owner, connection, 1);
		String share = share(owner, connection, 60000);
		// The share key is the last path segment of the share link.
		String key = share.substring(share.lastIndexOf('/') + 1);
		Browser guest = server.browser();
		assertEquals(server.url("/calrinor/share/password?shareKey=" + key), guest.get(share).location);
		assertTrue(guest.get("/calrinor/share/password?shareKey=" + key).body.contains("name=\"share_password\""));
		// A wrong password redirects back to the password page with error=true appended.
		assertTrue(guest.form(share, "share_password", "wrong").location.endsWith("&error=true"));
		assertEquals(404, guest.get("/calrinor/share/unknown").status);
		// a session of an application that registered no clients offers none
		assertTrue(connection, connection.contains("name=echo"));
		// Swapping the app name to none gives a share of an application that registered no
		// clients, so its password page reports an unsupported platform.
		String none = share(owner, connection.replace("name=echo", "name=none"), 60000);
		Browser.Response unsupported = guest.get("/calrinor/share/password?shareKey=" + none.substring(none.lastIndexOf('/') + 1));
		assertTrue(unsupported.status + unsupported.body, unsupported.body.contains("Unsupported platform"));

		// an empty client is no mobile one
		Browser.Response joined = guest.form(share, "share_password", "pw", "client", "");
		assertTrue(joined.location, joined.location.startsWith(server.url(process(connection)) + "?"));
		String guestConnection = connect(guest, joined.location);
		guest.post(guestConnection, "text/xml", "<command>guest</command>");
		poll(guest, guestConnection, "<command>guest</command>");
		// one connection more than the licence allows per session
		assertEquals(403, server.browser().form(share, "share_password", "pw").status);
		assertEquals(200, guest.send("DELETE", guestConnection, null, null).status);

		int expired = 0;
		// Requests the quickly expiring share once per second for up to 40 s, stopping as soon as
		// it returns 404.
		for (int i = 0; i < 40 && expired != 404; i++, Thread.sleep(1000)) {
			expired = server.browser().get(expiring).status;
		}
		assertEquals(404, expired);
		// the shared process has ended
		owner.send("DELETE", connection, null, null);
		// Once the owner's connection is deleted, opening the share gives 404, but the share
		// record still exists: an unauthenticated DELETE gets a redirect and removes nothing, the
		// owner's first DELETE succeeds and the second finds nothing.
		assertEquals(404, server.browser().get(share).status);
		assertEquals(302, server.browser().send("DELETE", share, null, null).status);
		assertEquals(200, owner.send("DELETE", share, null, null).status);
		assertEquals(404, owner.send("DELETE", share, null, null).status);
	}

	@Test
	public void shareFromApplicationResolvedForClientProgram() throws Exception {
		Browser owner = owner();
		String connection = open(owner);
		// One command carries both a CreateShare and a StoreObject with id o; the stored value is
		// read back later through the connection's storage path.
		owner.post(connection, "text/xml", "<command><CreateShare><Share><password>pw</password><descriptor>d</descriptor>"
				+ "<timeout>60000</timeout></Share></CreateShare><StoreObject id=\"o\">kept</StoreObject></command>");
		String shareUrl = between(poll(owner, connection, "CreateShareCallback"), "shareUrl");
		// The client-program endpoint takes the same key under resolveUrl/, and the next assertion
		// checks that removing resolveUrl/ gives back the share link itself.
		String resolve = "/calrinor/share/resolveUrl/" + shareUrl.substring(shareUrl.lastIndexOf('/') + 1);
		assertEquals(server.url(resolve.replace("resolveUrl/", "")), shareUrl);

		Browser program = server.browser();
		// The body is the Base64 password: a wrong one gives 403, an unknown key 404, and the
		// right one a Location header naming a process URL under the shared process.
		assertEquals(403, program.post(resolve, "text/plain", base64("wrong")).status);
		assertEquals(404, program.post("/calrinor/share/resolveUrl/unknown", "text/plain", base64("pw")).status);
		String processUrl = program.post(resolve, "text/plain", base64("pw")).header("Location");
		assertTrue(processUrl, processUrl.startsWith(server.url(process(connection)) + "?"));
		// a collaborator leaving keeps the owner's system messages going
		assertEquals(200, program.send("DELETE", connect(program, processUrl), null, null).status);
		// The stored object is read by inserting /storage/o before the connection's query, e.g.
		// .../6?name=echo becomes .../6/storage/o?name=echo.
		assertEquals("kept", owner.get(connection.replace("?", "/storage/o?")).body);

		// Invalidation sent by the application itself; once its callback has arrived, the same key
		// and password get 404 from the resolve endpoint.
		owner.post(connection, "text/xml", "<command><InvalidateShare><Share><shareUrl>" + shareUrl
				+ "</shareUrl></Share></InvalidateShare></command>");
		poll(owner, connection, "InvalidateShareCallback");
		assertEquals(404, program.post(resolve, "text/plain", base64("pw")).status);
		// a callback holding non-ASCII text reaches the application whole
		owner.post(connection, "text/xml", "<command><InvalidateShare><Share><shareUrl>http://h/calrinor/share/\u00e9t\u00e9"
				+ "</shareUrl></Share></InvalidateShare></command>");
		poll(owner, connection, "UUID string: \u00e9t\u00e9");
		owner.send("DELETE", connection, null, null);
	}

	@Test
	public void serverPluginSharesAndExchangesSystemMessages() throws Exception {
		// Resets the static fields so the values asserted below come from the session launched in
		// this test.
		Plugin.server = null;
		Plugin.unregistered = false;
		Browser owner = owner();
		String connection = open(owner);
		// After open, register has run and Plugin.server holds the server; createShare returns the
		// share link directly, protected by the password pw.
		String shareUrl = Plugin.server.createShare("pw", "plugin", 60000);
		String resolve = "/calrinor/share/resolveUrl/" + shareUrl.substring(shareUrl.lastIndexOf('/') + 1);
		String processUrl = server.browser().post(resolve, "text/plain", base64("pw")).header("Location");
		assertTrue(processUrl, processUrl.startsWith(server.url(process(connection)) + "?"));

		// This CreateShare is sent only to make the plugin's handler fire; the test waits for
		// PluginHeard and does not look for a share callback.
		owner.post(connection, "text/xml", "<command><CreateShare><Share><timeout>1</timeout></Share></CreateShare></command>");
		assertTrue(poll(owner, connection, "PluginHeard").contains("<of>CreateShare</of>"));
		// The plugin stays registered while the connection is open and is unregistered once the
		// owner deletes it.
		assertFalse(Plugin.unregistered);
		owner.send("DELETE", connection, null, null);
		assertTrue(Plugin.unregistered);
	}

	@Test
	public void suspendAndResumeOnAnotherClient() throws Exception {
		Browser owner = owner();
		String connection = open(owner);
		// The transfer info is built without its closing tag so each suspend request can append an
		// optional timeout; the body returned on resume has to start with this same prefix.
		String info = "<SessionTransferInfo><sessionUrl>" + server.url(connection).replace("&", "&amp;")
				+ "</sessionUrl><password>pw</password>";
		Browser other = server.browser();
		String resume = path(between(owner.post("/calrinor/suspend", "application/xml", info + "</SessionTransferInfo>").body, "resumeUrl"));
		assertEquals(403, other.post(resume, "text/plain", base64("wrong")).status);
		// kept alive while suspended; the wrong password did not end the transfer
		poll(owner, connection, "<__Type>Ping</__Type>");
		Browser.Response resumed = other.post(resume, "text/plain", base64("pw"));
		assertTrue(resumed.body, resumed.body.startsWith(info));
		// The resuming browser opens its own connection on the same process path, with the echo
		// html5 query.
		String otherConnection = connect(other, server.url(process(connection)) + "?name=echo&client=html5");
		other.post(otherConnection, "text/xml", "<command>resumed</command>");
		poll(other, otherConnection, "<command>resumed</command>");

		// not resumed in time: the suspended connection is dropped
		resume = path(between(owner.post("/calrinor/suspend", "application/xml", info + "<timeout>500</timeout></SessionTransferInfo>").body, "resumeUrl"));
		Thread.sleep(2000);
		assertEquals(404, other.post(resume, "text/plain", base64("pw")).status);
		// The owner's old connection now answers a command with a terminated message.
		assertTrue(owner.post(connection, "text/xml", "<command>late</command>").body.contains(">terminated<"));
		other.send("DELETE", otherConnection, null, null);
	}
}
