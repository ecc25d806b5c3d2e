/*
 * A checked exception that carries a message and, optionally, the cause behind it.
 */
package calrinor.util;

public class ShutdownException extends Exception {
	private static final long serialVersionUID = 1L;

	public ShutdownException(String message) {
		super(message);
	}

	public ShutdownException(String message, Throwable cause) {
		super(message, cause);
	}
}
