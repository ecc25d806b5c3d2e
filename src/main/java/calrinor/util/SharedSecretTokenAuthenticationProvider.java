package calrinor.util;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Provider to authenticate a user by a shared secret token given as the credentials
 * of a filtered username.
 */
public class SharedSecretTokenAuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {
	
	/**
	 * Instance field, not static.
	 */
	public final String DEFAULT_USERNAME_FILTER = "authtoken";
	private String usernameFilter = DEFAULT_USERNAME_FILTER;
	
	/**
	 * Empty by default, so the provider stays disabled until setSecret is called.
	 */
	private String secret = "";
	
	/**
	 * Get the username token for checking.
	 * 
	 * @return String token
	 */
	public String getUsernameFilter()
	{
		return usernameFilter;
	}
	/**
	 * Set the token to check for in the username.
	 * 
	 * @param usernameFilter String token
	 */
	public void setUsernameFilter(String usernameFilter )
	{
		this.usernameFilter = usernameFilter;
	}
	
	/**
	 * Set the shared secret for validating the token; an empty secret disables this provider.
	 * 
	 * @param secret String
	 */
	public void setSecret(String secret)
	{
		this.secret = secret;
	}
	
	@Override
	protected void additionalAuthenticationChecks(UserDetails userDetails, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException 
	{
		// no checks required  
	}

	@Override
	protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
		return null; // should never be called
	}
	
	private Boolean disabled()
	{
		return this.secret.isEmpty();
	}
	
	@Override
	public Authentication authenticate(Authentication authentication) throws AuthenticationException {
		// Returning null tells the Spring ProviderManager to try other providers. That happens
		// when disabled or when the name isn't the filter name.
		if ( authentication == null ||  this.disabled() ) { return null; }
		if ( !usernameFilter.equals(authentication.getName())) { return null; }
		
		try
		{
			// A malformed token returns null. A well-formed token that is expired or has a wrong
			// hash throws BadCredentialsException, which ends authentication.
			SharedSecretToken ss =  new SharedSecretToken(authentication.getCredentials().toString());
			if(!ss.isValid(this.secret))
			{
				throw new BadCredentialsException("Authentication Failed");
			}
			
			// The authenticated name is the one inside the token, not the filter name.
			return new UsernamePasswordAuthenticationTokenBuilder(ss.getUsername(), "", authentication.getCredentials()).build();
		}
		catch (InvalidTokenException e)
		{
			return null;
		}
	}
}
