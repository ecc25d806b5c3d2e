/*
 * Grants and releases licenses with no limit: acquire hands back the client itself as the license
 * object, and release only logs the call.
 */
package calrinor.process;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.service.Client;
import calrinor.service.LicenseException;
import calrinor.service.LicenseManager;

public class DefaultLicenseManager implements LicenseManager {
	private static Logger log = LoggerFactory.getLogger(DefaultLicenseManager.class);

	public Object acquire(Client client) throws LicenseException {
		log.debug("acquire license for " + client);
		return client;
	}

	public void release(Client client, Object license) throws LicenseException {
		log.debug("release license for " + client);
	}
}
