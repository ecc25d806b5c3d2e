/*
 * Reads a username and a password from two HTTP request parameters, named "username" and
 * "password" unless the setters change them before requests arrive. getParameters returns the same
 * two names, so callers can see which parameters carry credentials.
 */
package calrinor.servlet;

import javax.servlet.http.HttpServletRequest;

public class UsernamePasswordCredentialsSource implements
		RequestParameterCredentialsSource {
	private String usernameParameter = "username";
	private String passwordParameter = "password";

	/**
	 * Set the username request parameter
	 * 
	 * @param usernameParameter
	 */
	public void setUsernameParameter(String usernameParameter) {
		this.usernameParameter = usernameParameter;
	}

	/**
	 * Set the password request parameter
	 * 
	 * @param passwordParameter
	 */
	public void setPasswordParameter(String passwordParameter) {
		this.passwordParameter = passwordParameter;
	}

	@Override
	public Credentials getCredentials(HttpServletRequest request) {
		// getParameter returns null for a missing parameter, so either Credentials value may be
		// null.
		return new Credentials(request.getParameter(usernameParameter),
				request.getParameter(passwordParameter));
	}

	@Override
	public String[] getParameters() {
		return new String[] { usernameParameter, passwordParameter };
	}
}
