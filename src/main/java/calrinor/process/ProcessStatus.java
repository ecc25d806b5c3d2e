/*
 * Read-only snapshot of one process for status output through XStream: its index, pid, name,
 * owner, failure count, acquire and release times, and its connections sorted by id.
 */
package calrinor.process;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import calrinor.service.Client;
import calrinor.service.Connection;
import calrinor.util.Compare;

@XStreamAlias("Process")
public class ProcessStatus {
	private String index;
	private String pid;
	private String name;
	private Client owner;
	private int failures;
	private long acquireTime;
	private long releaseTime;
	/**
	 * Serializes the array under the element name "Connections".
	 */
	@XStreamAlias("Connections")
	private Connection[] connections;	
	/**
	 * Keeps the comparator out of the serialized XML.
	 */
	@XStreamOmitField
	private Comparator<Connection> idComparator = new Comparator<Connection>() {
		public int compare(Connection connection1, Connection connection2) {
			return Compare.compare(connection1.getId(),  connection2.getId());
		}
	};

    public ProcessStatus(String index, String pid, String name, Client owner, int failures, 
    		long acquireTime, long releaseTime, Connection[] connections)
	{
		this.index = index;
		this.acquireTime = acquireTime;
		this.releaseTime = releaseTime;
		this.pid = pid;
		this.name = name;
		this.owner = owner;
		this.failures = failures;
		this.connections = connections;
		// Sorts the caller's array in place, so the caller sees the new order as well. A null
		// array throws here.
		Arrays.sort(this.connections, idComparator);
	}

	public String getIndex() {
		return index;
	}
	
	public String getPid() {
		return pid;
	}
	
	public String getName() {
		return name;
	}
	
	public Client getOwner() {
		return owner;
	}
	
	public int getFailures() {
		return failures;
	}
	
	public long getAcquireTime() {
		return acquireTime;
	}
    
    /**
     * Both times are milliseconds since the epoch; a time of 0 gives the epoch date.
     */
    public Date getAcquireDate() {
        return new Date(acquireTime);
    }

    public long getReleaseTime() {
        return releaseTime;
    }

    public Date getReleaseDate() {
        return new Date(releaseTime);
    }

	public Connection[] getConnections() {
		return connections;
	}
	
	/**
	 * A process counts as busy exactly when it has an owner, so isBusy and isIdle are always
	 * opposites.
	 */
	public boolean isBusy() {
		return owner != null;
	}
	
	public boolean isIdle() {
		return owner == null;
	}
	
	public String toString() {
		return "process #" + index + " " + pid + " " + name + " (" + connections.length + " connections; " + failures + " failures)";
	}
	
}
