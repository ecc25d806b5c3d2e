/*
 * Registers one application's client map in a shared SupportedClientsMap under the application
 * name, and removes that entry on unregister. The setters must run before register. register
 * throws when the name is null or empty. When no client map was set, it only logs an error and
 * leaves the shared map unchanged.
 */
package calrinor.cluster;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupportedClients
{
	private static Logger log = LoggerFactory.getLogger(SupportedClients.class);

	private SupportedClientsMap supportedClients;
	private String application;
	private HashMap<String, String> clientMap;

	public void register()
	{
		if (StringUtils.isNotEmpty(application))
		{
			if (clientMap == null)
			{
				log.error("No clients have been defined for plugin: " + application);
			}
			else
			{
				supportedClients.put(application, clientMap);
			}
		}
		else
		{
			throw new RuntimeException("Supported client application name must be specified in plugin xml");
		}
	}

	public void unregister()
	{
		// This runs even if register stored nothing. HashMap.remove ignores a missing key.
		supportedClients.remove(application);
	}

	public SupportedClientsMap getSupportedClients()
	{
		return supportedClients;
	}

	public void setSupportedClients(SupportedClientsMap supportedClients)
	{
		this.supportedClients = supportedClients;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public HashMap<String, String> getClientMap()
	{
		return clientMap;
	}

	public void setClientMap(HashMap<String, String> clientMap)
	{
		this.clientMap = clientMap;
	}

}
