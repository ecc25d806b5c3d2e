/*
 * Receives the plugin-load-complete event as a Spring listener and forwards it, in registration
 * order, to every listener added through addEventListener. The listener list is the shared state,
 * and all three methods lock on it, so adds and removes from other threads wait while a dispatch
 * runs.
 */
package calrinor.event;

import java.util.ArrayList;

import org.springframework.context.ApplicationListener;

public class CalrinorPluginLoadCompleteEventDispatcher implements ApplicationListener<CalrinorPluginLoadCompleteEvent> {

	protected ArrayList<ApplicationListener<CalrinorPluginLoadCompleteEvent>> eventListeners = 
			new ArrayList<ApplicationListener<CalrinorPluginLoadCompleteEvent>>();
	
	@Override
	public void onApplicationEvent(CalrinorPluginLoadCompleteEvent calrinorPluginLoadCompleteEvent) {
		synchronized(eventListeners) {
			for (ApplicationListener<CalrinorPluginLoadCompleteEvent> eventListener : eventListeners) {
				eventListener.onApplicationEvent(calrinorPluginLoadCompleteEvent);
			}
		}
	}

	public void addEventListener(ApplicationListener<CalrinorPluginLoadCompleteEvent> eventListener) {
		synchronized(eventListeners) {
			// Null listeners are ignored, and a listener added twice is called twice for each
			// event.
			if (null != eventListener) eventListeners.add(eventListener);
		}
	}
	
	public void removeEventListener(ApplicationListener<CalrinorPluginLoadCompleteEvent> eventListener) {
		synchronized(eventListeners) {
			// ArrayList.remove drops only the first matching entry, so a listener added twice
			// stays registered once.
			if (null != eventListener && eventListeners.contains(eventListener)) eventListeners.remove(eventListener);
		}
	}

}
