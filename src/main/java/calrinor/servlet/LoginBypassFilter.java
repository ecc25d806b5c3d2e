/*
 * Servlet filter that supplies fixed credentials to unauthenticated requests. It makes each such
 * request report a Basic Authorization header built from the username and password init
 * parameters, so downstream authentication sees a login attempt with them. Requests that already
 * carry a user principal, and every request when either parameter is missing, pass through
 * unchanged.
 */
package calrinor.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.crypto.codec.Base64;

public class LoginBypassFilter implements Filter {

	// static...
	
	private static Logger log = LoggerFactory.getLogger(LoginBypassFilter.class);

	// fields...
	
	private String username;
	private String password;
	
	// interface...
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		username = getParam(config, "username");
		password = getParam(config, "password");
	}

	private String getParam(FilterConfig config, String paramName) {
		String param = config.getInitParameter(paramName);
		// Missing and empty parameters are treated alike; both yield null, which disables the
		// wrapping in doFilter.
		if (param == null || param.length() == 0) {
			log.error("Missing loging bypass filter init parameter: {}", paramName);
			return null;
		}
		return param;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest httpReq = (HttpServletRequest)request;
		// Wrapping happens only when both credentials are configured and the container has not
		// already authenticated the request.
		if (username != null && password != null && httpReq.getUserPrincipal() == null) {
			chain.doFilter(new RequestWrapper(httpReq), response);
		} else {
			log.warn("username and/or password parameters are not configured for the login bypass filter");
			chain.doFilter(request, response);
		}
		
	}
	
	// supplies a Basic Authorization header built from the configured credentials
	private class RequestWrapper extends HttpServletRequestWrapper {

		public RequestWrapper(HttpServletRequest request) {
			super(request);
		}
		
		@Override
		public String getHeader(String name) {
			if ("Authorization".equals(name)) {
				byte[] encodedBytes = null;
				try {
					// The header value is "Basic " plus the Base64 of "username:password". For
					// example, "demo" and "pw" give "Basic ZGVtbzpwdw==". UTF-8 is a charset every
					// Java runtime must support, so the wrapped exception is not expected in
					// practice.
					encodedBytes = Base64.encode((username + ":" + password).getBytes("UTF8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				return "Basic " + new String(encodedBytes, Charset.forName("UTF8"));
			} else {
				return super.getHeader(name);
			}
		}
		
	}

}
