package calrinor.process;

import java.io.Closeable;
import java.io.IOException;

/**
 * Static helpers only; closeQuietly suits finally blocks, where a close error would hide another.
 */
public class ProcessUtils {

	/** Closes a process stream, ignoring null and any error. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			closeable.close();
		} catch (IOException e) {
			// nothing more can be done with a stream that fails to close
		}
	}
}
