/*
 * Moves bytes between streams in 8192-byte chunks: copy streams input to output and counts the
 * bytes, and getBytes uses it to gather a whole stream into a new array.
 */
package calrinor.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	/** Copies until the end of the input; closes neither stream. */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		// The total is a long, so copies of more than 2 GB still count correctly.
		long total = 0;
		int read;
		while ((read = input.read(buffer)) != -1) {
			output.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

	public static byte[] getBytes(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		copy(input, output);
		return output.toByteArray();
	}
}
