package calrinor.service;

import org.springframework.context.ApplicationEvent;

/**
 * System message dispatcher started event.
 */
public class SystemMessageDispatcherStarted extends ApplicationEvent {

    /**
     * Instantiates a new System message dispatcher started.
     *
     * @param source the source
     */
    public SystemMessageDispatcherStarted(Object source) {
        super(source);
    }

    /**
     * Gets dispatcher.
     *
     * @return the dispatcher
     */
    public SystemMessageDispatcher getDispatcher()
    {
        // Casts the event source. It is valid only when the event was built with a
        // SystemMessageDispatcher as its source.
        return (SystemMessageDispatcher) source;
    }
}
