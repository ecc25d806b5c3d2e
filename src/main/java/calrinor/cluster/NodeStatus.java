/*
 * A snapshot of one node's status that XStream turns into XML. The constructor records the current
 * time, computes the node-wide load from process counts summed across displays, and then sorts the
 * display array by name. The count methods add up the per-display counts each time they are
 * called.
 */
package calrinor.cluster;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import calrinor.util.Compare;

public class NodeStatus {
	private long sequence;
	private long timestamp;
	private boolean clustered;
	private boolean active;
	private String hostname;
	private double load;
	@XStreamAlias("Displays")
	private DisplayStatus[] displays;
	
	/**
	 * XStreamOmitField keeps the comparator out of the XML.
	 */
	@XStreamOmitField
	private Comparator<DisplayStatus> nameComparator = new Comparator<DisplayStatus>() {
		public int compare(DisplayStatus s1, DisplayStatus s2) {
			return Compare.compare(s1.getName(), s2.getName());
		}
	};
	
	public NodeStatus() {
	}
	
	public NodeStatus(String hostname, long sequence, boolean clustered, boolean active, DisplayStatus[] displays) {
		this.sequence = sequence;
		this.timestamp = System.currentTimeMillis();
		this.clustered = clustered;
		this.active = active;
		this.hostname = hostname;
		this.displays = displays;
		// For example, 3 busy processes out of 8 give 0.375. A node with no processes gets 1,
		// which Node.selectDisplay-style checks treat as full.
		this.load = getTotalProcessCount() == 0 ? 1 : (double)getBusyProcessCount() / (double)getTotalProcessCount();
		// Sorts the caller's array in place, after the load is computed. The order does not affect
		// the sums.
		Arrays.sort(displays, nameComparator);
	}
	
	public long getSequence() {
		return sequence;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	public boolean isClustered() {
		return clustered;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public Date getUpdateDate() {
		return new Date(timestamp);
	}
	
	public String getHostname() {
		return hostname;
	}
	
	public DisplayStatus[] getDisplays() {
		return displays;
	}
	
	public int getTotalProcessCount() {
		int total = 0;
		for (DisplayStatus display : displays) {
			total += display.getTotalProcessCount();
		}
		return total;
	}
	
	public int getIdleProcessCount() {
		int idle = 0;
		for (DisplayStatus display : displays) {
			idle += display.getIdleProcessCount();
		}
		return idle;
	}
	
	public int getBusyProcessCount() {
		int busy = 0;
		for (DisplayStatus display : displays) {
			busy += display.getBusyProcessCount();
		}
		return busy;
	}
	
	/**
	 * Gets the node load: the ratio of busy processes to total processes, or 1 (full) when it
	 * has none. This is computed at creation.
	 * @return the node load
	 */
	public double getLoad() {
		return load;
	}
	
}
