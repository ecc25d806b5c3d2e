/*
 * Wraps a reader in a BufferedReader and serves its lines through an iterator that reads one line
 * ahead, so hasNext only checks the held line. Read errors surface as UncheckedIOException, and
 * close is left to the caller.
 */
package calrinor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The lines of a reader, for use in a for-each loop.
 */
public class LineReader implements Iterable<String> {
	private BufferedReader reader;

	public LineReader(Reader reader) {
		this.reader = new BufferedReader(reader);
	}

	@Override
	public Iterator<String> iterator() {
		return new Iterator<String>() {
			// The line is read as soon as the iterator is created, and every iterator shares the
			// one reader, so a second loop goes on from where the first stopped.
			private String next = readLine();

			public boolean hasNext() {
				return next != null;
			}

			public String next() {
				if (next == null) {
					throw new NoSuchElementException();
				}
				String line = next;
				next = readLine();
				return line;
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	private String readLine() {
		try {
			return reader.readLine();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void close() throws IOException {
		reader.close();
	}
}
