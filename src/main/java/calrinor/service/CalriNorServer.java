/*
 * Exposes a narrow server facade. System message queuing and handler registration go straight to
 * the dispatcher, and share creation goes to the collaboration manager. The user name given at
 * construction is returned unchanged.
 */
package calrinor.service;

import calrinor.event.EventHandler;
import calrinor.event.SystemMessage;
import calrinor.event.SystemMessageEventArgs;

public class CalriNorServer {

    private SystemMessageDispatcher dispatcher;
    private CollaborationManager collaboration;
    private String currentUser;
    
	/**
	 * Stores the three collaborators as given, with no null checks, so a null dispatcher or
	 * manager only fails when a delegating method is first called.
	 */
	public CalriNorServer(SystemMessageDispatcher dispatcher, CollaborationManager collab, String user)
	{
	    this.dispatcher = dispatcher;
	    this.collaboration = collab;
	    this.currentUser = user;
	}
	
	public void queueSystemMessage(SystemMessage message) {
	    dispatcher.queueSystemMessage(message);
	}
	
	public void registerSystemMessageHandler(String destination, EventHandler<SystemMessageEventArgs> handler) {
	    dispatcher.registerSystemMessageHandler(destination, handler);
	}
	
	public void unregisterSystemMessageHandler(String destination, EventHandler<SystemMessageEventArgs> handler) {
	    dispatcher.unregisterSystemMessageHandler(destination, handler);
	}

    /**
     * Returns whatever string the collaboration manager produces; the password, descriptor and
     * timeout in milliseconds pass through unchanged.
     */
    public String createShare(String password, String descriptor, long timeoutMs)
    {
        return collaboration.createShare(password, descriptor, timeoutMs);
    }

    public String getCurrentUser() {
        return currentUser;
    }
}
