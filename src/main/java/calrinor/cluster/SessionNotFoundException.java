package calrinor.cluster;

/**
 * Raised when the session is not found.
 */
public class SessionNotFoundException extends ResourceNotFoundException {
	/**
	 * The message is the display name and session id, joined by a slash.
	 */
	public SessionNotFoundException(String message) {
		super(message);
	}

}
