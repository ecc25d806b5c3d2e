/*
 * A checked exception built from a message, with or without an underlying cause.
 */
package calrinor.util;

public class StartupException extends Exception {
	private static final long serialVersionUID = 1L;

	public StartupException(String message) {
		super(message);
	}

	public StartupException(String message, Throwable cause) {
		super(message, cause);
	}
}
