/*
 * Checked exception used when a process cannot be obtained; it wraps either a message or another
 * exception.
 */
package calrinor.process;

public class ProcessUnavailableException extends Exception {
	public ProcessUnavailableException(String message) {
		super(message);
	}

	public ProcessUnavailableException(Exception e) {
		super(e);
	}

}
