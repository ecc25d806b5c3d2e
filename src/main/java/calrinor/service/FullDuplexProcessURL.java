/*
 * Splits a process URL into scheme, host, optional port, path and optional query with one regular
 * expression, and hands the path and query to ProcessURL. The getters read fixed element positions
 * through the inherited getProcessElement.
 */
package calrinor.service;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calrinor.process.ProcessURL;

/**
 * 	(scheme):    (http)
 *  (host):      (//localhost)
 * 	(:port)?     ()
 *  (/display)?/(session)?(/process)?(/connection)?(/objects)?
 *  (/control)?(/message)?
 *  (?param=...&)?
 * 
 */

public class FullDuplexProcessURL extends ProcessURL {
	
	private static Pattern pattern = Pattern.compile("([^:/]+)://([^:/]+)(:([0-9]+))?([^?]*)(\\?(.*))?");
	
	private String scheme;
	private String host;
	private String port;

	private ArrayList<String> elements;
	
	/**
	 * These positions are passed to getProcessElement unchanged. No constant uses 8.
	 */
	private static final int DISPLAY    = 4;
    private static final int SESSION    = 5;
	private static final int PROCESS    = 6; 
	private static final int CONNECTION = 7;
	private static final int OBJECT     = 9;
	

	public FullDuplexProcessURL(String url) {
		super(url);
		
		Matcher match = pattern.matcher(url);
		// An input without "://" or without a host does not match and is rejected here.
		if (!match.matches()) {
			throw new IllegalArgumentException("failed to parse url " + url);
		}
		setScheme(match.group(1));
		setHost(match.group(2));
		setPort(match.group(4));
		setPath(match.group(5));
		try {
			setQuery(match.group(7));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unable to build query parameter map for url: " + url);
		}
    }
	
	public FullDuplexProcessURL(FullDuplexProcessURL that) {
		super(that);
		this.scheme = that.scheme;
		this.host = that.host;
		this.port = that.port;
		// ProcessURL's copy already copied the path elements; this list is set only when the
		// original had one, so changing one URL's elements does not affect the other.
		if (that.elements != null)
			this.elements = new ArrayList<String>(that.elements);
	}
	
	public String getDisplay() {
		return getProcessElement(DISPLAY);
	}
	
	public String getSession() {
		return getProcessElement(SESSION);
	}
	

	public String getProcessId() {
		return getProcessElement(PROCESS);
	}
	
	

	public String getConnectionId() {
		return getProcessElement(CONNECTION);
	}
	
	public String getObjectId() {
		return getProcessElement(OBJECT);
	}
	

}
