/*
 * Holds one session transfer. The client sends the session URL, password and an opaque context
 * string, and the controller fills in the resume URL. The timeout is in milliseconds; a value of
 * zero or less makes the controller use its configured limit.
 */
package calrinor.controller;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("SessionTransferInfo")
public class SessionTransferInfo {
    private String sessionUrl;
    /**
     * Compared with the decoded password sent to the resume endpoint.
     */
    private String password;
    private String sessionContext;
    private String resumeUrl;
    // timeout is in milliseconds
    private long timeout;

    public SessionTransferInfo(String sessionUrl, String password, String sessionContext) {
        this.sessionUrl = sessionUrl;
        this.password = password;
        this.sessionContext = sessionContext;
    }

    public String getSessionUrl() {
        return sessionUrl;
    }

    public String getPassword() {
        return password;
    }

    public String getSessionContext() {
        return sessionContext;
    }

    public String getResumeUrl() {
        return resumeUrl;
    }

    public void setResumeUrl(String resumeUrl) {
        this.resumeUrl = resumeUrl;
    }

    public long getTimeout() {
        return timeout;
    }
}
