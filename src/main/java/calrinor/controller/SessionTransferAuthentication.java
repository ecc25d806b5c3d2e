/*
 * Carries a verified server identity through Spring Security. The constructor stores a principal,
 * a pid and the granted authorities, and the pid is also returned as the token's details.
 */
package calrinor.controller;

import java.security.Principal;
import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Authentication token used to hold server identity once
 * <code>SessionTransferToken</code> has been verified for use
 * within the Spring Security context
 */
public class SessionTransferAuthentication extends AbstractAuthenticationToken {

  private Principal principal;
  private String pid;

  public SessionTransferAuthentication(Principal principal, 
                                       String pid, 
                                       Collection<GrantedAuthority> authorities) {
    super(authorities);
    this.principal = principal;
    this.pid = pid;
  }
  
  public String getPid() {
    return pid;
  }

  @Override
  public Object getCredentials() {
    // No secret is kept, so the credentials are always an empty string.
    return "";
  }

  @Override
  public String getName() {
    // A null principal gives an empty name instead of throwing.
    return principal == null ? "" : principal.getName();
  }
  
  @Override
  public Object getPrincipal() {
    return principal;
  }

  @Override
  public boolean isAuthenticated() {
    // The result depends only on whether pid is non-null, so setAuthenticated has no effect on it.
    return pid != null;
  }
  
  @Override
  public Object getDetails() {
    return pid;
  }
}
