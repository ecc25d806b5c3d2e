/*
 * Parses a process URL of the form /calrinor/.../display/session/process/connection/.../object
 * into path elements and a query ParameterMap. Fixed element indexes locate the display, session,
 * process, connection and object ids. push and pop change the path in place. toString rebuilds the
 * URL from the scheme, host, optional port, elements and query.
 */
package calrinor.process;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import calrinor.util.Compare;
import calrinor.util.ParameterMap;

public class ProcessURL {
	private String scheme;
	private String host;
	private String port;
	private ParameterMap query;
	private ArrayList<String> elements;
	/**
	 * With a leading "/", element 0 is empty and element 1 must be "calrinor", so "/calrinor/a/b/D"
	 * gives display "D" at index 3.
	 */
	private static final int DISPLAY = 3;
	/**
	 * Each following id is one element deeper: "/calrinor/a/b/D/S/P/C" gives session S, process P
	 * and connection C.
	 */
	private static final int SESSION = 4;
	private static final int PROCESS = 5;
	private static final int CONNECTION = 6;
	/**
	 * Index 7 has no getter here; the object id is read from index 8.
	 */
	private static final int OBJECT = 8;

    public ProcessURL(String urlString) {
    	URL url;
    	
    	try {
    		url = new URL(urlString);
     	} catch(MalformedURLException e) {
        	throw new IllegalArgumentException("failed to parse url " + urlString, e);
     	}
    	setScheme(url.getProtocol());
    	setHost(url.getHost());
    	int port = url.getPort();
    	// URL.getPort returns -1 when no port is written, so port stays null and toString omits
    	// it.
    	if(port > 0) {
    		setPort(new Integer(port).toString());
    	}
    	setPath(url.getPath());
    	try {
            setQuery(url.getQuery());
    	} catch (UnsupportedEncodingException e) {
    		throw new RuntimeException(
    		  "Unable to build query parameter map for url: " + url );
    	}
    }
    
    /**
     * Copies the path elements into a new list, so push and pop on the copy leave the source
     * unchanged. query stays null in the copy.
     */
    public ProcessURL(ProcessURL that) {
    	scheme = that.scheme;
    	host = that.host;
    	port = that.port;
    	elements = new ArrayList<String>(that.elements);

    	// TODO: handle query
    }

    public String getScheme() {
    	return scheme;
    }

    public void setScheme(String scheme) {
    	this.scheme = scheme;
    }
    
    public String getHost() {
    	return host;
    }

    public void setHost(String host) {
    	this.host = host;
    }
    
    public String getPort() {
    	return port;
    }

    public void setPort(String port) {
    	this.port = port;
    }
        
    public void setPath(String path) {
    	// "/calrinor/x".split("/") gives ["", "calrinor", "x"]. Trailing empty strings are
    	// dropped, so "/calrinor/x/" gives the same list.
    	String[] split = path.split("/");
    	elements = new ArrayList<String>(Arrays.asList(split));
    }
    
    public void push(String element) {
        elements.add(element);
    }
    
    /**
     * Throws when the list is empty.
     */
    public void pop() {
    	int last = elements.size() - 1;
        elements.remove(last);
    }
    
    
    public ParameterMap getQuery() {
        return query;
    }

	public String getQueryString() {
		return query.toQueryString();
	}

	public void setQuery(String query) throws UnsupportedEncodingException{
		if(query == null) {
			this.query = null;
		} else {
			this.query = new ParameterMap(query);
		}
	}

    
    /**
     * Returns null unless the path is long enough and its first real segment is "calrinor".
     */
    protected String getProcessElement(int index) {
    	// Any index checked here is at least 3, so once the size exceeds the index, element 1
    	// exists.
    	if (elements.size() > index) {
		    if (elements.get(1).equals("calrinor"))
				return elements.get(index);
	    }
    	
    	return null;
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
    
    /**
     * Two URLs match when their scheme, host, port, path elements and query all match under
     * Compare.equal.
     */
    public boolean equals(ProcessURL that) {
    	return
    		Compare.equal(scheme, that.scheme) &&
    		Compare.equal(host, that.host) &&
    		Compare.equal(port, that.port) &&
    		Compare.equal(elements, that.elements) &&
    		Compare.equal(query, that.query);
    }
    
    public String toString() {
    	StringBuffer buffer = new StringBuffer();
    	buffer.append(scheme).append("://").append(host);
    	if (port != null)
    		buffer.append(":").append(port);
    	for(int i = 1; i < elements.size(); ++i)
    		buffer.append("/").append(elements.get(i));
    	if(query != null) {
    		buffer.append("?").append(query.toQueryString());
    	}
    	return buffer.toString();
    }
    
    /**
     * query must already be set, since put is called on it directly.
     */
    public void addQuery(String key, String value) {
    	query.put(key, value);
    }
    
    public String getAppName() {
    	if (query == null)
    		return null;
    	else return query.get("name");
    }
    
    /**
     * Does nothing when the URL has no query.
     */
    public void setClient(String client) {
    	if (query != null)
    		query.put("client", client);
    }
}
