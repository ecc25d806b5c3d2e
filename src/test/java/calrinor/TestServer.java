package calrinor;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.reprisesoftware.rlm.RlmLicense;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.ApplicationParameter;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Tomcat;

/**
 * Boots the web application in embedded Tomcat on a free loopback port, from a temporary copy of
 * src/main/webapp, src/main/conf and src/main/tomcat laid out as an installed server
 * (webapps/, conf/, tomcat/), behind a test double of the licence.
 */
public class TestServer {
	/** The licence that the next server started gets; null leaves it unlicensed. */
	public static volatile RlmLicense license;

	/** Puts the test's licence on the servlet context after ContextListener ran. */
	public static class LicenseListener implements ServletContextListener {
		/**
		 * Inserted after ContextListener in web.xml, and listeners start in that order, so this
		 * licence is the one that stays set.
		 */
		public void contextInitialized(ServletContextEvent event) {
			if (license != null) {
				event.getServletContext().setAttribute("license", license);
			}
		}

		public void contextDestroyed(ServletContextEvent event) {
		}
	}

	/**
	 * Gives the webapp the class loader that holds its classes, as the war's one loader does, so that
	 * proxies made at run time (CGLIB) may reach their classes' package-private members.
	 */
	public static class SharedLoader extends WebappLoader {
		@Override
		public ClassLoader getClassLoader() {
			// Every TestServer shares the test's class loader, so static state of webapp classes
			// is shared by all servers in the JVM.
			return TestServer.class.getClassLoader();
		}
	}

	public final Path root;
	private Tomcat tomcat;
	private String host = "127.0.0.1";
	private int port;

	public TestServer() throws IOException {
		// A fresh temporary directory per server; stop leaves it in place.
		root = Files.createTempDirectory("calrinor");
		copy(Paths.get("src/main/webapp"), root.resolve("webapps"));
		copy(Paths.get("src/main/conf"), root.resolve("conf"));
		copy(Paths.get("src/main/tomcat"), root.resolve("tomcat"));
		// as in the war, so that Tomcat finds the annotated servlets (the classes load from the
		// test's class path: see SharedLoader)
		copy(Paths.get("target/classes"), root.resolve("webapps/WEB-INF/classes"));
		// Tomcat 7 on Java 9 and later finds no tag library in the class path's jars, but finds
		// those under WEB-INF
		try (InputStream tld = TestServer.class.getResourceAsStream("/META-INF/c.tld")) {
			Files.copy(tld, root.resolve("webapps/WEB-INF/c.tld"));
		}
		Files.createDirectories(root.resolve("tomcat/logs"));
		// The exact text, newline and indentation included, must be in web.xml, or replace throws.
		replace("webapps/WEB-INF/web.xml", "<listener-class>calrinor.servlet.ContextListener</listener-class>\n  </listener>",
				"<listener-class>calrinor.servlet.ContextListener</listener-class>\n  </listener>\n"
				+ "  <listener>\n    <listener-class>" + LicenseListener.class.getName() + "</listener-class>\n  </listener>");
		// applications connect on a free port, so that servers of several tests never clash
		replace("webapps/WEB-INF/calrinor-context.xml", "name=\"port\" value=\"8099\"", "name=\"port\" value=\"0\"");
	}

	/** A licence double whose options are e.g. "d=1|spd=4|cps=4". */
	public static RlmLicense license(String options) {
		// Only getOptions is stubbed; other calls return Mockito's defaults.
		RlmLicense license = mock(RlmLicense.class);
		when(license.getOptions()).thenReturn(options);
		return license;
	}

	/**
	 * The licence is static, so every later start sees it until it is changed.
	 */
	public static TestServer startLicensed() throws Exception {
		license = license("d=1|spd=4|cps=4");
		return new TestServer().start();
	}

	public Path file(String path) {
		return root.resolve(path);
	}

	/** Writes a file of the copy, e.g. a plugin into conf/, before start. */
	public void write(String path, String text) throws IOException {
		// Creates the parent directories and overwrites an existing file.
		Files.createDirectories(file(path).getParent());
		Files.write(file(path), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Replaces texts that a file of the copy must hold, before start: text, with, ... */
	public void replace(String path, String... pairs) throws IOException {
		// Pairs apply in order, so a later pair sees earlier replacements; each replaces every
		// occurrence.
		String content = new String(Files.readAllBytes(file(path)), StandardCharsets.UTF_8);
		for (int i = 0; i < pairs.length; i += 2) {
			if (!content.contains(pairs[i])) {
				throw new IllegalArgumentException(path + " lacks " + pairs[i]);
			}
			content = content.replace(pairs[i], pairs[i + 1]);
		}
		write(path, content);
	}

	public TestServer host(String host) {
		this.host = host;
		return this;
	}

	/** Listens on this port (another node's, on its own address); 0, the default, takes a free one. */
	public TestServer port(int port) {
		this.port = port;
		return this;
	}

	public int port() {
		// The port actually bound, valid after start; differs from the one set when that was 0.
		return tomcat.getConnector().getLocalPort();
	}

	public TestServer start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(root.resolve("tomcat").toString());
		tomcat.setPort(port);
		// Binds only this address, so servers on different loopback addresses may share a port.
		tomcat.getConnector().setAttribute("address", host);
		tomcat.getHost().setAppBase(root.toString());
		// Deployed at the root context path "", which servletContext looks up.
		Context context = tomcat.addWebapp("", root.resolve("webapps").toString());
		ApplicationParameter configuration = new ApplicationParameter();
		configuration.setName("calrinor.configuration");
		configuration.setValue(root.resolve("conf").toString());
		// Not overridable, so a context-param of the webapp's descriptor cannot replace this conf
		// copy's path.
		configuration.setOverride(false);
		context.addApplicationParameter(configuration);
		// Must be set before start to load the webapp's classes.
		context.setLoader(new SharedLoader());
		tomcat.start();
		return this;
	}

	public String url(String path) {
		// Uses the bound host, so requests reach a server bound to an address other than
		// 127.0.0.1.
		return "http://" + host + ":" + tomcat.getConnector().getLocalPort() + path;
	}

	public Browser browser() {
		return new Browser(this);
	}

	/** The started web application's servlet context. */
	public ServletContext servletContext() {
		return ((Context) tomcat.getHost().findChild("")).getServletContext();
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// Resolved from a string, which works even when the two paths are of different
				// file systems.
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					// Existing files are overwritten, so a later copy into the same tree wins.
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

}
