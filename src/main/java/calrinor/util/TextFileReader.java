/*
 * Loads a file's lines into memory with read, after which match returns the lines that a regex
 * matches in full. Until a read succeeds, lines is empty.
 */
package calrinor.util;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a text file's lines so that they can be searched; an unread file matches nothing.
 */
public class TextFileReader {
	private String path;
	private List<String> lines = new ArrayList<String>();

	public TextFileReader(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void read() throws IOException {
		LineReader reader = new LineReader(new FileReader(path));
		try {
			List<String> read = new ArrayList<String>();
			for (String line : reader) {
				read.add(line);
			}
			// lines is replaced only once the whole file has been read, so a read that fails
			// partway keeps the earlier lines.
			lines = read;
		} finally {
			reader.close();
		}
	}

	public List<String> match(String regex) {
		List<String> matches = new ArrayList<String>();
		for (String line : lines) {
			// String.matches needs the whole line to match, so "err" finds nothing in "error: x"
			// and ".*err.*" is needed for a substring.
			if (line.matches(regex)) {
				matches.add(line);
			}
		}
		return matches;
	}
}
