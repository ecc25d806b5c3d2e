/*
 * Pairs a received NodeStatus with the absolute time at which it stops being valid.
 */
package calrinor.cluster;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

public class StatusEntry {
	
	private long expiryTime;
	
	@XStreamAlias("Node")
	private NodeStatus status;
		
	public StatusEntry(long timeout, NodeStatus status) {
		// For example, a timeout of 5000 taken at time T expires at T+5000. A zero or negative
		// timeout stores 0, which means the entry never expires and getExpiryDate returns null.
		this.expiryTime = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
		this.status = status;
	}

	public boolean isValid() {
		return expiryTime == 0 || expiryTime > System.currentTimeMillis(); 
	}
	
	public long getExpiryTime() {
		return expiryTime;
	}

	public Date getExpiryDate() {
		return expiryTime > 0 ? new Date(expiryTime) : null; 
	}

	public NodeStatus getStatus() {
		return status;
	}

}
