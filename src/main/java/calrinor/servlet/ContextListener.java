/*
 * Extends Spring's context loader so that web application startup also logs host, platform, Java
 * and servlet container details, registers ImageIO plugins and acquires a product license. The
 * license is exposed to the rest of the application through the "license" servlet context
 * attribute. On shutdown the Spring context is closed first, then the license is returned and the
 * license handle released.
 */
package calrinor.servlet;

import com.reprisesoftware.rlm.RlmException;
import com.reprisesoftware.rlm.RlmHandle;
import com.reprisesoftware.rlm.RlmLicense;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.ContextLoaderListener;

public class ContextListener extends ContextLoaderListener {
	
	private static Logger log = LoggerFactory.getLogger(ContextListener.class);
	
    private RlmLicense license = null;
    private RlmHandle handle = null;
    
    private static final String licenseProduct = "calrinor";
    private static final String licenseVersion = "4.1";
    private static final int licenseCount = 1;
	
	private String getHostInfo() {
		try {
			InetAddress address = InetAddress.getLocalHost();
			return "Host " + address.getCanonicalHostName() + " " + address.getHostAddress();
		} catch (UnknownHostException e) {
			return "Host unknown";
		}
	}
	
	private String getPlatformInfo() {
		return System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " "
				+ System.getProperty("os.arch");
	}
	
	private String getJavaInfo() {
		return System.getProperty("java.vm.vendor") + " "
				+ System.getProperty("java.vm.name") + " "
				+ System.getProperty("java.version");
	}
	
	private String getServletInfo(ServletContext context) {
		return context.getServerInfo()
				+ " servlet api version "
				+ context.getMajorVersion() + "." + context.getMinorVersion()
				+ " " + context.getServletContextName();
	}
	
	private String getLicenseInfo() {
		return "license: " + license.getProduct() + " " + license.getVersion()
				+ ", " + "expires: " + license.getExpiration() + ", "
				+ "customer: " + license.getCustomer() + ", " + "contract: "
				+ license.getContract() + ", " + "options: "
				+ license.getOptions();
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {

		// The Spring root context is created before any of the logging or license work below.
		super.contextInitialized(event);
		
		log.info("-------------------");
		log.info("CONTEXT INITIALIZED");
		log.info("-------------------");
		log.info(getHostInfo());
		log.info(getPlatformInfo());
		log.info(getJavaInfo());
		log.info(getServletInfo(event.getServletContext()) + "\n");
		
    	// Scans the classpath for ImageIO plugins so that image readers and writers packaged with
    	// the web application become available.
    	ImageIO.scanForPlugins();
        
    	try {
	        String configPath = event.getServletContext().getInitParameter("calrinor.configuration");
	        // The license configuration location comes from the context init parameter; product,
	        // version and count are the fixed constants above.
	        handle = new RlmHandle(configPath, "", "");
	        license = new RlmLicense(handle, licenseProduct, licenseVersion, licenseCount);
	        log.info(getLicenseInfo());
	        event.getServletContext().setAttribute("license", license);
	        
        } catch (RlmException e) {
         	
        	log.error("Error encountered in acquiring license:", e);
        	// Setting a null attribute removes it, so after a failed checkout the "license"
        	// attribute is absent rather than left holding a stale value.
        	event.getServletContext().setAttribute("license", null);
        }
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {

		super.contextDestroyed(event);
		
		// Each resource is released only if it was obtained. The handle can be non-null while the
		// license is null when the checkout threw after the handle was created.
		if (license != null)
            license.checkin();

		if (handle != null)
	        handle.close();
		
		log.info("-----------------");
		log.info("CONTEXT DESTROYED");
		log.info("-----------------");
	}
	
}
