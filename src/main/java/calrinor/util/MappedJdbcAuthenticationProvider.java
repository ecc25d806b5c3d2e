/*
 * Sets up Spring Security DAO authentication against a JDBC user store whose roles can be renamed
 * through a role map. The setters collect a data source, SQL queries, a role prefix (by default
 * "ROLE_") and the map. doAfterPropertiesSet, which the base class's afterPropertiesSet calls,
 * builds a MappedJdbcUserService from these settings. It does so only when no user details service
 * is already set; otherwise the stored settings go unused. For this reason the setters must run
 * before initialization.
 */
package calrinor.util;

import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetailsService;

public class MappedJdbcAuthenticationProvider extends DaoAuthenticationProvider {

	private static Logger log = LoggerFactory
			.getLogger(MappedJdbcAuthenticationProvider.class);
	private DataSource dataSource;
	private String rolePrefix = "ROLE_";
	private String usersByUsernameQuery;
	private String authoritiesByUsernameQuery;
	private Map<String, String> roleMap;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setRolePrefix(String rolePrefix) {
		this.rolePrefix = rolePrefix;
	}

	public void setUsersByUsernameQuery(String usersByUsernameQuery) {
		this.usersByUsernameQuery = usersByUsernameQuery;
	}

	public void setAuthoritiesByUsernameQuery(
			String authoritiesByUsernameQuery) {
		this.authoritiesByUsernameQuery = authoritiesByUsernameQuery;
	}

	@Override
	public UserDetailsService getUserDetailsService() {
		return super.getUserDetailsService();
	}

	public void setRoleMap(Map<String, String> roleMap) {
		this.roleMap = roleMap;
		log.debug("set role map " + roleMap);
	}

	public void doAfterPropertiesSet() throws Exception {
		if (getUserDetailsService() == null) {
			MappedJdbcUserService service = new MappedJdbcUserService();
			service.setDataSource(dataSource);
			service.setRolePrefix(rolePrefix);
			service.setUsersByUsernameQuery(usersByUsernameQuery);
			service.setAuthoritiesByUsernameQuery(authoritiesByUsernameQuery);
			service.setRoleMap(roleMap);
			// The service is created here with new rather than by the container, so its own
			// initialization has to be called by hand before it is installed.
			service.afterPropertiesSet();
			setUserDetailsService(service);
			log.debug("using JDBC user service " + service);
		} else {
			log.debug("using configured user service "
					+ getUserDetailsService());
		}
	}
}
