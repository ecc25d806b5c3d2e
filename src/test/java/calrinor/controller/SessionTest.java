package calrinor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calrinor.Browser;
import calrinor.TestServer;

public class SessionTest {
	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		server = TestServer.startLicensed();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	static String path(String location) {
		return location.replaceFirst("^https?://[^/]+", "");
	}

	@Test
	public void acquireConnectLaunchAndExecute() throws Exception {
		Browser user = server.browser();
		assertTrue(user.login("admin", "calrinor-admin"));
		Browser.Response acquired = user.get("/calrinor/app?name=echo&client=html5");
		assertEquals(acquired.body, 302, acquired.status);
		String process = path(acquired.location);
		Browser.Response connected = user.get(process);
		assertEquals(302, connected.status);
		String connection = path(connected.location);
		Browser.Response launched = user.get(connection);
		assertEquals(launched.body, 200, launched.status);
		Browser.Response echoed = user.post(connection, "text/xml", "<command>hello</command>");
		System.out.println("ECHO " + echoed.status + " " + echoed.body);
		for (int i = 0; i < 10 && !echoed.body.contains("hello"); i++) {
			Thread.sleep(200);
			echoed = user.post(connection, "text/xml", "");
			System.out.println("ECHO " + echoed.status + " " + echoed.body);
		}
		assertTrue(echoed.body, echoed.body.contains("<command>hello</command>"));
	}
}
