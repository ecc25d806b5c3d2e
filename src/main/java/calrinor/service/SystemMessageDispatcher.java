package calrinor.service;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

import calrinor.event.EventHandler;
import calrinor.event.MultiCastNamedEventHandler;
import calrinor.event.SystemMessage;
import calrinor.event.SystemMessageEventArgs;

/**
 * The System message dispatcher routes system message events to registered handlers.  It also manages
 * two threads that are responsible for:
 * <ol>
 * <li>Making internal System Messages available to registered handler objects</li>
 * <li>Writing queued System Messages through the request writer</li>
 * </ol>
 */
public class SystemMessageDispatcher implements ApplicationEventPublisherAware
{
    private static Logger log = LoggerFactory.getLogger(SystemMessageDispatcher.class);

    /**
     * Volatile: the polling threads read it in their loop condition, so they see a stopPolling
     * call made on another thread.
     */
    private volatile boolean threadsRunning = false;

    private Thread serviceToServerThread = null;

    private Thread serverToServiceThread = null;

    private RequestWriter writer = null;

    private MultiCastNamedEventHandler<SystemMessageEventArgs> systemMessageHandlers =
            new MultiCastNamedEventHandler<SystemMessageEventArgs>();

    private ApplicationEventPublisher publisher = null;

    private MessageQueue serverMessageQueue = null;

    private final BlockingQueue<SystemMessage> serviceMessageQueue = new LinkedBlockingDeque<SystemMessage>();

    /**
     * Instantiates a new System message dispatcher.
     *
     * @param queue  the queue to fetch messages from
     * @param writer the writer to use for the dispatcher
     */
    public SystemMessageDispatcher(MessageQueue queue, RequestWriter writer)
    {
        log.info("starting");

        this.serverMessageQueue = queue;
        this.writer = writer;

        // Each thread can be started only once, so after stopPolling the dispatcher cannot be
        // restarted. startPolling would return early, or Thread.start would throw.
        serviceToServerThread = new Thread(new DispatchServerMessages());
        serverToServiceThread = new Thread(new DispatchServiceMessages());
        // Polling begins in the constructor, before the Spring publisher is injected.
        startPolling();
    }

    /**
     * Queues system message.
     *
     * @param message the message
     */
    public void queueSystemMessage(SystemMessage message)
    {
        // The deque is unbounded, so add does not block or fail for lack of room.
        serviceMessageQueue.add(message);
    }

    /**
     * Registers system message handler for the supplied destination.
     *
     * @param destination the destination to use
     * @param handler     the handler to use
     */
    public void registerSystemMessageHandler(String destination, EventHandler<SystemMessageEventArgs> handler)
    {
        systemMessageHandlers.addHandler(destination, handler);
    }

    /**
     * Unregisters a system message handler.
     *
     * @param destination the destination of the handler
     * @param handler     the actual handler
     */
    public void unregisterSystemMessageHandler(String destination, EventHandler<SystemMessageEventArgs> handler)
    {
        systemMessageHandlers.removeHandler(destination, handler);
    }

    /**
     * Starts the dispatcher.
     */
    public void startPolling()
    {
        if (threadsRunning)
        {
            return;
        }

        threadsRunning = true;
        serviceToServerThread.start();
        serverToServiceThread.start();
    }

    /**
     * Stops the dispatcher.
     */
    public void stopPolling()
    {
        threadsRunning = false;
    }

    private class DispatchServerMessages implements Runnable
    {
        public void run()
        {
            while (threadsRunning)
            {
                try
                {
                    // With no server queue, this loop spins without waiting until polling stops.
                    if(serverMessageQueue == null)
                        continue;

                    // The 5-second timeout lets the loop recheck threadsRunning, so stopping takes
                    // effect within about 5 seconds.
                    SystemMessage message = (SystemMessage) serverMessageQueue.poll(5, TimeUnit.SECONDS);

                    // this thread should be polling
                    // for messages from application server
                    // very often and should indicate that
                    // no messages are ready periodically
                    // via a timeout
                    if (message == null)
                        continue;

                    // invoke every handler that has registered to listen for this
                    // type of message
                    systemMessageHandlers.invoke(message.getDestination(),
                            new SystemMessageEventArgs(message));
                }
                catch (Exception e)
                {
                    // Exceptions are logged and the loop keeps going, so one failing handler does
                    // not stop dispatch.
                    log.error("An exception occurred while trying to dispatch system message. ", e);
                }
            }
        }
    }

    private class DispatchServiceMessages implements Runnable
    {
        public void run()
        {
            while (threadsRunning)
            {
                try
                {
                    SystemMessage message =  serviceMessageQueue.poll(5, TimeUnit.SECONDS);

                    // this thread should be polling
                    // for messages to be sent to application server
                    // very often and should indicate that
                    // no messages are ready periodically
                    // via a timeout
                    if (message == null)
                        continue;

                    // With no writer, dequeued messages are discarded.
                    if (writer != null)
                    {
                        writer.writeSystemMessage(message);
                    }
                }
                catch (Exception e)
                {
                    log.error("An exception occurred while trying to dispatch system message. ", e);
                }
            }
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher publisher)
    {
        this.publisher = publisher;
        // Announces the dispatcher as soon as the publisher is injected, so listeners can register
        // handlers.
        this.publisher.publishEvent(new SystemMessageDispatcherStarted(this));
    }
}
