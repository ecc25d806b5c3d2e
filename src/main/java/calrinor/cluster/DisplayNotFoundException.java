package calrinor.cluster;

/**
 * Raised when the display is not found.
 */
public class DisplayNotFoundException extends ResourceNotFoundException {
	/**
	 * The message is the display name that was looked up.
	 */
	public DisplayNotFoundException(String message) {
		super(message);
	}
}
