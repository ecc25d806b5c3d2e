/*
 * Checked exception that carries only a message and no cause.
 */
package calrinor.util;

public class ConfigurationErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConfigurationErrorException(String message) {
		super(message);
	}
}
