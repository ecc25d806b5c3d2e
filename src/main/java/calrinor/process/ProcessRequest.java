/*
 * Holds one request addressed to a process: the sending client, a content type and the full body
 * as bytes. Each constructor fixes contentLength to the number of bytes actually stored.
 */
package calrinor.process;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import calrinor.service.Client;

public class ProcessRequest {
	private Client client;
	private int contentLength;
	private String contentType;
	private byte[] body;
	
	/**
	 * Keeps the given array itself rather than a copy. A null body throws when its length is read.
	 */
	public ProcessRequest(Client client, String contentType, byte[] body) {
		this.client = client;
		this.contentLength = body.length;
		this.contentType = contentType;
		this.body = body;
	}
	
	public ProcessRequest(Client client, int contentLength, String contentType, InputStream input) 
		throws IOException
	{
		this.client = client;
		this.contentLength = contentLength;
		this.contentType = contentType;

		// read may return fewer bytes than requested, so the loop continues until exactly
		// contentLength bytes have arrived. A stream that ends first raises EOFException. A
		// negative contentLength fails when the array is allocated.
		byte[] bytes = new byte[contentLength];
		for(int offset = 0; offset < contentLength; ) {
			int count = input.read(bytes, offset, contentLength - offset);
			if(count == -1) {
				throw new EOFException("EOF reading request input");
			} else {
				offset += count;
			}
		}
		this.body = bytes;
	}
	
	public ProcessRequest(Client client, String contentType, ByteBuffer bb)
	{
		this.client = client;
		// Only the buffer's remaining bytes: its backing array may be longer, and reused.
		this.contentLength = bb.remaining();
		this.contentType = contentType;
		this.body = new byte[contentLength];
		// Copies the bytes and advances the buffer's position to its limit.
		bb.get(body);
	}
	
	public Client getClient() {
		return client;
	}
	
	public int getContentLength() {
		return contentLength;
	}
	
	public String getContentType() {
		return contentType;
	}
	
	public byte[] getBody() {
		return body;
	}
}
