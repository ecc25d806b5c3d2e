/*
 * Composite EventHandler that keeps a set of handlers and calls each one in insertion order when
 * it is invoked itself. Every method is synchronized on the instance, so another thread cannot
 * change the set while a dispatch is running.
 */
package calrinor.event;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiCastEventHandler<Handler extends EventHandler<Args>, Args extends EventArgs> 
		implements EventHandler<Args> {
	
	private static final Logger log = LoggerFactory.getLogger(MultiCastEventHandler.class);
	
	/**
	 * LinkedHashSet keeps insertion order and stores a handler added twice only once.
	 */
	private final Set<Handler> handlers = new LinkedHashSet<Handler>();

	public synchronized void add(Handler handler) {
		
		handlers.add(handler);
		
	}

	public synchronized void remove(Handler handler) {
		
		handlers.remove(handler);
		
	}
	
	public synchronized void addAll(List<Handler> handlers) {
		
		this.handlers.addAll(handlers);
		
	}
	
	public synchronized void removeAll() {
		
		handlers.clear();
		
	}
	
	public synchronized List<Handler> getInvocationList() {
		
		// Returns a copy, so callers can iterate it while handlers are being added or removed.
		List<Handler> handlerList = new ArrayList<Handler>(handlers.size());
		
		handlerList.addAll(handlers);
		
		return handlerList;
		
	}
	
	public synchronized int size() {
		
		return handlers.size();
		
	}
	
	@Override
	public synchronized void invoke(Object sender, Args args) {

		for (Handler handler : handlers) {
			
			// A failing handler is logged and skipped, so the remaining handlers still run.
			try {
				
				handler.invoke(sender, args);
				
			} catch (Throwable t) {
				
				log.warn("exception invoking handler", t);
				
			}
  
		}
    	  
	}

}
