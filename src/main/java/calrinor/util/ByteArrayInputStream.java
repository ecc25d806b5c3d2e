/*
 * Reads the slice of array that a ByteArray describes and keeps that ByteArray. getPosition
 * exposes pos, which starts at the offset and counts from the start of the array.
 */
package calrinor.util;

public class ByteArrayInputStream extends java.io.ByteArrayInputStream {
	private ByteArray buffer;
	
	public ByteArrayInputStream(ByteArray buf) {
		super(buf.getArray(), buf.getOffset(), buf.getCount());
		buffer = buf;
	}
	
	public ByteArrayInputStream(byte[] buf) {
		this(buf, 0, buf.length);
	}
	
	public ByteArrayInputStream(byte[] buf, int offset, int length) {
		this(new ByteArray(buf, offset, length));
	}
	
	public ByteArray getBuffer() {
		return buffer;
	}
	
	public int getPosition() {
		return pos;
	}
}
