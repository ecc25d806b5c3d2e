package calrinor.util;

/**
 * A window on a byte array: the array is shared, not copied.
 */
public class ByteArray {
	private byte[] array;
	private int offset;
	private int count;

	public ByteArray(byte[] array) {
		this(array, 0, array.length);
	}

	/**
	 * No bounds check: offset plus count must fit the array, e.g. offset 2 and count 3 need a
	 * length of 5 or more.
	 */
	public ByteArray(byte[] array, int offset, int count) {
		this.array = array;
		this.offset = offset;
		this.count = count;
	}

	/**
	 * The whole shared array; read it from offset for count bytes.
	 */
	public byte[] getArray() {
		return array;
	}

	public int getOffset() {
		return offset;
	}

	public int getCount() {
		return count;
	}
}
