/*
 * Holds one host's displays and reduces them to status snapshots. setHostname resolves the given
 * name with InetAddressConverter and keeps the canonical hostname and the numeric address.
 * getStatus gathers each display's current status into a NodeStatus. selectDisplay ranks those
 * statuses by load and returns the live Display with the lowest load, as long as that load is
 * below 1. startup and shutdown pass through to every display in the order they were added.
 */
package calrinor.cluster;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.process.ProcessUnavailableException;
import calrinor.service.InactiveNodeProcessUnavailableException;
import calrinor.service.NodeLimitProcessUnavailableException;
import calrinor.util.InetAddressConverter;
import calrinor.util.StartupException;

public class Node {
	private static Logger log = LoggerFactory.getLogger(Node.class);
	
	private String hostname;
	private String address;
	private String configuration;
	private List<Display> displays = new ArrayList<Display>();
    private String driverInfo;
    private boolean clustered;
    private boolean active;
    private long sequence = 0;    
    
    /**
     * Sorts ascending by load, so index 0 holds the least loaded display.
     */
    private Comparator<DisplayStatus> loadComparator = new Comparator<DisplayStatus>() {
    	public int compare(DisplayStatus d1, DisplayStatus d2) {
    		return Double.compare(d1.getLoad(), d2.getLoad());
    	}
    };
    
	public void setHostname(String hostname) {
		InetAddressConverter converter = new InetAddressConverter();
		InetAddress address = converter.convert(hostname);
		// The canonical name is what NetworkClusterConnector checks for a dot before it will join
		// the cluster.
		this.hostname = address.getCanonicalHostName();
		this.address = address.getHostAddress();
	}
	
	public String getHostname() {
		return hostname;
	}
	
	public String getAddress() {
		return address;
	}
	
	public String getConfiguration() {
		return configuration;
	}
	
	public void setConfiguration(String configuration) {
		this.configuration = configuration;
	}

	public void addDisplay(Display display) {
		displays.add(display);
	}

	public Display getDisplay(String name) throws DisplayNotFoundException {
		for (Display display : displays) {
			// Names are matched exactly with equals. The first display added with a given name
			// wins.
			if (display.getName().equals(name)) {
				return display;
			}
		}
		throw new DisplayNotFoundException(name);
	}
	
	public List<Display> getDisplays() {
		return displays;
	}
	
	private DisplayStatus[] getDisplayStatus() {
		DisplayStatus[] status = new DisplayStatus[displays.size()];
		for (int i=0; i<displays.size(); i++) {
			status[i] = displays.get(i).getStatus();
		}
		return status;
	}
	
	public NodeStatus getStatus() {
		// Post-increment: the first snapshot carries 0, the next 1, and so on, so receivers can
		// tell newer snapshots from older ones.
		return new NodeStatus(hostname, sequence++, clustered, active, getDisplayStatus());
	}
	
	public Display selectDisplay() throws DisplayNotFoundException, ProcessUnavailableException {
		// An inactive node refuses every selection before any load is looked at.
		if(!active)
			throw new InactiveNodeProcessUnavailableException(this + " not accepting connections"); 
		DisplayStatus[] status = getDisplayStatus();
		// For example, with loads 0.5, 0.25 and 1, the 0.25 display is chosen. Arrays.sort keeps
		// equal loads in list order.
		Arrays.sort(status, loadComparator);
		DisplayStatus selected = status.length > 0 ? status[0] : null;
		// A load of 1 means full, and DisplayStatus also reports 1 for a display with no slots. So
		// no displays, or all of them full, ends in NodeLimitProcessUnavailableException.
		if (selected != null && selected.getLoad() < 1) {
			log.debug(this + " selected target display " + selected.getName() + " with load " + selected.getLoad());
			return getDisplay(selected.getName());
		} else {
			throw new NodeLimitProcessUnavailableException(this + " has no available displays");
		}
	}
	
	public void startup(final ClusterUpdater cluster) throws StartupException {
		log.info(this + " starting up displays");
		for (Display display : displays) {
			display.startup(cluster);
		}	
	}
	
	public void shutdown() {
		log.info(this + " shutting down displays");
		for (Display display : displays) {
			display.shutdown();
		}
	}
	
    public String getDriverInfo() {
        return driverInfo;
    }

    public void setDriverInfo(String driverInfo) {
        this.driverInfo = driverInfo;
    }

    public boolean isClustered() {
        return clustered;
    }
    
    public void setClustered(boolean clustered) {
    	this.clustered = clustered;
    }
    
    public boolean isActive() {
    	return active;
    }
    
    public void setActive(boolean active) {
    	this.active = active;
    }
    
	public String toString() {
		return hostname;
	}	
	
}
