/*
 * Captures a handler together with its sender and arguments, so that one invocation can be handed
 * to anything that runs a Runnable, such as a thread, and performed later.
 */
package calrinor.event;

public class EventHandlerRunnable<Handler extends EventHandler<Args>, Args extends EventArgs> implements Runnable {

		private final Handler handler;
		
		private final Object source;
		
		private final Args args;
		
		public EventHandlerRunnable(Handler handler, Object source, Args args) {
		
			this.handler = handler;
			
			this.source = source;
			
			this.args = args;
			
		}
		
		@Override
	    public void run() {
	           
			handler.invoke(source, args);
			
		}
		
}
