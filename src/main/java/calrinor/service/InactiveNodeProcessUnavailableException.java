/*
 * A ProcessUnavailableException carrying a message, so callers can catch this case separately.
 */
package calrinor.service;

import calrinor.process.ProcessUnavailableException;

@SuppressWarnings("serial")
public class InactiveNodeProcessUnavailableException extends ProcessUnavailableException {

	public InactiveNodeProcessUnavailableException(String message) {
		super(message);
	}

}
