/*
 * Prepares the cluster's local node once Spring has injected its collaborators. It creates
 * displays from the node's configuration string, capped by the license, and on Linux adds NVIDIA
 * driver and GPU details read from the Xorg log. It then publishes the cluster, and any socket
 * policy settings, as servlet context attributes. The "license" context attribute must already
 * hold the license when afterPropertiesSet runs, because both display limits come from it. Startup
 * and shutdown are forwarded to the cluster.
 */
package calrinor.servlet;

import com.reprisesoftware.rlm.RlmLicense;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.web.context.ServletContextAware;

import calrinor.cluster.Cluster;
import calrinor.cluster.Display;
import calrinor.cluster.Node;
import calrinor.util.Executable;
import calrinor.util.FlexPolicyServer;
import calrinor.util.LicenseParser;
import calrinor.util.Platform;
import calrinor.util.ShutdownException;
import calrinor.util.StartupException;
import calrinor.util.TextFileReader;

public class ClusterManager implements ApplicationContextAware, ServletContextAware, InitializingBean, Executable {
	
	private static Logger log = LoggerFactory.getLogger(ClusterManager.class);
	
	// injected
	
	private ApplicationContext app;
	private ServletContext context;
	private Cluster cluster;
	private FlexPolicyServer flexPolicyServer;

	// properties
	
	@Override
	public void setApplicationContext(ApplicationContext app) throws BeansException {
		this.app = app;
	}

	@Override
	public void setServletContext(ServletContext context) {
		this.context = context;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public void setFlexPolicyServer(FlexPolicyServer flexPolicyServer) {
		this.flexPolicyServer = flexPolicyServer;
	}

	// interface
	
	@Override
	public void afterPropertiesSet() throws Exception {

		Node node = cluster.getNode();
		
		log.info("configured node " + node.getHostname() + " with " + node.getConfiguration());
		
		// The configuration is a space-separated list of limit@name entries. For example, "4@left
		// 2@right" yields a display named "left" with limit min(4, sessions per display) and one
		// named "right" with limit min(2, sessions per display). An entry without "@" or with a
		// non-numeric limit throws, which aborts bean initialization.
		String[] configs = node.getConfiguration().split(" ");
		int disLimit = LicenseParser.getDisplays((RlmLicense)context.getAttribute("license"));
		for (String config : configs) {
			// The display count is checked before each entry is added, so with a licensed limit of
			// 1 only the first entry becomes a display and the rest are ignored.
			if (node.getDisplays().size() >= disLimit) {
 				break;
 			}
 			String[] details = config.split("@");
 			int cfgLimit = Integer.parseInt(details[0]);
 			int licLimit = LicenseParser.getSessionsPerDisplay((RlmLicense)context.getAttribute("license"));
 			String name = details[1];
 			Display display = app.getBean(Display.class);
 			display.setName(name);
 			display.setLimit(Math.min(cfgLimit, licLimit));
 			node.addDisplay(display);
 		}
		
		if (Platform.isLinux()) {
 			TextFileReader xorg = new TextFileReader("/var/log/Xorg.0.log");
 			try { 
 				xorg.read();
 			} catch (IOException e) {
 				log.warn("unable to read " + xorg.getPath());
 			}
 			List<String> lines = xorg.match( "^\\(II\\) NVIDIA GLX Module.*$" );
 			// Driver info is set only when exactly one line matches; zero or several matches leave
 			// it unset.
 			if (lines.size() == 1) {
 				String info = lines.get(0);
 				info = info.replace("(II) ", "");
 				node.setDriverInfo(info);
 				log.info("using driver " + info);
 			}
 			for (Display display : node.getDisplays()) {
 				log.info("configured display " + display);
 				// Only lines tagged with this display's X screen number are selected, and the tag
 				// prefix is stripped next. For example, "(II) NVIDIA(0): Memory: 1048576 kBytes"
 				// becomes "Memory: 1048576 kBytes", which sets the GPU RAM to "1048576 kBytes".
 				// VideoBIOS and PCI Express lines are only logged.
 				lines = xorg.match( "^\\(..\\) .*NVIDIA\\("+ display.getXScreen() + "\\): (NVIDIA GPU |Memory:|VideoBIOS|Detected PCI Express).*$" );
 				for (String line : lines) {
 					line = line.replaceFirst("^\\(..\\) .*NVIDIA\\([0-9]+\\): ", "");
 					log.info(line);
 					if (line.startsWith("NVIDIA")) {
 						display.setGpuInfo(line);
 					} else if (line.startsWith("Memory: ")) {
 						line = line.replace("Memory: ", "");
 						display.setGpuRam(line);
 					}
 				}
 				
 			}
 		}
		
		if (flexPolicyServer != null) {
			// Both values are stored as strings, the timeout in milliseconds.
			context.setAttribute("socketPolicyPort", String.valueOf(flexPolicyServer.getPort()));
			context.setAttribute("socketPolicyTimeout", String.valueOf(flexPolicyServer.getTimeout().getMilliseconds()));
		}
		
		// The cluster is stored under its fully qualified class name, so readers must look it up
		// with that same key.
		context.setAttribute(Cluster.class.getName(), cluster);
		
	}
	
	@Override
	public void startup() throws StartupException {
		log.info("startup");
		cluster.startup();
	}

	@Override
	public void shutdown() throws ShutdownException {
		cluster.shutdown();
		log.info("shutdown");
	}

}
