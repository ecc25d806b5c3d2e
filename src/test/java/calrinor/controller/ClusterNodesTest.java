package calrinor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import calrinor.Browser;
import calrinor.TestServer;

/**
 * Two nodes on one machine, each on its own loopback address (its host name) and the same port,
 * broadcasting their status over multicast on lo.
 */
public class ClusterNodesTest {

	/**
	 * Each text must appear in cluster-plugin.xml as shipped, or replace throws; the broadcast
	 * value drops from 10 to 1 so status spreads sooner.
	 */
	static TestServer node(String address, int port, String displays, int group) throws Exception {
		TestServer node = new TestServer().host(address).port(port);
		node.replace("conf/cluster-plugin.xml",
				"<property name=\"enabled\" value=\"false\"/>", "<property name=\"enabled\" value=\"true\"/><property name=\"interface\" value=\"lo\"/>",
				"value=\"45588\"", "value=\"" + group + "\"", "name=\"statusBroadcast\" value=\"10\"", "name=\"statusBroadcast\" value=\"1\"",
				"value=\"localhost\"", "value=\"" + address + "\"", "value=\"127.0.0.1\"", "value=\"" + address + "\"",
				"value=\"4@:0.0\"", "value=\"" + displays + "\"");
		// Set right before start, as the licence is static and each server reads it then.
		TestServer.license = TestServer.license("d=1|spd=4|cps=4");
		return node.start();
	}

	/** the node's status once it holds the text */
	static String status(Browser admin, String text) throws Exception {
		String xml = "";
		// Polls up to 50 times, 200 ms apart (about 10 s), for broadcast status to arrive.
		for (int i = 0; i < 50 && !xml.contains(text); i++, Thread.sleep(200)) {
			xml = admin.get("/calrinor/cluster/status").body;
		}
		assertTrue(xml, xml.contains(text));
		return xml;
	}

	static void put(Browser admin, String path, String value) throws Exception {
		// getBytes uses the platform charset; the values here are ASCII.
		assertEquals(200, admin.send("PUT", "/calrinor/cluster/" + path, "text/plain", value.getBytes()).status);
	}

	@Test
	public void nodesListEachOtherAndSendUsersOnWhenInactiveOrFull() throws Exception {
		// A free TCP port number serves as the multicast value, so that runs on one machine don't
		// share it.
		int group = ClusterTest.freePort();
		// Port 0 takes a free port, which node two then reuses on its own address.
		TestServer one = node("127.0.0.2", 0, "4@:0.0", group);
		// node two's name holds node one's; started last, so the applications that it launches reach
		// it (the connection port is static)
		TestServer two = node("127.0.0.23", one.port(), "1@:0.0", group);
		try {
			Browser admin1 = ClusterTest.login(one, "admin", "calrinor-admin");
			Browser admin2 = ClusterTest.login(two, "admin", "calrinor-admin");
			status(admin1, "<hostname>127.0.0.23</hostname>");
			status(admin2, "<hostname>127.0.0.2</hostname>");

			// set here and, relayed, on the other node
			put(admin1, "127.0.0.2/clustered", "true");
			put(admin1, "127.0.0.23/clustered", "true");
			put(admin2, "127.0.0.2/active", "false");
			// Both nodes' flags, read from node one, show the relayed PUTs took effect.
			status(admin1, "<clustered>true</clustered><active>false</active><hostname>127.0.0.2</hostname>");
			status(admin1, "<clustered>true</clustered><active>true</active><hostname>127.0.0.23</hostname>");
			// a relayed request that fails there fails here
			assertEquals(404, admin1.send("DELETE", "/calrinor/cluster/127.0.0.23/:9.0/1", null, null).status);

			// an inactive node sends the user on, with a session there
			Browser user = ClusterTest.login(one, "admin", "calrinor-admin");
			Browser.Response sent = user.get("/calrinor/app?name=echo&client=html5");
			assertEquals(302, sent.status);
			// The port stays the same, as both nodes listen on one port.
			assertEquals("http://127.0.0.23:" + one.port() + "/calrinor/app?name=echo&client=html5", sent.location);
			// The cookie's domain is one that node two's host ends with; Browser.at copies it
			// across.
			assertTrue(sent.header("Set-Cookie"), sent.header("Set-Cookie").endsWith("; Domain=.0.0.23"));
			Browser there = user.at(two);
			Browser.Response acquired = there.get(SessionTest.path(sent.location));
			// Node two's session is on :0.0, its only display.
			assertTrue(acquired.location, acquired.location.startsWith("http://127.0.0.23:" + one.port() + "/calrinor/app/:0.0/1/"));
			assertEquals(302, there.get(SessionTest.path(acquired.location)).status);
			// the other node reads the session's connection from the broadcast status
			status(admin1, "<Connections><Connection><id>1</id>");

			// a full node sends the user on
			put(admin2, "127.0.0.2/active", "true");
			status(admin2, "<clustered>true</clustered><active>true</active><hostname>127.0.0.2</hostname>");
			Browser other = ClusterTest.login(two, "admin", "calrinor-admin");
			// Node one is active again, so a user on node two is sent there.
			sent = other.get("/calrinor/app?name=echo&client=html5");
			assertEquals("http://127.0.0.2:" + one.port() + "/calrinor/app?name=echo&client=html5", sent.location);
			// The session made on the way is valid on node one.
			assertEquals("authenticated", other.at(one).get("/calrinor/server/authcheck").body);
		} finally {
			// Stopped in reverse order of start.
			two.stop();
			one.stop();
		}
	}
}
