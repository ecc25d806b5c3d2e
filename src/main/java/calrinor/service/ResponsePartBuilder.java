/*
 * Accumulates text lines into a body, each followed by CRLF, and builds a part whose
 * Content-Length is the encoded byte count.
 */
package calrinor.service;

import calrinor.util.ByteArray;
import calrinor.util.MimeHeaders;

public class ResponsePartBuilder {

	private static final String CRLF = "\r\n";
	
	private String contentType;
	private String contentDescription;
	private StringBuilder lines;

	public ResponsePartBuilder(String contentType, String contentDescription)
	{
		lines = new StringBuilder();
		this.contentType = contentType;
		this.contentDescription = contentDescription;
	}
	
	public void append(String line)
	{
		lines.append(line).append(CRLF);
	}
	
	/**
	 * Lines are never cleared, so a second build includes everything appended so far; append("ab")
	 * alone yields a 4-byte body.
	 */
	public ResponsePart build()
	{
		ByteArray bytes = new ByteArray(lines.toString().getBytes());
		MimeHeaders headers = new MimeHeaders();
		headers.setContentLength(bytes.getCount());
		headers.setContentType(contentType);
		headers.setContentDescription(contentDescription);
		return new ResponsePart(headers, bytes);
	}
}
