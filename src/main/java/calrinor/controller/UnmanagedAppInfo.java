/*
 * Carries display data about a connected app: its name, id, connection time and whether it runs
 * the HTML5 viewer. All of these are set once in the constructor and exposed only through getters.
 */
package calrinor.controller;

import java.util.Date;

public class UnmanagedAppInfo {
    private final String appName;
    private final String appId;
    private final Date connectedAt;
    
    // Whether or not the UnmanagedApp is running
    // the HTML5 viewer.
    private boolean hasHtml5Client;

    public UnmanagedAppInfo(String appName, String appId, Date connectedAt, boolean hasHtml5Client) {
        this.appName = appName;
        this.appId = appId;
        this.connectedAt = connectedAt;
        this.hasHtml5Client = hasHtml5Client;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Returns the same Date instance given to the constructor, so changes to it show through here.
     */
    public Date getConnectedAt() {
        return connectedAt;
    }
    
    public boolean getHasHtml5Client() {
    	return this.hasHtml5Client;
    }
}
