/*
 * Marker type that bounds the argument types event handlers accept.
 */
package calrinor.event;

public interface EventArgs {

}
