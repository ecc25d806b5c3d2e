package calrinor.controller;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

import calrinor.process.ProcessURL;

/**
 * One shared process connection. The XStream alias sets the serialized element name.
 */
@XStreamAlias("Share")
public class Share {

    private String connectionUrl;
    private String shareUrl;
    private String password;
    private String descriptor;
    private List<String> criteria;
    private ShareMethod shareMethod;
    private long timeout; // in milliseconds
    private String recipients;
    private String sender;
    private String subject;
    private String body;
    
    /**
     * How the share URL should be delivered to the recipients
     */
    public static enum ShareMethod {
        Email, Response
    }
    
    /**
     * Default constructor.
     */
    public Share() {
    	
    }
    
    /**
     * Creates a new Share.
     * @param connectionUrl unique identifier of process connection [required]
     * @param shareUrl complete URL to be shared with descriptor included [required]
     * @param password used to lock/unlock the share [required]
     * @param descriptor unique identifier of user who started the session [required]
     * @param criteria matchmaking criteria [optional]
     * @param shareMethod specifies how the share will be sent [required]
     * @param recipients comma-separated list of email addresses to send the share to [optional]
     * @param sender From email header field [optional]
     * @param subject Subject email header field [optional]
     * @param body the body of the email [optional]
     * @param timeout number of milliseconds before share expires [required]
     */
    public Share(String connectionUrl, String shareUrl, String password, String descriptor, List<String> criteria, 
    		ShareMethod shareMethod, String recipients, String sender, String subject, String body, long timeout) {
    	this.connectionUrl = connectionUrl;
    	this.shareUrl = shareUrl;
    	this.password = password;
    	this.descriptor = descriptor;
    	this.criteria = criteria;
    	this.shareMethod = shareMethod;
    	// timeout is relative; ShareList adds it to the current time when the share is added.
    	this.timeout = timeout;
    	this.recipients = recipients;
    	this.sender = sender;
    	this.subject = subject;
    	this.body = body;
    }
    
    /**
     * Returns unique identifier of process connection.
     * @return {@link String}
     */
    public String getConnectionUrl() {
        return connectionUrl;
    }
    
    /**
     * Returns complete URL to be shared with descriptor included.
     * @return {@link String}
     */
    public String getShareUrl() {
        return shareUrl;
    }
    
    /**
     * Sets the share URL.
     * @param shareUrl {@link String}
     */
    public void setShareUrl(String shareUrl) {
    	this.shareUrl = shareUrl;
    }
    
    /**
     * Returns the password used to lock/unlock the share.
     * @return {@link String}
     */
    public String getPassword() {
        return this.password;
    }
    
    /**
     * Returns the descriptor of the user who started the session.
     * @return {@link String}
     */
    public String getDescriptor() {
    	return this.descriptor;
    }
    
    /**
     * Returns the criteria specified by the initiating client.
     * @return <code>List</code> of {@link String}
     */
    public List<String> getCriteria() {
    	return this.criteria;
    }
    
    /**
     * Returns the method used to send the share.
     * @return {@link ShareMethod}
     */
    public ShareMethod getShareMethod() {
    	return this.shareMethod;
    }
    
    /**
     * Returns the comma-separated list of recipients.
     * @return {@link String}
     */
    public String getRecipients() {
    	return this.recipients;
    }
    
    /**
     * Returns the email header field From.
     * @return {@link String}
     */
    public String getSender() {
    	return this.sender;
    }
    
    /**
     * Returns the email header field Subject.
     * @return {@link String}
     */
    public String getSubject() {
    	return this.subject;
    }
    
    /**
     * Returns the body of the email.
     * @return {@link String}
     */
    public String getBody() {
    	return this.body;
    }
    
    /**
     * Returns the milliseconds before share expires.
     * @return <code>long</code>
     */
    public long getTimeout() {
    	return this.timeout;
    }

    /**
     * Returns the URL of the shared process, built from the connection URL
     * without its connection part.
     * @return {@link String} 
     */
    public String getProcessUrl() {    
    	// The connection URL is parsed again on every call; nothing is cached.
    	ProcessURL procUrl = new ProcessURL(this.connectionUrl);
    	
    	StringBuilder strBuilder = new StringBuilder();
    	strBuilder.append(procUrl.getScheme());
    	strBuilder.append("://");
    	strBuilder.append(procUrl.getHost());
    	String port = procUrl.getPort();
    	// The port is appended only when the connection URL carries one.
    	if (port != null) {
    		strBuilder.append(":");
    		strBuilder.append(procUrl.getPort());
		}
    	// Resulting path is /calrinor/app/<display>/<session>/<processId>. The connection part is
    	// not included.
    	strBuilder.append("/calrinor/app/");
    	strBuilder.append(procUrl.getDisplay());
    	strBuilder.append("/");
    	strBuilder.append(procUrl.getSession());
    	strBuilder.append("/");
    	strBuilder.append(procUrl.getProcessId());
    	// The "?" is appended even when the query adds nothing after it.
    	strBuilder.append("?");
    	strBuilder.append(procUrl.getQuery().toQueryString());
    	
    	return strBuilder.toString();
    }
    
    /**
     * Parses connectionUrl again on each call.
     */
    public String getProcessId() {
    	ProcessURL procUrl = new ProcessURL(this.connectionUrl);
    	return procUrl.getProcessId();
    }
}
