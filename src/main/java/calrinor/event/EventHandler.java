/*
 * Callback that receives the sender and an EventArgs subtype for one event.
 */
package calrinor.event;

public interface EventHandler<Args extends EventArgs> {

		public void invoke(Object sender, Args args);
		
}
