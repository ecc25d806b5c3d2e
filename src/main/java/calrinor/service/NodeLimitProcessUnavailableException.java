package calrinor.service;

import calrinor.process.ProcessUnavailableException;

/**
 * Exception class indicating that a service process could not be obtained because a node limit has been reached.
 */
public class NodeLimitProcessUnavailableException extends ProcessUnavailableException {

	/**
	 * Carries only a message; callers catch it as a ProcessUnavailableException.
	 */
	public NodeLimitProcessUnavailableException(String message) {
		super(message);
	}
}
