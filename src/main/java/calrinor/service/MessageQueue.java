package calrinor.service;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.process.ProcessResponse;

/**
 * Implementation of a message queue.
 */
public class MessageQueue 
{
	private static final long serialVersionUID = 1635233684331389387L;

	/**
	 * The class's logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(MessageQueue.class);

	/**
	 * Bounded to 1024 messages: put blocks the producer when the consumer falls behind.
	 */
	private BlockingQueue<Message> queue;
	private BlockingQueue<Message> sentQueue;

	/**
	 * Sequence numbers start at 1000 and restart there after reset.
	 */
	private final int sequenceStart = 1000;
	private AtomicInteger sequenceCounter;
	
	private AtomicBoolean aborting;
	
	/**
	 * Unless the connection id is "0", the first queued message carries sequence 1000 so the
	 * receiver learns the starting sequence.
	 */
	public MessageQueue(final String connectionId, final boolean includeInitialMessage) 
	{
		this.queue = new ArrayBlockingQueue<Message>(1024);
		this.sentQueue = new LinkedBlockingQueue<Message>();
		this.sequenceCounter = new AtomicInteger(sequenceStart);
		this.aborting = new AtomicBoolean(false);


		if (Connection.ServerConnection.equals(connectionId)) // connection id "0" gets no initial sequence message
			return;
		
		if (includeInitialMessage)
		{
			try {
				this.queueMessage(Message.createSequenceMessage(this.sequenceCounter.getAndIncrement()));
			} catch (InterruptedException ex) {
				log.debug("Unable to queue initial sequence message", ex);
			}
		}

	}
	
	public MessageQueue(final String connectionId)
	{
		this(connectionId, true);
	}

	/**
	 * Returns null on timeout, on interruption and when the abort marker is taken, so callers
	 * cannot tell these apart.
	 */
	public Message poll(long timeout, TimeUnit unit)
	{
		try
		{
			Message m = this.queue.poll(timeout, unit);
			
			if (m == PollAbortMessage)
				return null;
			return m;
		}
		catch (InterruptedException e) 
		{
			return null;
		}
	}
	
	public int count()
	{
		return this.queue.size();
	}
	
	public Message getNext() throws InterruptedException 
	{
		return queue.take();
	}

	public Message poll()
	{
		return queue.poll();
	}
	
	/**
	 * Leaves the aborting flag unchanged.
	 */
	public void reset()
	{
		this.queue.clear();
		this.sentQueue.clear();
		this.sequenceCounter.set(sequenceStart);
	}

	/**
	 * Adds a message to the queue, unless it is null or polling is being aborted.
	 */
	public void queueMessage(final Message message) throws InterruptedException
	{
		if (message == null || aborting.get())
			return;
		
		message.setTimeQueued(System.currentTimeMillis());
		queue.put(message);
	}
	
	public void queueMessage(final ProcessResponse response) throws InterruptedException, IOException
	{
		queueMessage(new Message(response, sequenceCounter.getAndIncrement()));
	}
	
	/**
	 * The flag is set before clearing so no new message can land ahead of the marker. The marker
	 * is queued directly, since queueMessage would now drop it; later messages are queued again.
	 */
	public void abortPoll()
	{
		this.aborting.set(true);
		try {
			this.queue.clear();
			this.queue.put(PollAbortMessage);
		} catch (InterruptedException e) {
		}
		this.aborting.set(false);
	}
	
	/**
	 * Compared by identity in poll; it has no content and must never be written.
	 */
	private static Message PollAbortMessage = new Message();
}
