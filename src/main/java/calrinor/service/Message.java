/*
 * Serialises a process response once, at construction, into a byte array tagged with a sequence
 * number, so later writes, byte buffers and size queries all reuse the same bytes. Before writing,
 * the constructor adds a sequence-id part to the response, and it keeps the response's session
 * status alongside.
 */
package calrinor.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.process.ProcessResponse;
import calrinor.util.ByteArray;
import calrinor.util.MimeHeaders;

/**
 * Array of bytes which can be serialized to a receiver.
 */
public class Message
{
	/**
	 * The class's logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(Message.class);

	private int sequence;

	private SessionStatus sessionStatus;

	private byte[] responseBytes;

	private long timeQueued;
	
	/**
	 * Mutates the caller's response by adding the sequence part before writing it, so those bytes
	 * end up in responseBytes; for sequence 1000 the part body is "1000" with Content-Length 4.
	 */
	public Message(ProcessResponse response, int sequence) throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		MimeHeaders mh = new MimeHeaders();
		ByteArray sequenceBytes = new ByteArray(String.valueOf(sequence).getBytes());
		
		mh.put("Content-Type", "text/x-calrinor-message-sequence-id");
		mh.put("Content-Length", String.valueOf(sequenceBytes.getCount()));
		ResponsePart messageSequencePart = new ResponsePart(mh, sequenceBytes);
		response.addResponsePart(messageSequencePart);
		
		response.write(stream);
		responseBytes = stream.toByteArray();

		this.sequence = sequence;
		this.sessionStatus = response.getSessionStatus();
	}
	
	public Message()
	{
	}

	/**
	 * Wraps an empty response; returns null if writing fails, which callers must handle.
	 */
	public static Message createSequenceMessage(int sequence)
	{
		try {
			return new Message(new ProcessResponse(), sequence);
		}
		catch (IOException e)
		{
			log.debug("Unable to create initial sequence message", e);
			return null;
		}
	}
	
	public int getSequence()
	{
		return this.sequence;
	}
	
	public SessionStatus getSessionStatus()
	{
		return this.sessionStatus;
	}

	public int size()
	{
		return responseBytes.length;
	}
	
	public String toString()
	{
		// Decodes with the platform charset and cuts to at most 300 characters, for logging.
		String str = new String(responseBytes);
		return str.substring(0, Math.min(300, str.length()));
	}
	
	public void write(OutputStream outputStream) throws IOException 
	{
		outputStream.write(responseBytes);
	}
	
	public void setTimeQueued(long timeQueued)
	{
		this.timeQueued = timeQueued;
	}

	public long getTimeQueued()
	{
		return this.timeQueued;
	}

	/**
	 * ByteBuffer.wrap shares the array, so writes through the buffer change the message's own
	 * bytes.
	 */
	public ByteBuffer asByteBuffer()
	{
		return ByteBuffer.wrap(responseBytes);
	}
}
