/*
 * Builds a Spring Security ProviderManager from the authentication providers found in the tenant
 * context, followed by a fixed list of default providers. It then applies the configured event
 * publisher and credential-erasure flag to that manager. The tenant context manager and the
 * default providers must both be set before createAuthenticationManager is called, because that
 * method reads both without null checks. Each call builds a fresh provider list and a new manager.
 */
package calrinor.servlet;

import java.util.LinkedList;
import java.util.List;

import org.springframework.security.authentication.AuthenticationEventPublisher;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.ProviderManager;

public class AuthenticationManagerFactory {

	// injected
	
	private TenantContextManager tenantContextManager = null;
	
	private List<AuthenticationProvider> defaultProviders;
	private boolean eraseCredentialsAfterAuthentication;
	private AuthenticationEventPublisher authenticationEventPublisher;

	// properties
	
	public TenantContextManager getTenantContextManager() {
		return tenantContextManager;
	}

	public void setTenantContextManager(TenantContextManager tenantContextManager) {
		this.tenantContextManager = tenantContextManager;
	}

	public List<AuthenticationProvider> getDefaultProviders() {
		return defaultProviders;
	}

	public void setDefaultProviders(List<AuthenticationProvider> defaultProviders) {
		this.defaultProviders = defaultProviders;
	}

	public boolean isEraseCredentialsAfterAuthentication() {
		return eraseCredentialsAfterAuthentication;
	}

	public void setEraseCredentialsAfterAuthentication(
			boolean eraseCredentialsAfterAuthentication) {
		this.eraseCredentialsAfterAuthentication = eraseCredentialsAfterAuthentication;
	}

	public AuthenticationEventPublisher getAuthenticationEventPublisher() {
		return authenticationEventPublisher;
	}

	public void setAuthenticationEventPublisher(
			AuthenticationEventPublisher authenticationEventPublisher) {
		this.authenticationEventPublisher = authenticationEventPublisher;
	}

	// interface
	
	public AuthenticationManager createAuthenticationManager() {
		// The lookup returns plain objects, so only those that really are AuthenticationProvider
		// instances are kept and anything else is silently skipped.
		List<Object> providerObjs = tenantContextManager.getBeansOfType(AuthenticationProvider.class); 
		List<AuthenticationProvider> providers = new LinkedList<AuthenticationProvider>();
		for (Object o : providerObjs) {
			if (AuthenticationProvider.class.isInstance(o)) {
				providers.add((AuthenticationProvider)o);
			}
		}
		// Defaults are appended after the tenant providers, and ProviderManager tries providers in
		// list order, so a tenant provider gets the first chance to authenticate. For example,
		// tenant providers [T1] and defaults [D1, D2] give the order T1, D1, D2.
		providers.addAll(defaultProviders);
		ProviderManager manager = new ProviderManager(providers);
		manager.setAuthenticationEventPublisher(authenticationEventPublisher);
		manager.setEraseCredentialsAfterAuthentication(eraseCredentialsAfterAuthentication);
		return manager;
	}
	

}
