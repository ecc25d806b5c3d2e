/*
 * Spring Security token for a collaborator entering through a share key. The name and the
 * principal's username are the share key, and the details are the process id. The token counts as
 * authenticated exactly when a process id is present, since isAuthenticated ignores the inherited
 * flag. Credentials are always an empty string.
 */
package calrinor.controller;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

@SuppressWarnings("serial")
public class CollaborationAuthentication extends AbstractAuthenticationToken
{
	private String uuid;
	private String pid;
	private String client;

	private class Principal
	{
		public String getUsername()
		{
			return uuid;
		}
	}

	public CollaborationAuthentication(String uuid, String pid, String client, Collection<GrantedAuthority> authorities)
	{
		super(authorities);
		this.uuid = uuid;
		this.pid = pid;
		this.client = client;
	}

	public String getUuid()
	{
		return uuid;
	}

	public String getPid()
	{
		return pid;
	}

	public String getClient()
	{
		return client;
	}

	public Object getCredentials()
	{
		return "";
	}

	public String getName()
	{
		return uuid;
	}

	public Object getPrincipal()
	{
		return new Principal();
	}

	public boolean isAuthenticated()
	{
		return pid != null;
	}

	public Object getDetails()
	{
		return pid;
	}
}
