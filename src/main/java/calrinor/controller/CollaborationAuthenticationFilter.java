/*
 * Authenticates collaborators who open a share link under /calrinor/share/, turning a share key
 * and password into a CollaborationAuthentication. attemptAuthentication finds the share in
 * ShareList and checks that its process still exists and has fewer connections than the license
 * allows. It then either returns the token, or redirects to the password page or sends an error
 * and returns null. The success handler looks the share up again, rechecks the process and
 * redirects to the process URL, switching mobile clients to an app-specific scheme.
 * setFilterChainProxy inserts this filter into the security chain. requiresAuthentication skips
 * the password and resolveUrl pages and DELETE requests.
 */
package calrinor.controller;

import com.reprisesoftware.rlm.RlmLicense;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

import calrinor.cluster.Cluster;
import calrinor.cluster.SupportedClientsMap;
import calrinor.process.ProcessNotFoundException;
import calrinor.process.ProcessURL;
import calrinor.service.Connection;
import calrinor.service.Service;
import calrinor.util.LicenseParser;

public class CollaborationAuthenticationFilter extends AbstractAuthenticationProcessingFilter
{
	private static Logger log = LoggerFactory.getLogger(CollaborationAuthenticationFilter.class);

	private ShareList shares;
	private Cluster cluster;

	protected CollaborationAuthenticationFilter()
	{
		// This prefix is the filterProcessesUrl that requiresAuthentication appends to the context
		// path.
		super("/calrinor/share/");

		// Failure only logs and writes nothing to the response.
		setAuthenticationFailureHandler(new AuthenticationFailureHandler()
		{
			public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException,
					ServletException
			{
				log.error("Unable to authenticate for collaboration plugin");
			}
		});

		setAuthenticationSuccessHandler(new AuthenticationSuccessHandler()
		{
			public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException,
					ServletException
			{
				// getName is the share key. The share or its process may have ended since
				// attemptAuthentication, so both are checked again before redirecting.
				String shareKey = authentication.getName();
				Share share = shares.getShare(shareKey);
				if (share == null)
				{
					response.sendError(HttpServletResponse.SC_NOT_FOUND, "Session is no longer available: " + shareKey);
					return;
				}
				String url = share.getProcessUrl();
				ProcessURL processUrl = new ProcessURL(url);
				String display = processUrl.getDisplay();
				String sessionId = processUrl.getSession();
				String pid = processUrl.getProcessId();
				// We don't want to add a collaborator to a ended process
				try
				{
					cluster.getProcess(display, sessionId, pid);
				}
				catch (ProcessNotFoundException e)
				{
					response.sendError(HttpServletResponse.SC_NOT_FOUND, "Session is no longer available: " + shareKey);
					return;
				}

				CollaborationAuthentication collaboration = (CollaborationAuthentication) authentication;
				String client = null;
				if (collaboration != null)
				{
					client = collaboration.getClient();
					if (client != null)
						processUrl.setClient(client);
				}
				// For "ios" or "android", an app named Viewer gets the scheme viewer and a
				// JSESSIONID query holding this servlet session's id. "html5" leaves the scheme
				// unchanged.
				if (client != null && Arrays.asList(SupportedClientsMap.MOBILE.split(",")).contains(client))
				{
					processUrl.setScheme(processUrl.getAppName().toLowerCase());
					processUrl.addQuery("JSESSIONID", request.getSession().getId());
				}
				response.sendRedirect(processUrl.toString());
			}
		});
	}

	public void setFilterChainProxy(FilterChainProxy filterChainProxy)
	{
		filterChainProxy.getFilterChainMap();
		List<Filter> filters = filterChainProxy.getFilters("/**");

		// insert the collaboration authentication filter at position 4 of the chain
		filters.add(4, this);
	}

	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response) throws AuthenticationException, IOException,
			ServletException
	{
		// the share key is the last segment of the path info
		String path = request.getPathInfo();
		// The share key is the last path segment: "/share/abc123" gives "abc123", and a trailing
		// slash gives an empty key.
		String uuid = path.substring(path.lastIndexOf("/") + 1);
		Share share = shares.getShare(uuid);
		if (share != null)
		{
			ProcessURL processUrl = new ProcessURL(share.getProcessUrl());
			String pid = share.getProcessId();
			String display = processUrl.getDisplay();
			String sessionId = processUrl.getSession();
			try
			{
				// enforce session connection limits
				Service process = cluster.getProcess(display, sessionId, pid);
				// The limit is checked before the password. With a license limit of 3 and 3
				// existing connections, the answer is 403 even when the password is right.
				ArrayList<Connection> connections = new ArrayList<Connection>(process.getConnections());
				int collabLimit = LicenseParser.getConnectionsPerSession((RlmLicense) request.getSession().getServletContext().getAttribute("license"));
				if (connections.size() >= collabLimit)
				{
					response.sendError(403, "No more collaborators are allowed in this session");
					return null;
				}
			}
			catch (ProcessNotFoundException e)
			{
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "Session is no longer available: " + uuid);
				return null;
			}
			// The password is compared as plain equal strings. A missing share_password parameter
			// redirects without the error flag, while a wrong one adds error=true.
			String password = request.getParameter("share_password");
			if ((password != null) && password.equals(share.getPassword()))
			{
				String client = request.getParameter("client");
				log.debug("Selected client: " + client);
				List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
				// Grants the process id, the share key and the collaborator role as authorities.
				authorities.add(new SimpleGrantedAuthority(pid));
				authorities.add(new SimpleGrantedAuthority(uuid));
				authorities.add(new SimpleGrantedAuthority("ROLE_CALRINOR_COLLABORATOR"));
				log.info("Authenticated collaborator " + uuid + " for pid " + pid);
				return new CollaborationAuthentication(uuid, pid, client, authorities);
			}
			String redirectUrl = "/calrinor/share/password?shareKey=" + uuid;
			if (password != null)
			{
				redirectUrl += "&error=true";
			}
			response.sendRedirect(redirectUrl);
		}
		else
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Session not found: " + uuid);
		}
		// Returning null tells the base filter that authentication is unfinished, so neither
		// handler runs and the chain stops with the redirect or error already sent.
		return null;
	}

	@Override
	@Autowired
	@Qualifier("authenticationManager")
	public void setAuthenticationManager(AuthenticationManager authenticationManager)
	{
		super.setAuthenticationManager(authenticationManager);
	}

	public ShareList getShares()
	{
		return shares;
	}

	public void setShares(ShareList shares)
	{
		this.shares = shares;
	}

	public void setCluster(Cluster cluster)
	{
		this.cluster = cluster;
	}

	/**
	 * The password and resolveUrl pages and every DELETE pass through untouched. Any other request
	 * is processed when its URI starts with the context path plus /calrinor/share/.
	 */
	@Override
	protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response)
	{
		String uri = request.getRequestURI();
		if (uri.startsWith("/calrinor/share/password"))
		{
			return false;
		}
		if (uri.startsWith("/calrinor/share/resolveUrl"))
		{
			return false;
		}
		if (request.getMethod().equals("DELETE"))
			return false;
		return (uri.startsWith(request.getContextPath() + this.getFilterProcessesUrl()));
	}
}
