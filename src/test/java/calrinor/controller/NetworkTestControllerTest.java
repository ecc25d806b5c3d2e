/*
 * Starts a licensed server and, logged in as admin, checks that the bandwidth and parallel test
 * pages link to the test endpoints, that a bandwidth request returns exactly the asked number of
 * bytes, and that each posted line is logged with the client address.
 */
package calrinor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import calrinor.Browser;
import calrinor.TestServer;

public class NetworkTestControllerTest {

	@Test
	public void testPagesSendExactlyTheBytesAskedAndLogEachLine() throws Exception {
		TestServer server = TestServer.startLicensed();
		try {
			Browser browser = server.browser();
			assertTrue(browser.login("admin", "calrinor-admin"));
			assertTrue(browser.get("/calrinor/test/bandwidth").body.contains("action=\"/calrinor/test/log\""));
			assertTrue(browser.get("/calrinor/test/parallel").body.contains("href=\"/calrinor/test/bandwidth/"));
			// The body length must equal the size in the path, 2.5 MiB here.
			assertEquals(2621440, browser.get("/calrinor/test/bandwidth/2621440").bytes.length);
			assertEquals(200, browser.post("/calrinor/test/log", "text/plain", "first line\nsecond line\n").status);
			String log = browser.get("/calrinor/server/logs/calrinor.log").body;
			// Each line gets its own log entry with the loopback address.
			assertTrue(log.contains("client (127.0.0.1): first line\n") && log.contains("client (127.0.0.1): second line\n"));
		} finally {
			server.stop();
		}
	}
}
