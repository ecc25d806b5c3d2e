/*
 * Exchanges StatusMessage objects with other nodes as XML datagrams on a multicast group. startup
 * opens a MulticastSocket on the configured port, logs every network interface, binds the chosen
 * interface if one is set, and joins the group. It then starts a sender thread and a receiver
 * thread. The sender asks the cluster for an UPDATE once the broadcast timer expires, and each
 * successful send restarts that timer. The receiver blocks on the socket and passes each decoded
 * message to cluster.store. startup uses the cluster, marshaller, address, port and status
 * interval, so these must be set first.
 */
package calrinor.cluster;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.oxm.xstream.XStreamMarshaller;

import calrinor.util.ShutdownException;
import calrinor.util.StartupException;
import calrinor.util.Timeout;
import calrinor.util.Timer;

class NetworkClusterConnector implements ClusterConnector {
	private static Logger log = LoggerFactory.getLogger(Cluster.class);
	
	private XStreamMarshaller marshaller;
	private MulticastSocket clusterSocket;
	private InetAddress address;
	private NetworkInterface iface;
	private int port;
	private Timeout statusBroadcast;
	private boolean ignoreLoopback = true;
	private Timer broadcastTimer;
	private SenderThread sender;
	private ReceiverThread receiver;
	private ClusterBase cluster;
	
	public void setCluster(ClusterBase cluster) {
		this.cluster = cluster;
	}
	
	public NetworkClusterConnector() {
	}
	
	public void setMarshaller(XStreamMarshaller marshaller) {
		this.marshaller = marshaller;
	}
	
	public void setAddress(InetAddress address) {
		// joinGroup in startup needs a group address, so a unicast address is refused here rather
		// than failing later.
		if (!address.isMulticastAddress()) throw new IllegalArgumentException("cluster address " + address + " is not a multicast address");
		this.address = address;
	}
	
	public void setInterface(NetworkInterface iface) {
		this.iface = iface;
	}
	
	public void setPort(int port) {
		// Ports 0 to 1023 are refused: for example, 80 throws and 1024 is accepted.
		if (port < 1024) throw new IllegalArgumentException("cluster port " + port + " is a priviledged port");
		this.port = port;
	}
	
	public void setStatusBroadcast(Timeout broadcast) {
		this.statusBroadcast = broadcast;
	}

	/**
	 * Defaults to true, which is passed to setLoopbackMode in startup.
	 */
	public void setIgnoreLoopback(boolean ignoreLoopback) {
		this.ignoreLoopback = ignoreLoopback;
	}
	
	public synchronized void startup() throws StartupException {
		if(cluster != null) {
			// The hostname must contain a dot: for example, "render1" is refused and "render1.lan"
			// is accepted. A null hostname is refused too.
			if(cluster.getNode().getHostname() != null && cluster.getNode().getHostname().indexOf('.') != -1) {
				// The timer's period comes from statusBroadcast, so that value must be set before
				// startup.
				broadcastTimer = new Timer(statusBroadcast.getMilliseconds());
				try {
					clusterSocket = new MulticastSocket(port);
					// MulticastSocket.setLoopbackMode takes a "disable" flag, so true asks the OS
					// not to deliver this node's own datagrams back to it.
					clusterSocket.setLoopbackMode(ignoreLoopback);
					log.info("Probing network interfaces");
					// This loop only writes a diagnostic log of every interface and its addresses;
					// it does not choose the interface.
					for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
						NetworkInterface elem = interfaces.nextElement();
						String desc = "[" + elem.getName() + "] " + elem.getDisplayName();
						List<InterfaceAddress> addresses = elem.getInterfaceAddresses();
						if (!addresses.isEmpty()) {
							desc += " Addresses:";
							for (InterfaceAddress address : addresses) {
								desc += " " + address.getAddress().getHostAddress();
							}										
						}
						log.info(desc);
					}
					// With no interface configured, the socket keeps the system's default
					// multicast interface.
					if (iface != null) {
						log.info("Selecting network interface: " + iface.getName());
						clusterSocket.setNetworkInterface(iface);
					}				
					clusterSocket.joinGroup(address);
					log.info("node " + cluster.getNode() + " connected to cluster address " + address + ":" + port + " with ignore loopback " + ignoreLoopback);
				} catch (IOException e) {
					// Closes the socket so the port is released before the failure is wrapped in a
					// StartupException.
					if (clusterSocket != null) {
						clusterSocket.close();
					}
					throw new StartupException("node " + cluster.getNode() + " failed to connect to cluster address " + address + ":" + port, e);
				}
				// The threads are created only after the group join succeeds. The timer starts
				// before the sender, so the sender's first expiry check counts from startup.
				sender = new SenderThread(cluster);
				receiver = new ReceiverThread(cluster);
				broadcastTimer.start();
				sender.startup();
				receiver.startup();
			} else {
				throw new StartupException("fully qualified hostname required for clustered operation on node " + cluster.getNode());	
			}		
		} else {
        	throw new StartupException("Connector must be attached to a Cluster before starting.");			
		}
	}

	public synchronized void shutdown() throws ShutdownException {
		if(cluster != null) {
			// The thread fields are set to null, so a second shutdown does not stop the same
			// threads again.
			if (sender != null) {
				sender.shutdown();
				sender = null;
			}
			if (receiver != null) {
				receiver.shutdown();
				receiver = null;
			}
			if (broadcastTimer != null) {
				broadcastTimer.stop();
			}			
			if (clusterSocket != null) {
				clusterSocket.close();
			}
		} else {
			throw new ShutdownException("Connector must be attached to a Cluster before calling shutdown.");						
		}
	}
	
	public void send(StatusMessage message) {
		try {
			// The whole XML document goes out as one datagram, so it has to fit the 32768-byte
			// buffer that receive uses.
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(buffer);		
			marshaller.marshal(message, result);
			log.trace("node " + cluster.getNode() + " sending " + buffer.size() + " byte packet");				    				
    		byte[] bytes = buffer.toByteArray();
    		DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, port);
    		clusterSocket.send(packet);
    		// Only reached when the send succeeds, so any message sent puts off the next periodic
    		// UPDATE. After an IOException the timer keeps running, and the sender can trigger an
    		// update on its next check.
    		broadcastTimer.restart();
    	} catch (IOException e) {		    		
    		log.error("node " + cluster.getNode() + " failed sending status record to cluster", e);		    		
    	}
    }
	
	public StatusMessage receive() {
		StatusMessage message = null;
		try {
			// DatagramSocket silently drops the bytes of a datagram beyond the buffer length, so
			// larger packets arrive as incomplete XML.
			byte[] bytes = new byte[32768];
			DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
			clusterSocket.receive(packet);
			// Only the first packet.getLength() bytes are decoded, because the rest of the buffer
			// holds no data from this packet.
			String xml = new String(bytes, 0, packet.getLength());
			log.trace("node " + cluster.getNode() + " received " + xml.length() + " byte packet");
			StringReader reader = new StringReader(xml);
			Source source = new StreamSource(reader);
			message = (StatusMessage)marshaller.unmarshal(source); 
		} catch (IOException e) {		    		
    		log.error("node " + cluster.getNode() + " failed receiving status record from cluster", e);		    		
    	}
		// Returns null after an IOException, and ReceiverThread skips null messages.
		return message;		
	}
	
    private class SenderThread extends ClusterThread {
		public SenderThread(ClusterBase cluster) {
			super(cluster, "sender");
		}
		
		/**
		 * Each call waits one second before checking the timer. An interrupt ends the call without
		 * checking it.
		 */
		public void execute() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			if (broadcastTimer.isExpired()) {
				cluster.update(StatusMessage.EventType.UPDATE);
			}		
		}		
	}
    
    private class ReceiverThread extends ClusterThread {
		public ReceiverThread(ClusterBase cluster) {
			super(cluster, "receiver");
		}
		
		public void execute() {
			// Blocks until a datagram arrives on the group.
			StatusMessage message = receive();
			if (message != null) {
				cluster.store(message);
			}
		}		
	}        
}
