package calrinor;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.reprisesoftware.rlm.RlmLicense;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.catalina.Context;
import org.apache.catalina.deploy.ApplicationParameter;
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
		public void contextInitialized(ServletContextEvent event) {
			if (license != null) {
				event.getServletContext().setAttribute("license", license);
			}
			// the dispatcher and plugin contexts, made next on this thread, then define their
			// class proxies (@Secured controllers) in the loader that the proxied classes come from
			Thread.currentThread().setContextClassLoader(TestServer.class.getClassLoader());
		}

		public void contextDestroyed(ServletContextEvent event) {
		}
	}

	public final Path root;
	private Tomcat tomcat;
	private String host = "127.0.0.1";
	private int port;

	public TestServer() throws IOException {
		root = Files.createTempDirectory("calrinor");
		copy(Paths.get("src/main/webapp"), root.resolve("webapps"));
		copy(Paths.get("src/main/conf"), root.resolve("conf"));
		copy(Paths.get("src/main/tomcat"), root.resolve("tomcat"));
		// as in the war, so that Tomcat finds the annotated servlets (the classes load from the
		// test's class path: the web application delegates to it first)
		copy(Paths.get("target/classes"), root.resolve("webapps/WEB-INF/classes"));
		Files.createDirectories(root.resolve("tomcat/logs"));
		Path webXml = root.resolve("webapps/WEB-INF/web.xml");
		String xml = new String(Files.readAllBytes(webXml), StandardCharsets.UTF_8);
		xml = xml.replace("<listener-class>calrinor.servlet.ContextListener</listener-class>\n  </listener>",
				"<listener-class>calrinor.servlet.ContextListener</listener-class>\n  </listener>\n"
				+ "  <listener>\n    <listener-class>" + LicenseListener.class.getName() + "</listener-class>\n  </listener>");
		Files.write(webXml, xml.getBytes(StandardCharsets.UTF_8));
		// applications connect on a free port, so that servers of several tests never clash
		Path dispatcher = root.resolve("webapps/WEB-INF/calrinor-context.xml");
		String context = new String(Files.readAllBytes(dispatcher), StandardCharsets.UTF_8);
		Files.write(dispatcher, context.replace("name=\"port\" value=\"8099\"", "name=\"port\" value=\"0\"").getBytes(StandardCharsets.UTF_8));
	}

	/** A licence double whose options are e.g. "d=1|spd=4|cps=4". */
	public static RlmLicense license(String options) {
		RlmLicense license = mock(RlmLicense.class);
		when(license.getOptions()).thenReturn(options);
		return license;
	}

	public static TestServer startLicensed() throws Exception {
		license = license("d=1|spd=4|cps=4");
		return new TestServer().start();
	}

	public Path file(String path) {
		return root.resolve(path);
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
		return tomcat.getConnector().getLocalPort();
	}

	public TestServer start() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(root.resolve("tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector().setAttribute("address", host);
		tomcat.getHost().setAppBase(root.toString());
		Context context = tomcat.addWebapp("", root.resolve("webapps").toString());
		((org.apache.catalina.core.StandardContext) context).setDelegate(true);
		// on Java 9 and later Tomcat 7 finds the tag libraries only in a URLClassLoader's jars
		URL jstl = javax.servlet.jsp.jstl.core.Config.class.getProtectionDomain().getCodeSource().getLocation();
		context.setParentClassLoader(new URLClassLoader(new URL[] { jstl }, TestServer.class.getClassLoader()));
		ApplicationParameter configuration = new ApplicationParameter();
		configuration.setName("calrinor.configuration");
		configuration.setValue(root.resolve("conf").toString());
		configuration.setOverride(false);
		context.addApplicationParameter(configuration);
		tomcat.start();
		return this;
	}

	public String url(String path) {
		return "http://" + host + ":" + tomcat.getConnector().getLocalPort() + path;
	}

	public Browser browser() {
		return new Browser(this);
	}

	public void stop() throws Exception {
		tomcat.stop();
		tomcat.destroy();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

}
