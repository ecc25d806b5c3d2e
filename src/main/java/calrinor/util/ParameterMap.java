/*
 * Parses a raw query string or a servlet parameter map into ordered name/value pairs, and
 * toQueryString encodes them back as UTF-8.
 */
package calrinor.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A query as a map of names to values, kept in their order; a name without "=" maps to "".
 */
public class ParameterMap extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
	private static final String ENCODING = "UTF-8";

	public ParameterMap(String rawQuery) throws UnsupportedEncodingException {
		// A rawQuery of null throws. Empty pairs, as in "a=1&&b", are skipped. For "a=1&b&a=2", a
		// ends as "2" but keeps its first position, and b maps to "".
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			// Only the first "=" splits the pair, so "x=a=b" gives the value "a=b".
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			put(URLDecoder.decode(name, ENCODING), URLDecoder.decode(value, ENCODING));
		}
	}

	/** Takes the first value of each request parameter. */
	public ParameterMap(Map<String, String[]> parameters) {
		for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
			String[] values = entry.getValue();
			put(entry.getKey(), values == null || values.length == 0 ? "" : values[0]);
		}
	}

	public String toQueryString() {
		StringBuilder query = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : entrySet()) {
				if (query.length() > 0) {
					query.append('&');
				}
				query.append(URLEncoder.encode(entry.getKey(), ENCODING)).append('=');
				// A null value is written as "name=", which parses back as "".
				if (entry.getValue() != null) {
					query.append(URLEncoder.encode(entry.getValue(), ENCODING));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return query.toString();
	}
}
