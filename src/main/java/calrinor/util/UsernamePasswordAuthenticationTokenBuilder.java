/*
 * Builds a Spring Security authentication token whose principal is a User made from the stored
 * username, password, enabled flag and authorities, granting ROLE_CALRINOR_USER by default;
 * setters return the builder so calls can be chained before build.
 */
package calrinor.util;

import java.util.Collection;
import java.util.Vector;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class UsernamePasswordAuthenticationTokenBuilder {
    private String username;
    private String password;
    private Object credentials;
    private boolean enabled = true;
    /**
     * build hands this same collection to both the User and the token.
     */
    Collection<GrantedAuthority> authorities;

    public Collection<GrantedAuthority> getAuthorities() {
        return authorities;
    }

    /**
     * Replaces rather than merges, so ROLE_CALRINOR_USER is dropped unless the given collection
     * holds it.
     */
    public UsernamePasswordAuthenticationTokenBuilder setAuthorities(Collection<GrantedAuthority> authorities) {
        this.authorities = authorities;
        return this;
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Defaults to true; when false, the built User reports itself disabled.
     */
    public UsernamePasswordAuthenticationTokenBuilder setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Starts the authorities as a mutable Vector holding only ROLE_CALRINOR_USER, so later adds
     * extend the default.
     */
    public UsernamePasswordAuthenticationTokenBuilder(String username, String password, Object credentials) {
        this.username = username;
        this.password = password;
        this.credentials = credentials;
        this.authorities = new Vector<>();
        this.authorities.add(new SimpleGrantedAuthority("ROLE_CALRINOR_USER"));
    }


    /**
     * Expiry and lock flags are fixed to true, so only enabled can make the User unusable. The
     * three-argument token constructor marks the token authenticated, and User rejects a null
     * username or password.
     */
    public UsernamePasswordAuthenticationToken build() {
        boolean nonExpired = true;
        boolean credentialsNonExpired = true;
        boolean accountNonLocked = true;
        User userDetails = new User(this.username, this.password, this.enabled, nonExpired, credentialsNonExpired, accountNonLocked, this.authorities);
        return new UsernamePasswordAuthenticationToken(userDetails, this.credentials, this.authorities);
    }
}
