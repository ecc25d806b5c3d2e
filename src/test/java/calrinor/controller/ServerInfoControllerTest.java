/*
 * Runs one licensed server for the whole class and checks the public version endpoints, the locale
 * of the info pages, launch links and application lists by role, and the admin-only status pages.
 * The @BeforeClass method writes a plugin context declaring two applications, appends a plain user
 * to the users file, starts the server and registers an unmanaged instance, so every test sees
 * that same state; @AfterClass stops the server. The login helper asserts the login succeeds and
 * hands back a fresh browser.
 */
package calrinor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;

import calrinor.Browser;
import calrinor.TestServer;
import calrinor.service.UnmanagedApplicationRegistry;

public class ServerInfoControllerTest {
	/**
	 * Shared by all tests and set up once in start, so tests must not change what the others
	 * check.
	 */
	private static TestServer server;

	/**
	 * Builds the Spring beans for one application: a String bean holding its name, a
	 * SupportedClients bean mapping html5 and java, a ProcessFactory carrying the description, and
	 * a PluginLink carrying the role needed to see it. Single quotes let the markup sit inside a
	 * Java string; name and description are inserted as they are, so they must not contain quotes.
	 */
	private static String app(String name, String description, String role) {
		return "<bean id='" + name + "' class='java.lang.String'><constructor-arg value='" + name + "'/></bean>"
				+ "<bean id='" + name + "Clients' class='calrinor.cluster.SupportedClients' p:supportedClients-ref='supportedClientsMap'"
				+ " p:application-ref='" + name + "'><property name='clientMap'><map><entry key='html5' value='html5'/>"
				+ "<entry key='java' value='java'/></map></property></bean>"
				+ "<bean class='calrinor.process.ProcessFactory' p:applicationRegistry-ref='applicationRegistry' p:application-ref='"
				+ name + "' p:description='" + description + "'/>"
				+ "<bean class='calrinor.process.PluginLink' p:registry-ref='pluginLinkRegistry' p:name='" + name + "' p:description='"
				+ description + "' p:role='" + role + "' p:supportedClients-ref='" + name + "Clients'/>";
	}

	/** A licensed server with two applications and their links, a plain user and an unmanaged viewer. */
	@BeforeClass
	public static void start() throws Exception {
		// The static license is set before the server is created.
		TestServer.license = TestServer.license("d=1|spd=4|cps=4");
		server = new TestServer();
		// viewer is linked for ROLE_CALRINOR_USER, alpha only for ROLE_CALRINOR_SERVER_ADMIN.
		Files.write(server.file("conf/apps-plugin.xml"), ("<beans xmlns='http://www.springframework.org/schema/beans'"
				+ " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' xmlns:p='http://www.springframework.org/schema/p'"
				+ " xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-3.2.xsd'>"
				+ app("viewer", "Image viewer", "ROLE_CALRINOR_USER") + app("alpha", "Zeta tool", "ROLE_CALRINOR_SERVER_ADMIN")
				+ "</beans>").getBytes(StandardCharsets.UTF_8));
		// Appending keeps the admin entry; the leading newline keeps the new entry off the end of
		// the last existing line. The password is stored as an unsalted SHA-256 digest, from
		// ShaPasswordEncoder(256) with a null salt.
		Files.write(server.file("webapps/WEB-INF/user-service.properties"), ("\nuser="
				+ new ShaPasswordEncoder(256).encodePassword("user-pw", null) + ",ROLE_CALRINOR_USER\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		// Right after start an unmanaged viewer instance is added through the registry held in the
		// servlet context; the launch and status tests expect to find it.
		server.start();
		((UnmanagedApplicationRegistry) server.servletContext().getAttribute(UnmanagedApplicationRegistry.class.getName()))
				.add("unmanaged-1", "viewer");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static Browser login(String user, String password) throws Exception {
		Browser browser = server.browser();
		assertTrue(browser.login(user, password));
		return browser;
	}

	@Test
	public void releaseVersionRevisionAboutAndSettings() throws Exception {
		// A browser that never logs in, so these endpoints are checked without authentication.
		Browser anonymous = server.browser();
		assertEquals("4.1.0", anonymous.get("/calrinor/server/release").body);
		assertEquals("4.1.0.1", anonymous.get("/calrinor/server/version").body);
		assertEquals("1", anonymous.get("/calrinor/server/revision").body);
		String about = anonymous.get("/calrinor/server/about").body;
		assertTrue(about, about.startsWith("<server>") && about.contains("<release>4.1.0</release><revision>1</revision>"));
		assertTrue(anonymous.get("/calrinor/server/settings/calrinor").body.contains("branded.release.version=4.1.0\n"));
		assertEquals("4.1.0", anonymous.get("/calrinor/server/settings/calrinor/branded.release.version").body);
		assertEquals(404, anonymous.get("/calrinor/server/settings/calrinor/no.such.key").status);
	}

	@Test
	public void infoPagesInTheBrowsersSupportedLocale() throws Exception {
		Browser admin = login("admin", "calrinor-admin");
		// fr-CH comes first yet the page must be in de, so the check shows a tag the server
		// doesn't support is passed over for the next one.
		admin.headers.put("Accept-Language", "fr-CH, de;q=0.5");
		Browser.Response info = admin.get("/calrinor/server/info");
		assertTrue(info.body, info.body.contains("Release: 4.1.0\nBuild Version: 4.1.0.1\nSource Revision: 1</pre>"));
		assertEquals("de", info.header("Content-Language"));
		assertTrue(admin.get("/calrinor/server/info.txt").body.startsWith("Release: 4.1.0"));
	}

	@Test
	public void homeLaunchLinksAndApplicationsFollowTheUsersRoles() throws Exception {
		Browser admin = login("admin", "calrinor-admin");
		Browser user = login("user", "user-pw");
		// Admins are sent on to the status page, plain users to the launch page.
		assertTrue(admin.get("/calrinor/server/home").location.endsWith("/calrinor/server/status"));
		assertTrue(user.get("/calrinor/server/home").location.endsWith("/calrinor/server/launch"));

		String launch = user.get("/calrinor/server/launch").body;
		assertTrue(launch, launch.contains("<a href=\"/calrinor/app?name=viewer&amp;client=html5\">html5</a>"));
		// The unmanaged viewer instance gets a link of its own with unmanaged=true.
		assertTrue(launch, launch.contains("<a href=\"/calrinor/app?name=viewer&amp;client=html5&amp;unmanaged=true\">html5</a>"));
		// alpha needs the server admin role, and no java link appears for the user although both
		// applications map java.
		assertFalse(launch, launch.contains("alpha") || launch.contains("client=java"));
		String links = admin.get("/calrinor/server/links").body;
		assertTrue(links, links.contains("/calrinor/app?name=alpha&amp;client=html5") && links.contains("name=viewer"));

		String apps = user.get("/calrinor/server/applications").body;
		// matches covers the whole string, so the list must hold exactly echo, viewer and alpha in
		// this order; the plain user sees alpha here even though its link needs the admin role.
		assertTrue(apps, apps.matches("<ApplicationList><Application><Name>echo</Name><Description>Echo application</Description></Application>"
				+ "<Application><Name>viewer</Name><Description>Image viewer</Description>"
				+ "</Application><Application><Name>alpha</Name><Description>Zeta tool</Description></Application></ApplicationList>"));
	}

	@Test
	public void statusPagesOnlyForAdminAndMonitor() throws Exception {
		Browser admin = login("admin", "calrinor-admin");
		String status = admin.get("/calrinor/server/status").body;
		// The row for the unmanaged viewer instance; its third cell may hold any text.
		assertTrue(status, status.matches("(?s).*<td>viewer</td><td>unmanaged-1</td><td>[^<]+</td><td>true</td>.*"));
		for (String page : new String[] {"cluster", "grid", "license"}) {
			assertEquals(page, 200, admin.get("/calrinor/server/" + page).status);
		}
		// The plain user is refused with 403.
		assertEquals(403, login("user", "user-pw").get("/calrinor/server/status").status);
	}
}
