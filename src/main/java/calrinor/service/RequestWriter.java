/*
 * Writes requests to a service process as MIME-style text blocks: header lines each ending in
 * CRLF, a blank line, then the body, flushed at the end. Every public write method is synchronized
 * on the writer, so blocks from different threads never interleave on the shared stream. System
 * messages are wrapped in a command envelope and sent on the server connection.
 */
package calrinor.service;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.event.SystemMessage;
import calrinor.process.ProcessRequest;
import calrinor.util.ByteArray;

public class RequestWriter
{
	private static Logger log = LoggerFactory.getLogger(RequestWriter.class);

	private OutputStream output;

	private byte CRLF[] = new byte[] { '\r', '\n' };

	public RequestWriter(OutputStream output)
	{
		this.output = output;
	}

	/**
	 * The request supplies its own Content-Length and body. The ConnectionId header is omitted
	 * when connectionId is null, and a trailing CRLF follows the body bytes.
	 */
	public synchronized void write(ProcessRequest request, String connectionId) throws IOException
	{
		writeLine("Request-Count: 1");
		writeLine("Content-Length: " + request.getContentLength());
		writeLine("Content-Type: " + request.getContentType());
		writeLine("Content-Description: ExecuteCommands");
		
		if (connectionId != null)
			writeLine("Content-ConnectionId: " + connectionId);
		
		writeLine("");
		output.write(request.getBody());
		writeLine("");
		output.flush();
	}

	/**
	 * Parameters travel in a header and the body is empty, so Content-Length is 0 and only a blank
	 * line follows the separator; the connection id header is always the literal 0.
	 */
	public synchronized void writeRetrieveObject(String path, String objectId, boolean removeObject) throws IOException
	{
		String body = "";
		String parameters = "ResponsePath=" + path + ";" + "ObjectId=" + objectId + ";"
				+ "RemoveObject=" + removeObject;

		writeLine("Request-Count: 1");
		writeLine("Content-Length: " + body.length());
		writeLine("Content-Type: text/xml");
		writeLine("Content-Description: RetrieveObject");
		writeLine("Content-ConnectionId: 0");

		writeLine("Content-Parameters: " + parameters);
		writeLine("");
		writeLine(body);
		output.flush();
	}

	public synchronized void writeFlowControlChange(int connectionId, boolean enabled) throws IOException
	{
		String body = "<FlowControl>" + (enabled ? "TransmitOff" : "TransmitOn") + "</FlowControl>";

		writeLine("Request-Count: 1");
		writeLine("Content-Length: " + body.length());
		writeLine("Content-Type: text/xml");
		writeLine("Content-Description: FlowControl");
		writeLine("Content-ConnectionId: " + connectionId);
		writeLine("");
		writeLine(body);
		output.flush();
	}

	/**
	 * Negative connection ids are ignored and nothing is written.
	 */
	public synchronized void writeDisconnectSession(int connectionId) throws IOException
	{
		if (connectionId < 0)
			return;
		String body = "<Commands xmlns:typeless=\"http://vendor.example/typeless/2008\" typeless:OrderedChildName=\"Command\"><command><__Type>DisconnectSession</__Type></command></Commands>";

		writeLine("Request-Count: 1");
		writeLine("Content-Length: " + body.length());
		writeLine("Content-Type: text/xml");
		writeLine("Content-Description: ExecuteCommands");
		writeLine("Content-ConnectionId: " + connectionId);
		writeLine("");
		writeLine(body);
		output.flush();
	}

	/**
	 * Shutdown is signalled only by closing the output stream; no shutdown block is written.
	 */
	public synchronized void requestShutdown() throws IOException
	{
		output.close();
		log.debug("shutdown requested");
	}

	public synchronized void writeSystemMessage(SystemMessage message) throws IOException
	{
		if (message == null)
			return;

		// messages without a destination are not sent
		if (message.getDestination() == null)
			return;

		String params = "";
		// The message body bytes are decoded with the platform charset and inserted raw inside the
		// command element, so they must already be markup that fits there.
		ByteArray bodyPart = message.getResponsePart().getBody();
		if (bodyPart != null)
			params = new String(bodyPart.getArray());

		String body = "<Commands xmlns:typeless=\"http://vendor.example/typeless/2008\" typeless:OrderedChildName=\"Command\"><command><__Type>PWSystemMessage</__Type><destination>"
				+ message.getDestination() + "</destination>" + params + "</command>" + "</Commands>";

		writeLine("Request-Count: 1");
		// the length in bytes, as writeLine writes them
		writeLine("Content-Length: " + body.getBytes().length);
		writeLine("Content-Type: text/xml");
		writeLine("Content-Description: ExecuteCommands");
		writeLine("Content-ConnectionId: " + Connection.ServerConnection);

		writeLine("");
		writeLine(body);
		output.flush();
	}

	/**
	 * Encodes with the platform default charset and appends CRLF; used both for header lines and
	 * for the text bodies.
	 */
	private void writeLine(String line) throws IOException
	{
		byte bytes[] = line.getBytes();
		output.write(bytes);
		output.write(CRLF);
	}
}
