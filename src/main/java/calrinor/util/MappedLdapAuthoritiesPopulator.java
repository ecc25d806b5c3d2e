/*
 * Gets a user's directory groups as ROLE_ authorities through a DefaultLdapAuthoritiesPopulator,
 * then adds the roles that roleMap lists for each group. The setters configure the server, the
 * search base and the filter first, and afterPropertiesSet builds the populator from them. Only
 * then can getGrantedAuthorities run, because before that populator is null.
 */
package calrinor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;
import org.springframework.security.ldap.userdetails.LdapAuthoritiesPopulator;

/**
 * Gives a user the roles of the directory groups he belongs to, plus the roles that roleMap maps
 * each group to (comma separated), as MappedJdbcUserService does for database roles.
 */
public class MappedLdapAuthoritiesPopulator implements LdapAuthoritiesPopulator, InitializingBean {

	private static Logger log = LoggerFactory.getLogger(MappedLdapAuthoritiesPopulator.class);
	private static final String ROLE_PREFIX = "ROLE_";

	private LdapContextSource ldapServer;
	private String groupSearchBase;
	private String groupSearchFilter;
	private Map<String, String> roleMap;
	private DefaultLdapAuthoritiesPopulator populator;

	public void setLdapServer(LdapContextSource ldapServer) {
		this.ldapServer = ldapServer;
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
		// The filter is replaced only when one was set, so the populator otherwise keeps its own
		// default filter.
		populator = new DefaultLdapAuthoritiesPopulator(ldapServer, groupSearchBase);
		if (groupSearchFilter != null) {
			populator.setGroupSearchFilter(groupSearchFilter);
		}
		// Group names keep their case and always start with ROLE_, so the roleMap keys match the
		// group names exactly and the prefix can be cut by its length further down.
		populator.setConvertToUpperCase(false);
		populator.setRolePrefix(ROLE_PREFIX);
	}

	@Override
	public Collection<? extends GrantedAuthority> getGrantedAuthorities(DirContextOperations userData, String username) {
		// The result is copied into a new list so that mapped roles can be added to it.
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>(populator.getGrantedAuthorities(userData, username));
		if (roleMap != null) {
			// Mapped roles are collected apart and added after the loop, because adding to
			// authorities while iterating over it would throw ConcurrentModificationException.
			List<GrantedAuthority> mappedList = new ArrayList<GrantedAuthority>();
			for (GrantedAuthority authority : authorities) {
				// For example, group "admins" arrives as "ROLE_admins" and becomes "admins". A map
				// entry of "CALRINOR_ADMIN, CALRINOR_USER" then adds ROLE_CALRINOR_ADMIN and
				// ROLE_CALRINOR_USER, once each role is trimmed.
				String name = authority.getAuthority().substring(ROLE_PREFIX.length());
				String mapped = roleMap.get(name);
				if (mapped != null) {
					for (String role : mapped.split(",")) {
						log.debug("adding mapped role " + role + " for " + name);
						mappedList.add(new SimpleGrantedAuthority(ROLE_PREFIX + role.trim()));
					}
				}
			}
			// The result is a list, not a set, so a mapped role that equals a group's role appears
			// twice.
			authorities.addAll(mappedList);
		}
		log.debug("user " + username + " has authorities " + authorities);
		return authorities;
	}
}
