/*
 * The unit sent between nodes: an event type, a timeout and a node snapshot. The XStream aliases
 * name the XML elements.
 */
package calrinor.cluster;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("status-message")
public class StatusMessage {
	private EventType event;
	private long timeout;
	@XStreamAlias("node")
	private NodeStatus status;
	
	
	/**
	 * NetworkClusterConnector's sender thread issues UPDATE for its periodic broadcasts.
	 */
	public enum EventType {
		STARTUP, SHUTDOWN, ACQUIRE, RELEASE, CONNECT, DISCONNECT, UPDATE
	} 
	
	public StatusMessage() {
	}
	
	public StatusMessage(EventType event, long timeout, NodeStatus status) {
		this.event = event;
		this.timeout = timeout;
		this.status = status;
	}
	
	public EventType getEvent() {
		return event;
	}
	
	public long getTimeout() {
		return timeout;
	}
	
	public NodeStatus getStatus() {
		return status;
	}
	
}
