/*
 * Loads authorities through Spring Security's JDBC user service and then adds extra roles from a
 * role map, keeping the original roles. Each authority has the prefix removed and is looked up in
 * the map, and each comma-separated value becomes a new prefixed authority. For example, with the
 * prefix "ROLE_" and the map {ADMIN: "USER,AUDIT"}, ROLE_ADMIN yields ROLE_ADMIN, ROLE_USER and
 * ROLE_AUDIT.
 */
package calrinor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.jdbc.JdbcDaoImpl;

public class MappedJdbcUserService extends JdbcDaoImpl {

	private static Logger log = LoggerFactory
			.getLogger(MappedJdbcUserService.class);
	private Map<String, String> roleMap;

	public void setRoleMap(Map<String, String> roleMap) {
		this.roleMap = roleMap;
		log.debug("set role map " + roleMap);
	}

	@Override
	protected List<GrantedAuthority> loadUserAuthorities(String username) {
		List<GrantedAuthority> authorities = super
				.loadUserAuthorities(username);
		if (roleMap != null) {
			// Mapped roles are collected separately and appended after the loop, because adding to
			// authorities while iterating over it would throw ConcurrentModificationException.
			List<GrantedAuthority> mappedList = new ArrayList<GrantedAuthority>(
					authorities.size());
			String rolePrefix = getRolePrefix();
			// Apply mapping... can create multiple roles from one
			for (GrantedAuthority authority : authorities) {
				String name = authority.getAuthority();
				// This cuts off prefix-length characters without checking them, so map keys are
				// matched against whatever text follows.
				name = name.substring(rolePrefix.length());
				String mapped = roleMap.get(name);
				if (mapped != null) {
					// Values are not trimmed, so "USER, AUDIT" produces the role " AUDIT" with a
					// leading space.
					String[] roles = mapped.split(",");
					for (String role : roles) {
						log.debug("adding mapped role " + role + " for "
								+ name);
						mappedList.add(new SimpleGrantedAuthority(rolePrefix
								+ role));
					}
				}
			}
			authorities.addAll(mappedList); // add any mapped roles
		}
		log.debug("user " + username + " has authorities " + authorities);
		return authorities;
	}
}
