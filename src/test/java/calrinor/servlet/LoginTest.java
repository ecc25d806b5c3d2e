/*
 * Starts an in-memory LDAP directory, an in-memory H2 database and a server whose root plugin
 * configures JDBC, LDAP and shared-secret token providers, plus a plugin for the tenant acme with
 * its own user and the network test controller. The directory and database are filled before the
 * server starts, since the providers query them at login. Each test logs in through a fresh
 * Browser and reads the latest message captured from AuthenticationListener to check the user, the
 * tenant and the granted roles.
 */
package calrinor.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.FrameworkServlet;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import calrinor.Browser;
import calrinor.TestServer;
import calrinor.plugins.AuthenticationListener;
import calrinor.util.SharedSecretToken;

/** Logins by the authentication providers of a root plugin (JDBC, LDAP, token) and of a tenant. */
public class LoginTest {
	private static InMemoryDirectoryServer ldap;
	private static TestServer server;
	/** AuthenticationListener's lines: user, tenant and roles of each login. */
	private static ListAppender<ILoggingEvent> logins = new ListAppender<ILoggingEvent>();

	@BeforeClass
	public static void start() throws Exception {
		// The directory root is dc=example,dc=test; cn=manager with its password is the bind
		// account the LDAP provider searches with.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=test");
		config.addAdditionalBindCredentials("cn=manager", "manager-pw");
		// Port 0 lets the directory pick a free port, which is read later through getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=test", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=test", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: ou=groups,dc=example,dc=test", "objectClass: organizationalUnit", "ou: groups");
		// Each pair is a uid and its group: carol is in users and dave in guests, each with the
		// password uid-pw and listed as a member of that group.
		for (String[] user : new String[][] {{"carol", "users"}, {"dave", "guests"}}) {
			String dn = "uid=" + user[0] + ",ou=people,dc=example,dc=test";
			ldap.add("dn: " + dn, "objectClass: inetOrgPerson", "uid: " + user[0], "cn: " + user[0], "sn: " + user[0],
					"userPassword: " + user[0] + "-pw");
			ldap.add("dn: cn=" + user[1] + ",ou=groups,dc=example,dc=test", "objectClass: groupOfNames", "cn: " + user[1], "member: " + dn);
		}
		ldap.startListening();

		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
		// the server's data source with the same name sees the table.
		try (Connection db = DriverManager.getConnection("jdbc:h2:mem:logins;DB_CLOSE_DELAY=-1")) {
			db.createStatement().execute("create table users(username varchar(50), password varchar(50), enabled boolean, role varchar(50))");
			PreparedStatement insert = db.prepareStatement("insert into users values(?, ?, true, ?)");
			insert.setString(1, "dora");
			insert.setString(2, "dora-pw");
			insert.setString(3, "operators");
			insert.execute();
		}

		TestServer.license = TestServer.license("d=1|spd=4|cps=4");
		server = new TestServer();
		// The role maps turn a database role or directory group into CALRINOR_ roles, e.g.
		// operators becomes CALRINOR_USER and CALRINOR_SERVER_MONITOR, which the logins show with
		// the ROLE_ prefix.
		server.write("conf/logins-plugin.xml", plugin(
				"<bean id='users' class='org.springframework.jdbc.datasource.DriverManagerDataSource'>"
				+ "<property name='driverClassName' value='org.h2.Driver'/><property name='url' value='jdbc:h2:mem:logins'/></bean>"
				+ "<bean class='calrinor.util.MappedJdbcAuthenticationProvider'><property name='dataSource' ref='users'/>"
				+ "<property name='usersByUsernameQuery' value='select username, password, enabled from users where username = ?'/>"
				+ "<property name='authoritiesByUsernameQuery' value='select username, role from users where username = ?'/>"
				+ "<property name='roleMap'><map><entry key='operators' value='CALRINOR_USER,CALRINOR_SERVER_MONITOR'/></map></property></bean>"
				+ "<bean class='calrinor.util.MappedLdapAuthenticationProvider'>"
				+ "<property name='serverUrl' value='ldap://127.0.0.1:" + ldap.getListenPort() + "/dc=example,dc=test'/>"
				+ "<property name='serverUsername' value='cn=manager'/><property name='serverPassword' value='manager-pw'/>"
				+ "<property name='userSearchBase' value='ou=people'/><property name='userSearchFilter' value='(uid={0})'/>"
				+ "<property name='groupSearchBase' value='ou=groups'/><property name='groupSearchFilter' value='(member={0})'/>"
				+ "<property name='roleMap'><map><entry key='users' value='CALRINOR_USER'/></map></property></bean>"
				+ "<bean class='calrinor.util.SharedSecretTokenAuthenticationProvider'><property name='secret' value='token-secret'/></bean>"));
		// the tenant acme: its own user and the network test pages, which the root plugin then lacks
		server.write("conf/tenants/acme/acme-plugin.xml", plugin(
				"<security:global-method-security secured-annotations='enabled' authentication-manager-ref='authenticationManager'/>"
				+ "<bean class='org.springframework.web.servlet.mvc.annotation.DefaultAnnotationHandlerMapping'/>"
				+ "<bean class='calrinor.controller.NetworkTestController'/>"
				+ "<security:user-service id='acmeUsers'><security:user name='wile' password='wile-pw' authorities='ROLE_CALRINOR_USER'/></security:user-service>"
				+ "<bean class='org.springframework.security.authentication.dao.DaoAuthenticationProvider'>"
				+ "<property name='userDetailsService' ref='acmeUsers'/></bean>"));
		// Removing the controller from the root configuration leaves the bandwidth test pages only
		// in the tenant.
		server.replace("conf/calrinor.xml", "<bean class=\"calrinor.controller.NetworkTestController\"/>", "");
		server.start();
		// Started and attached only after the server is up, so the list records the logins the
		// tests make.
		logins.start();
		((Logger) LoggerFactory.getLogger(AuthenticationListener.class)).addAppender(logins);
	}

	/**
	 * Wraps the bean definitions in a beans root that declares the beans and security namespaces
	 * with their schema locations.
	 */
	private static String plugin(String beans) {
		return "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
				+ " xmlns:security='http://www.springframework.org/schema/security' xsi:schemaLocation='"
				+ "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-3.2.xsd "
				+ "http://www.springframework.org/schema/security http://www.springframework.org/schema/security/spring-security-3.2.xsd'>"
				+ beans + "</beans>";
	}

	private static String lastLogin() {
		// Returns only the newest captured event and throws IndexOutOfBoundsException if nothing
		// has been logged yet.
		return logins.list.get(logins.list.size() - 1).getFormattedMessage();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
		ldap.shutDown(true);
	}

	@Test
	public void databaseUserLogsInWithMappedRoles() throws Exception {
		Browser dora = server.browser();
		assertFalse(dora.login("dora", "wrong"));
		assertTrue(dora.login("dora", "dora-pw"));
		// Besides the mapped roles, the list holds ROLE_operators, built from the database role
		// itself.
		assertEquals("dora AUTH ROLE_CALRINOR_SERVER_MONITOR ROLE_CALRINOR_USER ROLE_operators ", lastLogin());
		assertEquals(server.url("/calrinor/server/status"), dora.get("/calrinor/server/home").location);
	}

	@Test
	public void directoryUserLogsInWithRolesOfMappedGroupsOnly() throws Exception {
		Browser carol = server.browser();
		assertFalse(carol.login("carol", "wrong"));
		assertTrue(carol.login("carol", "carol-pw"));
		// Only the group users is mapped, so carol also gains ROLE_CALRINOR_USER; dave's group
		// guests brings only ROLE_guests, and the app URL refuses him with 403.
		assertEquals("carol AUTH ROLE_users ROLE_CALRINOR_USER ", lastLogin());

		Browser dave = server.browser();
		assertTrue(dave.login("dave", "dave-pw"));
		assertEquals("dave AUTH ROLE_guests ", lastLogin());
		assertEquals(403, dave.get("/calrinor/app?name=any").status);
	}

	@Test
	public void sharedSecretTokenLogsInItsUserUntilItExpires() throws Exception {
		// Token expiry is given in seconds; a token that expired a second ago or was signed with
		// another secret is refused.
		long now = System.currentTimeMillis() / 1000;
		Browser browser = server.browser();
		assertFalse(browser.login("authtoken", new SharedSecretToken("erin", now - 1, "token-secret").getToken()));
		assertFalse(browser.login("authtoken", new SharedSecretToken("erin", now + 60, "other-secret").getToken()));
		assertTrue(browser.login("authtoken", new SharedSecretToken("erin", now + 60, "token-secret").getToken()));
		assertEquals("erin AUTH ROLE_CALRINOR_USER ", lastLogin());
	}

	@Test
	public void tenantPluginsServeAndLogInOnTheTenantsHostOnly() throws Exception {
		Browser acme = server.browser();
		// The Host header selects the tenant acme, and the logged line then shows (acme) after the
		// user name.
		acme.headers.put("Host", "acme.example.test");
		assertTrue(acme.login("wile", "wile-pw"));
		assertEquals("wile (acme)AUTH ROLE_CALRINOR_USER ", lastLogin());
		assertEquals(3, acme.get("/calrinor/test/bandwidth/3").bytes.length);
		assertEquals("authenticated", acme.get("/calrinor/server/authcheck").body);

		Browser local = server.browser();
		// Without that host, wile is unknown, and the root has no bandwidth page, so it answers
		// 404.
		assertFalse(local.login("wile", "wile-pw"));
		assertTrue(local.login("admin", "calrinor-admin"));
		assertEquals(404, local.get("/calrinor/test/bandwidth/3").status);

		// the tenant's plugin unloaded, its URLs are no longer served
		((WebApplicationContext) server.servletContext().getAttribute(FrameworkServlet.SERVLET_CONTEXT_PREFIX + "calrinor"))
				.getBean(PluginContextLoader.class).unloadPlugin("acme", "acme");
		assertEquals(404, acme.get("/calrinor/test/bandwidth/3").status);
	}
}
