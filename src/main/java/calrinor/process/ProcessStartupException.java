/*
 * Unchecked exception for a failed process startup. Its four constructors take no arguments, a
 * message, a message with a cause, or a cause alone.
 */
package calrinor.process;

public class ProcessStartupException extends RuntimeException
{
	public ProcessStartupException() {
		super();
	}

	public ProcessStartupException(String message) {
		super(message);
	}

	public ProcessStartupException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProcessStartupException(Throwable cause) {
		super(cause);
	}
}
