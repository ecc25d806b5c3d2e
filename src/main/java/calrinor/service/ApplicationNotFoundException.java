/*
 * Checked exception that carries only a message string, with no cause.
 */
package calrinor.service;

public class ApplicationNotFoundException extends Exception {

	public ApplicationNotFoundException(String message) {
		super(message);
	}
}
