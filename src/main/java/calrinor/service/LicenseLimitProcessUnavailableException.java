/*
 * A ProcessUnavailableException that wraps the exception that caused it.
 */
package calrinor.service;

import calrinor.process.ProcessUnavailableException;

@SuppressWarnings("serial")
public class LicenseLimitProcessUnavailableException extends ProcessUnavailableException {

	public LicenseLimitProcessUnavailableException(Exception cause) {
		super(cause);
	}

}
