/*
 * A checked exception for license failures that always carries a message and a cause.
 */
package calrinor.service;

@SuppressWarnings("serial")
public class LicenseException extends Exception {

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}

}
