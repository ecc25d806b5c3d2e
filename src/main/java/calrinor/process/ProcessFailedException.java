/*
 * Checked exception that always carries a message together with the underlying cause.
 */
package calrinor.process;

public class ProcessFailedException extends Exception
{
	public ProcessFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
