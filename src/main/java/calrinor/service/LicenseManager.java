/*
 * Hands a license object to a client and takes it back; both calls may throw LicenseException.
 */
package calrinor.service;

public interface LicenseManager {

	public Object acquire(Client owner) throws LicenseException;
	
	public void release(Client owner, Object license) throws LicenseException;
	
}
