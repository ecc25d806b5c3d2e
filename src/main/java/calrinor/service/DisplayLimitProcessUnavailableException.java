/*
 * A ProcessUnavailableException carrying a message, so callers can catch this case separately.
 */
package calrinor.service;

import calrinor.process.ProcessUnavailableException;

@SuppressWarnings("serial")
public class DisplayLimitProcessUnavailableException extends ProcessUnavailableException {

	public DisplayLimitProcessUnavailableException(String message) {
		super(message);
	}

}
