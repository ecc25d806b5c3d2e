/*
 * Holds one MIME-style part of a response: a header map and a body slice, plus a pre-rendered
 * header block so writing and length queries need no re-encoding.
 */
package calrinor.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import calrinor.util.ByteArray;
import calrinor.util.MimeHeaders;

public class ResponsePart
{
	private static byte SEPARATOR[] = ": ".getBytes();

	private static byte CRLF[] = "\r\n".getBytes();

	private MimeHeaders headers;

	private ByteArray headerBytes;

	private ByteArray body;

	private int totalLength;

	public ResponsePart(MimeHeaders headers, ByteArray body)
	{
		this.headers = headers;
		this.body = body;

		setHeaderBytesAndTotalLength();
	}

	/**
	 * Deep copy: headers are copied entry by entry, and only the count bytes from the source
	 * body's offset are copied, so the new part shares no array or map with the original.
	 */
	public ResponsePart(ResponsePart part)
	{
		this.headers = new MimeHeaders();
		for (Map.Entry<String, String> header : part.headers.entrySet())
		{
			this.headers.put(header.getKey(), header.getValue());

		}

		byte copy[] = new byte[part.body.getCount()];
		System.arraycopy(part.body.getArray(), part.body.getOffset(), copy, 0, part.body.getCount());
		this.body = new ByteArray(copy);

		setHeaderBytesAndTotalLength();

	}

	/**
	 * Output is the header block, one blank CRLF line, then the body slice.
	 */
	public void write(OutputStream stream) throws IOException
	{
		stream.write(headerBytes.getArray());
		stream.write(CRLF);
		stream.write(body.getArray(), body.getOffset(), body.getCount());
	}

	public int getTotalLength()
	{
		return totalLength;
	}

	public int getContentLength()
	{
		return headers.getContentLength();
	}

	public String getContentType()
	{
		return headers.getContentType();
	}

	public String getContentDescription()
	{
		return headers.getContentDescription();
	}

	public MimeHeaders getHeaders() {
		return headers;
	}

	public ByteArray getBody()
	{
		return body;
	}

	/**
	 * Renders each header as name, colon-space, value and CRLF, in key set order. For example, a
	 * single header "Content-Length: 4" gives 19 header bytes, so totalLength for a 4-byte body is
	 * 19 + 2 + 4 = 25. Both values are computed once, so later changes made through getHeaders are
	 * not reflected.
	 */
	private void setHeaderBytesAndTotalLength()
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		for (String header : headers.keySet())
		{
			byte name[] = header.getBytes();
			byte value[] = headers.get(header).getBytes();
			stream.write(name, 0, name.length);
			stream.write(SEPARATOR, 0, SEPARATOR.length);
			stream.write(value, 0, value.length);
			stream.write(CRLF, 0, CRLF.length);
		}
		this.headerBytes = new ByteArray(stream.toByteArray());
		this.totalLength = headerBytes.getCount() + CRLF.length + this.body.getCount();
	}
}
