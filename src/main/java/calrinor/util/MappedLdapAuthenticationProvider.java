/*
 * Authenticates users against an LDAP directory by delegating to Spring Security's
 * LdapAuthenticationProvider, which afterPropertiesSet assembles from four parts. Those parts are
 * the context source, the user search, the authenticator and the authorities populator. Each part
 * may be injected ready-made; if it is left null, it is built from the plain settings. Each later
 * part uses the parts built before it, so the order of the steps matters. authenticate and
 * supports only forward to the assembled provider, so afterPropertiesSet must run before either is
 * called.
 */
package calrinor.util;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.ldap.DefaultSpringSecurityContextSource;
import org.springframework.security.ldap.authentication.BindAuthenticator;
import org.springframework.security.ldap.authentication.LdapAuthenticationProvider;
import org.springframework.security.ldap.authentication.LdapAuthenticator;
import org.springframework.security.ldap.search.FilterBasedLdapUserSearch;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

public class MappedLdapAuthenticationProvider implements
		AuthenticationProvider, InitializingBean {

	private static Logger log = LoggerFactory
			.getLogger(MappedLdapAuthenticationProvider.class);

	// API
	private LdapContextSource ldapServer;
	private FilterBasedLdapUserSearch ldapUserSearch;
	private LdapAuthenticator ldapAuthenticator;
	private LdapAuthoritiesPopulator ldapAuthoritiesPopulator;

	// Impl
	private LdapAuthenticationProvider ldapAuthenticationProvider;
	/**
	 * The URL and bind credentials are used only when no ldapServer is injected.
	 */
	private String serverUrl;
	private String serverUsername;
	private String serverPassword;
	/**
	 * The user search settings are used only when ldapUserSearch is null. In the filter, {0}
	 * stands for the login name, following Spring Security's FilterBasedLdapUserSearch.
	 */
	private String userSearchBase;
	private String userSearchFilter;
	/**
	 * The group settings and roleMap reach only the default MappedLdapAuthoritiesPopulator; an
	 * injected populator ignores them.
	 */
	private String groupSearchBase;
	private String groupSearchFilter;
	private Map<String, String> roleMap;

	/**
	 * Once a ready-made part is injected, the plain settings that would otherwise build that part
	 * are ignored.
	 */
	public void setLdapServer(LdapContextSource ldapServer) {
		this.ldapServer = ldapServer;
	}

	public void setLdapUserSearch(FilterBasedLdapUserSearch ldapUserSearch) {
		this.ldapUserSearch = ldapUserSearch;
	}

	public void setLdapAuthenticator(LdapAuthenticator ldapAuthenticator) {
		this.ldapAuthenticator = ldapAuthenticator;
	}

	public void setLdapAuthoritiesPopulator(
			LdapAuthoritiesPopulator ldapAuthoritiesPopulator) {
		this.ldapAuthoritiesPopulator = ldapAuthoritiesPopulator;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setServerUsername(String serverUsername) {
		this.serverUsername = serverUsername;
	}

	public void setServerPassword(String serverPassword) {
		this.serverPassword = serverPassword;
	}

	public void setUserSearchBase(String userSearchBase) {
		this.userSearchBase = userSearchBase;
	}
	
	public void setUserSearchFilter(String userSearchFilter) {
		this.userSearchFilter = userSearchFilter;
	}
	
	public void setGroupSearchBase(String groupSearchBase) {
		this.groupSearchBase = groupSearchBase;
	}

	public void setGroupSearchFilter(String groupSearchFilter) {
		this.groupSearchFilter = groupSearchFilter;
	}

	public void setRoleMap(Map<String, String> roleMap) {
		this.roleMap = roleMap;
		log.debug("set role map " + roleMap);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		
		// Initialize ldapServer object
		if (ldapServer == null) {
			// Builds a context source that binds with the service account. It is created here
			// rather than by the container, so afterPropertiesSet is called by hand.
			ldapServer = new DefaultSpringSecurityContextSource(serverUrl);
			ldapServer.setUserDn(serverUsername);
			ldapServer.setPassword(serverPassword);
			ldapServer.afterPropertiesSet();
			log.debug("using default ldap server " + ldapServer);
		} else {
			log.debug("using configured ldap server " + ldapServer);
		}
			
		// Initialize ldapUserSearch object
		if (ldapUserSearch == null) {
			// This step uses the context source chosen above, so it has to come after that step.
			ldapUserSearch = new FilterBasedLdapUserSearch(userSearchBase, userSearchFilter, ldapServer);
			log.debug("using filter based ldap user search " + ldapUserSearch);			
		} else {
			log.debug("using configured ldap user search " + ldapUserSearch);				
		}
				
		// Initialize ldapAuthenticator object
		if (ldapAuthenticator == null) {
			// BindAuthenticator checks the password by binding to the directory as the user that
			// ldapUserSearch finds.
			BindAuthenticator bindAuthenticator = new BindAuthenticator(ldapServer);
			bindAuthenticator.setUserSearch(ldapUserSearch);
			bindAuthenticator.afterPropertiesSet();
			ldapAuthenticator = bindAuthenticator;
			log.debug("using bind authenticator " + ldapAuthenticator);			
		} else {
			log.debug("using configured authenticator " + ldapAuthenticator);				
		}
		
		// Initialize ldapAuthoritiesPopulator object
		if (ldapAuthoritiesPopulator == null) {
			// The populator shares the same context source and receives the group settings and
			// role map.
			MappedLdapAuthoritiesPopulator mappedAuthoritiesPopulator = new MappedLdapAuthoritiesPopulator();
			mappedAuthoritiesPopulator.setLdapServer(ldapServer);
			mappedAuthoritiesPopulator.setGroupSearchBase(groupSearchBase);
			mappedAuthoritiesPopulator.setGroupSearchFilter(groupSearchFilter);
			mappedAuthoritiesPopulator.setRoleMap(roleMap);
			mappedAuthoritiesPopulator.afterPropertiesSet();
			ldapAuthoritiesPopulator = mappedAuthoritiesPopulator;
			log.debug("using mapped authorities populator " + ldapAuthoritiesPopulator);
		} else {
			log.debug("using configured authorities populator " + ldapAuthoritiesPopulator);				
		}
		
		// Initialize ldapAuthenticationProvider object
		ldapAuthenticationProvider = new LdapAuthenticationProvider(
				ldapAuthenticator, ldapAuthoritiesPopulator);
		log.debug("using authentication provider "
				+ ldapAuthenticationProvider);
	}

	@Override
	public Authentication authenticate(Authentication authentication)
			throws AuthenticationException {
		// Hands the request to the provider built in afterPropertiesSet; a failed bind comes back
		// from it as an AuthenticationException.
		return ldapAuthenticationProvider.authenticate(authentication);
	}

	@Override
	public boolean supports(Class<? extends Object> authentication) {
		// The delegate decides which tokens are supported; in Spring Security this provider
		// accepts username and password tokens.
		return ldapAuthenticationProvider.supports(authentication);
	}
}
