package calrinor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calrinor.Browser;
import calrinor.TestServer;

/** Logins and redirects by filters: request parameters, login bypass and legacy URIs. */
public class LoginFilterTest {
	private static TestServer server;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.license = TestServer.license("d=1|spd=4|cps=4");
		server = new TestServer();
		// Adds requestParameterAuthenticationFilter to the security chain, so username and
		// password query parameters can log a request in.
		server.replace("webapps/WEB-INF/applicationContext.xml", "</security:http>",
				"<security:custom-filter after='BASIC_AUTH_FILTER' ref='requestParameterAuthenticationFilter'/></security:http>");
		// a bypass as admin on /calrinor/server/*, one without user and password on every URL, a legacy URI
		server.replace("webapps/WEB-INF/web.xml", "<display-name>calrinor server</display-name>",
				"<filter><filter-name>bypass</filter-name><filter-class>calrinor.servlet.LoginBypassFilter</filter-class>"
				+ "<init-param><param-name>username</param-name><param-value>admin</param-value></init-param>"
				+ "<init-param><param-name>password</param-name><param-value>calrinor-admin</param-value></init-param></filter>"
				+ "<filter><filter-name>unset</filter-name><filter-class>calrinor.servlet.LoginBypassFilter</filter-class></filter>"
				+ "<filter><filter-name>legacy</filter-name><filter-class>calrinor.servlet.RedirectingFilter</filter-class>"
				+ "<init-param><param-name>/old/check</param-name><param-value>/calrinor/server/authcheck</param-value></init-param></filter>"
				+ "<filter-mapping><filter-name>legacy</filter-name><url-pattern>/*</url-pattern></filter-mapping>"
				+ "<filter-mapping><filter-name>unset</filter-name><url-pattern>/*</url-pattern></filter-mapping>"
				+ "<filter-mapping><filter-name>bypass</filter-name><url-pattern>/calrinor/server/*</url-pattern></filter-mapping>");
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	@Test
	public void requestParametersLogInAndAreDroppedByARedirect() throws Exception {
		Browser browser = server.browser();
		// A parameter login redirects to the same URL without username and password but keeping
		// its other parameters, here x=1.
		Browser.Response login = browser.get("/calrinor/test/bandwidth/3?username=admin&password=calrinor-admin&x=1");
		assertEquals(server.url("/calrinor/test/bandwidth/3?x=1"), login.location);
		// The browser keeps its session, so the bare URL now returns the 3 requested bytes.
		assertEquals(3, browser.get("/calrinor/test/bandwidth/3?x=1").bytes.length);

		Browser stranger = server.browser();
		Browser.Response refused = stranger.get("/calrinor/test/bandwidth/3?username=admin&password=wrong");
		// Wrong credentials send the browser to the login page instead.
		assertTrue(refused.location, refused.location.startsWith(server.url("/calrinor/server/login.jsp")));
	}

	@Test
	public void loginBypassLogsEveryVisitorInAsItsUserAndWithoutOneLetsRequestsThrough() throws Exception {
		assertEquals("authenticated", server.browser().get("/calrinor/server/authcheck").body);
		String location = server.browser().get("/calrinor/test/bandwidth/3").location;
		// Outside that mapping only the bypass without a user applies, the request goes on
		// unauthenticated and is sent to login.
		assertTrue(location, location.startsWith(server.url("/calrinor/server/login.jsp")));
	}

	@Test
	public void legacyUriRedirectsWithItsQuery() throws Exception {
		// The old URI's query is carried over to the redirect target.
		assertEquals(server.url("/calrinor/server/authcheck?a=1"), server.browser().get("/old/check?a=1").location);
	}
}
