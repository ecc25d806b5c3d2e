/*
 * Minimal ServletConfig passed to PluginServlet.init, carrying the plugin name, the shared servlet
 * context and the plugin's properties file, which may be null. It defines no init parameters:
 * every lookup returns null and the name enumeration is empty.
 */
package calrinor.servlet;

import java.io.File;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class PluginServletConfig
	implements ServletConfig {
	/**
	 * An Enumeration with no elements; nextElement throws, as the Enumeration contract requires.
	 */
	private static class EmptyEnumerator implements Enumeration<String> {
		public boolean hasMoreElements() {
			return false;
		}

		public String nextElement() {
			throw new NoSuchElementException();
		}
	}

	private String name;
	private ServletContext context;
	private File properties;
	private EmptyEnumerator empty;

	public PluginServletConfig(String name,
							   ServletContext context,
							   File properties) {
		this.empty = new EmptyEnumerator();
		this.name = name;
		this.context = context;
		this.properties = properties;
	}

	public File getProperties() {
		return properties;
	}

	public String getInitParameter(String name) {
		return null;
	}
	
	public Enumeration getInitParameterNames() {
		return empty;
	}

	public ServletContext getServletContext() {
		return context;
	}

	public String getServletName() {
		return name;
	}
}
