package calrinor.util;

import org.springframework.http.HttpStatus;

/**
 * An error to be answered with an HTTP status; its reason is the message or the cause's text.
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	private HttpStatus status;

	public HttpException(HttpStatus status, String reason) {
		super(reason);
		this.status = status;
	}

	public HttpException(HttpStatus status, Throwable cause) {
		// Falls back to the cause's toString when it has no message, so the reason is set even
		// then.
		super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
		this.status = status;
	}

	public int getCode() {
		return status.value();
	}

	public String getReason() {
		return getMessage();
	}

	public String getDescription() {
		return status.getReasonPhrase();
	}

	public String getType() {
		// The cause's class when there is one, else this exception's.
		return (getCause() != null ? getCause() : this).getClass().getName();
	}

	@Override
	public String toString() {
		// e.g. "404 Not Found: java.io.FileNotFoundException: x".
		return getCode() + " " + getDescription() + ": " + getType() + ": " + getReason();
	}
}
