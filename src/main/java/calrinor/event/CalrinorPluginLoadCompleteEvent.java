/*
 * Spring application event with no payload beyond its source, which the dispatcher forwards to its
 * registered listeners.
 */
package calrinor.event;

import org.springframework.context.ApplicationEvent;

public class CalrinorPluginLoadCompleteEvent extends ApplicationEvent {

	private static final long serialVersionUID = -1052393265698214427L;

	public CalrinorPluginLoadCompleteEvent(Object source) {

		super(source);

	}

}
