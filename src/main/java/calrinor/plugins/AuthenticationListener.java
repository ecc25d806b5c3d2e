/*
 * Writes one info log line for each successful Spring Security authentication, naming the user,
 * the current tenant when one is set, and every granted authority.
 */
package calrinor.plugins;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

import calrinor.servlet.TenantSecurityContextHolder;

public class AuthenticationListener implements ApplicationListener<AuthenticationSuccessEvent> {

  private final Logger log = LoggerFactory.getLogger(getClass());
  
  @Override
  public void onApplicationEvent(AuthenticationSuccessEvent event) {
      
      Authentication auth = event.getAuthentication();
      
      StringBuilder sb = new StringBuilder();
      
      // Example: user u1 in tenant t1 with ROLE_USER is logged as "u1 (t1)AUTH ROLE_USER ", with
      // no space between the tenant and AUTH.
      sb.append(auth.getName()).append(" ");
      
      String tenantId = TenantSecurityContextHolder.getTenantID();
      
      if ( tenantId != null && !tenantId.isEmpty() ) {
          sb.append( "(" ).append( tenantId ).append( ")" );
      }

      sb.append("AUTH ");
      
      for ( GrantedAuthority ga : auth.getAuthorities() ) {
          sb.append( ga.getAuthority() ).append( " " );
      }
      
      log.info( sb.toString() );
      
  }

}
