/*
 * Resolves placeholders in a plugin's Spring context from that plugin's properties file, which it
 * reads from the PluginServletConfig passed in. setServletConfig must run before mergeProperties,
 * since it sets both the resource location and the file used in the log line. Merged properties
 * are logged at debug level with password-like values masked.
 */
package calrinor.servlet;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.web.context.ServletConfigAware;
import org.springframework.web.context.support.ServletContextPropertyPlaceholderConfigurer;

public class PluginPropertyLoader extends ServletContextPropertyPlaceholderConfigurer implements ServletConfigAware {
	private static Logger log = LoggerFactory.getLogger(PluginPropertyLoader.class);
	private File properties;
	
	public void setServletConfig(ServletConfig config) {
		// The cast throws ClassCastException for any other ServletConfig type, so this loader only
		// works inside a PluginServlet.
		PluginServletConfig plugin = (PluginServletConfig)config;
		properties = plugin.getProperties();
		setLocation(new FileSystemResource(properties));
	}
	
	@Override
	public Properties mergeProperties() throws IOException {
		Properties props = super.mergeProperties();

		// create a sanitized set of properties
		Properties censoredProperties = new Properties();
		Enumeration e = props.propertyNames();
		while(e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String value = props.getProperty(key);

			// censor any configuration properties containing the term "password"
			if(key.toLowerCase().contains("password")) {
				value = "[PROTECTED]";
			}

			censoredProperties.setProperty(key, value);
		}
		
		log.debug("loaded configuration properties from " + properties.getName() + " " + censoredProperties);
		
		// The unmasked properties are returned so placeholders get real values; the masked copy
		// exists only for the log.
		return props;
	}
}
