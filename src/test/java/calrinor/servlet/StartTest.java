/*
 * Starts a TestServer for each test and drives it through Browser sessions to check form login and
 * the licence gate: on an unlicensed server, a logged-in admin reaches a not-licensed page; on a
 * licensed one, only the right admin password gets authcheck's plain "authenticated" reply.
 */
package calrinor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import calrinor.Browser;
import calrinor.TestServer;

public class StartTest {

	@Test
	public void unlicensedServerSendsLoggedInAdminToLicencePage() throws Exception {
		// Clearing the shared static licence before start leaves this server without one.
		TestServer.license = null;
		TestServer server = new TestServer().start();
		try {
			Browser browser = server.browser();
			Browser.Response home = browser.open("/calrinor/server/home");
			assertTrue(home.body, home.body.contains("j_password"));
			assertTrue(browser.login("admin", "calrinor-admin"));
			Browser.Response page = browser.open("/calrinor/server/authcheck");
			assertTrue(page.body, page.body.contains("not licensed"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void adminLogsInThroughTheForm() throws Exception {
		TestServer server = TestServer.startLicensed();
		try {
			Browser stranger = server.browser();
			assertFalse(stranger.login("admin", "wrong-password"));
			// A failed login leaves the stranger unauthenticated, so authcheck still answers with
			// the login form.
			assertTrue(stranger.open("/calrinor/server/authcheck").body.contains("j_password"));

			Browser admin = server.browser();
			assertTrue(admin.login("admin", "calrinor-admin"));
			Browser.Response check = admin.get("/calrinor/server/authcheck");
			assertEquals(200, check.status);
			assertEquals("authenticated", check.body);
		} finally {
			server.stop();
		}
	}
}
