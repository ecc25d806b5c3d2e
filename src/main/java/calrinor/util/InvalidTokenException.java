/*
 * Checked exception that wraps a cause and takes the cause's toString as its message.
 */
package calrinor.util;

public class InvalidTokenException extends Exception {
	public InvalidTokenException(Exception e) {
		super(e);
	}
}
