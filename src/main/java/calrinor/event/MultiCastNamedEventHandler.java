/*
 * Routes events by string key: each key maps to its own MultiCastEventHandler, which is created on
 * the first addHandler for that key. invoke looks up the key and calls that key's handlers,
 * passing this object as the sender. All three methods lock this instance.
 */
package calrinor.event;

import java.util.HashMap;
import java.util.Map;

public class MultiCastNamedEventHandler<SystemArgs extends EventArgs> {

		private final Map<String, MultiCastEventHandler<EventHandler<SystemArgs>, SystemArgs>> listeners 
				= new HashMap<String, MultiCastEventHandler<EventHandler<SystemArgs>, SystemArgs>>();
		
		public synchronized void addHandler(String key, EventHandler<SystemArgs> handler) {
			
			// Null keys and null handlers are silently ignored.
			if (key == null || handler == null) return;
			
			MultiCastEventHandler<EventHandler<SystemArgs>, SystemArgs> keyListeners
						= listeners.get(key);
				
			if (keyListeners == null) {
					
				keyListeners = new MultiCastEventHandler<EventHandler<SystemArgs>, SystemArgs>();
				
				listeners.put(key, keyListeners);
				
			}
				
			keyListeners.add(handler);
					
		}

		public synchronized void removeHandler(String key, EventHandler<SystemArgs> handler) {
			
			if (key == null || handler == null) return;
			
			MultiCastEventHandler<EventHandler<SystemArgs>, SystemArgs> keyListeners
						= listeners.get(key);
				
			// Removing a handler never deletes the map entry, so a key whose handlers have all
			// been removed keeps an empty handler.
			if (keyListeners == null) return;
				
			keyListeners.remove(handler);
			
		}
		
		public synchronized void invoke(String key, SystemArgs args) {
			
			if (key == null) return;
			
			MultiCastEventHandler<EventHandler<SystemArgs>, SystemArgs> keyListeners
				= listeners.get(key);
		
			// An unknown key is a no-op, not an error.
			if (keyListeners == null) return;
				
			keyListeners.invoke(this, args);

		}
		
}
