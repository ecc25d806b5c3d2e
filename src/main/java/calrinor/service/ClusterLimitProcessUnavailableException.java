/*
 * A ProcessUnavailableException subtype carrying only a message, so callers can catch this case
 * separately.
 */
package calrinor.service;

import calrinor.process.ProcessUnavailableException;

public class ClusterLimitProcessUnavailableException extends ProcessUnavailableException {

	public ClusterLimitProcessUnavailableException(String message) {
		super(message);
	}
}
