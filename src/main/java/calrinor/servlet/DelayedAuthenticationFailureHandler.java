/*
 * Slows responses to failed logins by sleeping on the request thread for a configurable delay. It
 * logs the user name and remote host before the sleep, then lets the standard Spring handler
 * perform its usual failure redirect or error.
 */
package calrinor.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;

import calrinor.util.Timeout;

public class DelayedAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {
	
	private static Logger log = LoggerFactory.getLogger(DelayedAuthenticationFailureHandler.class);
	
	//properties...

	private Timeout delay = new Timeout(1000L);	//default one second
	
	/**
	 * Replaces the one-second default; for example, a Timeout of 3000 ms holds each failed login's
	 * response for three seconds.
	 */
	public void setAuthenticationFailureDelay(Timeout delay) {
		this.delay = delay;
	}
	
	// interface

	@Override
	public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {

		String username = "UNKNOWN";
		if (exception.getAuthentication() != null) {
			username = exception.getAuthentication().getName();
		}
		log.warn(exception.getMessage() + " for user '" + username
				+ "' from " + request.getRemoteHost() + "/"
				+ request.getRemoteAddr() + "; delaying for "
				+ delay.getMilliseconds() + "ms after authentication failure");
		try {
			// If the sleep is interrupted, the interrupt flag is restored and the failure is still
			// handled at once, with the rest of the delay skipped.
			Thread.sleep(delay.getMilliseconds());
		} catch (InterruptedException x) {
			Thread.currentThread().interrupt();
		}
		super.onAuthenticationFailure(request, response, exception);

	}

}
