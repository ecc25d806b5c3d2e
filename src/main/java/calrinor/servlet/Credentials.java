/*
 * Holds a username and password pair, set once in the constructor and read back only through
 * getters.
 */
package calrinor.servlet;

public class Credentials {
	private String username;
	private String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
