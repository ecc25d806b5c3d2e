/*
 * A ResourceNotFoundException that carries only a message, used for connection lookups.
 */
package calrinor.service;

import calrinor.cluster.ResourceNotFoundException;

@SuppressWarnings("serial")
public class ConnectionNotFoundException extends ResourceNotFoundException {

	public ConnectionNotFoundException(String message) {
		super(message);
	}

}
