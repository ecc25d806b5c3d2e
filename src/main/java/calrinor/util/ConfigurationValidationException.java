/*
 * Checked exception holding only a message; callers must declare or catch it.
 */
package calrinor.util;

public class ConfigurationValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationValidationException(String message) {
		super(message);
	}
}
