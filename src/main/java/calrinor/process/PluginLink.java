/*
 * Describes one launchable plugin link and turns it into URLs. getGeneratedLinks maps client names
 * to launch links and uses a single "default" entry when a fixed path is set. register and
 * unregister pass the link to its PluginLinkRegistry, so setRegistry must be called first. clone
 * gives a copy that shares the same registry and supportedClients objects with the source.
 */
package calrinor.process;

import java.util.HashMap;

import org.h2.util.StringUtils;

import calrinor.cluster.SupportedClients;
import calrinor.util.Registerable;

public class PluginLink implements Registerable, Cloneable {
	private PluginLinkRegistry registry;
	private String name;
	private String description;
	private String path;
	private String image;
	private String role;
	private SupportedClients supportedClients;
	private boolean isUnmanaged;
	private boolean isUnmanagedOnly;
	
	public SupportedClients getSupportedClients() {
		return supportedClients;
	}
	
	public void setSupportedClients(SupportedClients supportedClients) {
		this.supportedClients = supportedClients;
	}
	
	public void setRegistry(PluginLinkRegistry registry) {
		this.registry = registry;
	}
	
	public PluginLinkRegistry getRegistry() {
		return registry;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	
	public void setImage(String image) {
		this.image = image;
	}
	
	public String getImage() {
		return image;
	}
	
	public void setRole(String role) {
		this.role = role;
	}
	
	public String getRole() {
		return role;
	}
	
	/**
	 * Result is a new map on every call. With no path it holds one entry per matching client key;
	 * otherwise it holds exactly one entry, keyed "default".
	 */
	public HashMap<String, String> getGeneratedLinks() {
		HashMap<String, String> links = new HashMap<String, String>();
		
		// A null or empty path selects generated links. When supportedClients is also null, the
		// else branch is taken and the map gets "default" mapped to that null or empty path.
		if ( StringUtils.isNullOrEmpty(path) && supportedClients != null) {
			HashMap<String, String> clients = supportedClients.getClientMap();
			
			if (clients != null)
				for (String client : clients.keySet())
					if ("html5,silverlight,flex".contains(client))
					{
						// For example, application "viewer" and client "html5" give
						// "/calrinor/app?name=viewer&client=html5".
						String link = String.format("/calrinor/app?name=%s&client=%s",
								supportedClients.getApplication(), client );
						
						// When the link is unmanaged, the example link becomes
						// "/calrinor/app?name=viewer&client=html5&unmanaged=true".
						if (isUnmanaged)
							link += "&unmanaged=true";
						links.put(client, link);
					}
		} else {
			links.put("default", path);
		}
		return links;
	}
	
	@Override
	public void register() {
		registry.register(this);
	}
	
	@Override
	public void unregister() {
		registry.unregister(this);
	}
	
	@Override
	public Object clone() {
		PluginLink copy = new PluginLink();
		copy.registry = this.registry;
		copy.name = this.name;
		copy.description = this.description;
		copy.path = this.path;
		copy.image = this.image;
		copy.role = this.role;
		copy.supportedClients = this.supportedClients;
		copy.isUnmanaged = this.isUnmanaged;
		copy.isUnmanagedOnly = this.isUnmanagedOnly;
		return copy;
	}

	public void setIsUnmanaged(boolean isUnmanaged) {
		this.isUnmanaged = isUnmanaged;
	}

	public boolean getIsUnmanaged() {
		return isUnmanaged;
	}

	public void setIsUnmanagedOnly(boolean isUnmanagedOnly) {
		this.isUnmanagedOnly = isUnmanagedOnly;
	}
	
	public boolean getIsUnmanagedOnly() {
		return isUnmanagedOnly;
	}

}
