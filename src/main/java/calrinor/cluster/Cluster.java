/*
 * Exposes one cluster-wide entry point by forwarding every call to a ClusterBase that is created
 * together with a NetworkClusterConnector and wired to it in the constructor. Network settings
 * (marshaller, address, interface, port, status broadcast, loopback handling) go to the connector,
 * while process limits, timeouts, node, barriers and registries go to the base. Lifecycle,
 * connection and counting calls are synchronized on this object, so they are serialized against
 * each other. The only logic added here is the application-ID check in the four-argument
 * getProcess.
 */
package calrinor.cluster;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.springframework.oxm.xstream.XStreamMarshaller;

import calrinor.process.ProcessFailedException;
import calrinor.process.ProcessNotFoundException;
import calrinor.process.ProcessRequest;
import calrinor.process.ProcessResponse;
import calrinor.process.ProcessUnavailableException;
import calrinor.service.ApplicationConnectionBarrier;
import calrinor.service.ApplicationNotFoundException;
import calrinor.service.Client;
import calrinor.service.Connection;
import calrinor.service.ConnectionNotFoundException;
import calrinor.service.MessageQueue;
import calrinor.service.Service;
import calrinor.service.UnauthorizedOperationException;
import calrinor.service.UnmanagedApplicationRegistry;
import calrinor.util.ShutdownException;
import calrinor.util.StartupException;
import calrinor.util.Timeout;

public class Cluster
{
	/**
	 * Built eagerly with the wrapper, so every delegating method can use it before any setter
	 * runs; this wrapper is its only owner.
	 */
	private ClusterBase cluster=new ClusterBase();
	/**
	 * The connector is kept as a field, as well as handed to the base, so network settings can
	 * still be applied after construction.
	 */
	private NetworkClusterConnector connector=new NetworkClusterConnector();
	
	/**
	 * Links the connector into the base before any setter or startup call, so later connector
	 * settings reach the instance the base already holds.
	 */
	public Cluster()
	{
		cluster.setClusterConnector(connector);
	}
	
	/**
	 * Network setters change only the connector; the base sees their effect through the connector
	 * it was given, so these should be set before startup.
	 */
	public void setMarshaller(XStreamMarshaller marshaller)
	{
		connector.setMarshaller(marshaller);
	}
	
	public void setAddress(InetAddress address)
	{
		connector.setAddress(address);
	}
	
	public void setInterface(NetworkInterface iface)
	{
		connector.setInterface(iface);
	}
	
	public void setPort(int port)
	{
		connector.setPort(port);
	}
	
	public void setStatusBroadcast(Timeout broadcast)
	{
		connector.setStatusBroadcast(broadcast);
	}
	
	public void setIgnoreLoopback(boolean ignoreLoopback)
	{
		connector.setIgnoreLoopback(ignoreLoopback);
	}
	
	/**
	 * From here on, settings are passed straight to the base rather than to the connector.
	 */
	public void setEnabled(boolean enabled)
	{
		cluster.setEnabled(enabled);
	}
	
	public void setStatusTimeout(Timeout timeout)
	{
		cluster.setStatusTimeout(timeout);
	}
	
	public void setCleanupTimeout(Timeout timeout)
	{
		cluster.setCleanupTimeout(timeout);
	}
	
	public void setUserProcessLimit(int userProcessLimit)
	{
		cluster.setUserProcessLimit(userProcessLimit);
	}
	
	public Node getNode()
	{
		return cluster.getNode();
	}
	
	public void setNode(Node node)
	{
		cluster.setNode(node);
	}
	
	public void setConnectionBarrier(ApplicationConnectionBarrier connectionBarrier)
	{
		cluster.setConnectionBarrier(connectionBarrier);
	}
	
	public ApplicationConnectionBarrier getConnectionBarrier()
	{
		return cluster.getConnectionBarrier();
	}
	
	public void setUnmanagedApplicationRegistry(UnmanagedApplicationRegistry registry)
	{
		cluster.setUnmanagedApplicationRegistry(registry);
	}
	
	public UnmanagedApplicationRegistry getUnmanagedApplicationRegistry()
	{
		return cluster.getUnmanagedApplicationRegistry();
	}
	
	/**
	 * Synchronized methods hold this object's monitor for the whole delegated call, so they run
	 * one at a time per Cluster instance; unsynchronized ones such as acquire, execute,
	 * executeAsync and setFlowControl can run alongside them.
	 */
	public synchronized void limit(Client client) throws ProcessUnavailableException
	{
		cluster.limit(client);
	}
	
	public synchronized String select() throws ProcessUnavailableException
	{
		return cluster.select();
	}
	
	public synchronized void startup() throws StartupException
	{
		cluster.startup();
	}
	
	public synchronized void shutdown() throws ShutdownException
	{
		cluster.shutdown();
	}
	
	/**
	 * Not synchronized, so acquiring a service can overlap with connect, release or cleanup on the
	 * same wrapper; any ordering between them is left to the base.
	 */
	public Service acquire(String application,String appId,Client creator)
			throws DisplayNotFoundException,ProcessUnavailableException,UnauthorizedOperationException,ApplicationNotFoundException
    {
		return cluster.acquire(application,appId,creator);
    }
	
	public synchronized Connection connect(String display,String sessionId,String processId,Client client)
			throws ResourceNotFoundException,UnauthorizedOperationException
    {
		return cluster.connect(display,sessionId,processId,client);
	}
	
	public synchronized void authorize(String display,String sessionId,String processId,String connectionId,Client client)
			throws ResourceNotFoundException,UnauthorizedOperationException
	{
		cluster.authorize(display,sessionId,processId,connectionId,client);
	}
	
	public ProcessResponse execute(String display,String sessionId,String processId,String connectionId,ProcessRequest request)
			throws ResourceNotFoundException,UnauthorizedOperationException,ProcessFailedException
	{
		return cluster.execute(display,sessionId,processId,connectionId,request);
	}
	
	/**
	 * Returns whatever queue the base resolves for the four identifiers; it declares no checked
	 * exception, unlike execute for the same identifiers.
	 */
	public MessageQueue getMessageQueue(String display,String sessionId,String processId,String connectionId)
	{
		return cluster.getMessageQueue(display,sessionId,processId,connectionId);
	}
	
	public void executeAsync(String display,String sessionId,String processId,String connectionId,ProcessRequest request)
			throws ResourceNotFoundException,UnauthorizedOperationException,ProcessFailedException
	{
		cluster.executeAsync(display,sessionId,processId,connectionId,request);
	}
	
	public synchronized void retrieve(String display,String sessionId,String processId,String connectionId,
			Client client,String responsePath,String objectId,boolean removeObject)
			throws SessionNotFoundException,ProcessNotFoundException,DisplayNotFoundException,
			ConnectionNotFoundException,IOException,UnauthorizedOperationException
	{
		cluster.retrieve(display,sessionId,processId,connectionId,client,responsePath,objectId,removeObject);
	}
	
	/**
	 * Unlike release for the same display and session, this is not serialized by this wrapper's
	 * monitor.
	 */
	public void disconnectAll(String display,String sessionId,Client administrator)
			throws ResourceNotFoundException,UnauthorizedOperationException,ApplicationNotFoundException,IOException
	{
		cluster.disconnectAll(display,sessionId,administrator);
	}
	
	public synchronized void disconnect(String display,String sessionId,String processId,Client client)
			throws ResourceNotFoundException,UnauthorizedOperationException,ApplicationNotFoundException
	{
		cluster.disconnect(display,sessionId,processId,client);
	}
	
	public synchronized void disconnect(String display,String sessionId,String processId,String connectionId,String appId,Client client)
			throws ResourceNotFoundException,UnauthorizedOperationException,ApplicationNotFoundException
	{
		cluster.disconnect(display,sessionId,processId,connectionId,appId,client);
	}
	
	public synchronized void release(String display,String sessionId,Client client)
			throws ResourceNotFoundException,UnauthorizedOperationException,ApplicationNotFoundException,IOException
	{
		cluster.release(display,sessionId,client);
	}
	
	public synchronized void reset(String display,String sessionId,String processId,Client client)
	{
		cluster.reset(display,sessionId,processId,client);
	}
	
	public synchronized void cleanup(long delay)
	{
		cluster.cleanup(delay);
	}
	
	/**
	 * update and getEntries run without this object's lock, so status entries may be read while
	 * synchronized calls such as cleanup or getStatus are in progress.
	 */
	public void update()
	{
		cluster.update();
	}
	
	public Collection<StatusEntry> getEntries()
	{
		return cluster.getEntries();
	}
	
	public synchronized NodeStatus getStatus(String key)
	{
		return cluster.getStatus(key);
	}
	
	/**
	 * The total, idle and busy counts are each taken under a separate lock acquisition, so reading
	 * them one after another is not one consistent snapshot.
	 */
	public synchronized int getTotalProcessCount()
	{
		return cluster.getTotalProcessCount();
	}
	
	public synchronized int getIdleProcessCount()
	{
		return cluster.getIdleProcessCount();
	}
	
	public synchronized int getBusyProcessCount()
	{
		return cluster.getBusyProcessCount();
	}
	
	public void setFlowControl(boolean enabled,String display,String sessionId,String processId,String connectionId)
			throws ConnectionNotFoundException,SessionNotFoundException,ProcessNotFoundException,DisplayNotFoundException,IOException
	{
		cluster.setFlowControl(enabled,display,sessionId,processId,connectionId);
	}
	
	public void setSupportedClients(SupportedClientsMap supportedClients)
	{
		cluster.setSupportedClients(supportedClients);
	}
	
	public SupportedClientsMap getSupportedClients()
	{
		return cluster.getSupportedClients();
	}
	
	/**
	 * Adds an application-ID check to the three-argument lookup. With appId null or ""
	 * (StringUtils.isEmpty treats both as empty), the process is returned only if it is managed.
	 * With a non-empty appId, it must equal the process's own appId. For example, appId "a1"
	 * against a process whose getAppId() is "a2" throws a mismatch exception.
	 */
	public Service getProcess(String displayName,String sessionId,String pid,String appId) throws ProcessNotFoundException
	{
		Service process=cluster.getProcess(displayName,sessionId,pid);
		// An unmanaged process can be found only by naming its application ID. An empty ID is
		// therefore accepted just for managed processes.
		if(StringUtils.isEmpty(appId))
		{
			if(!process.isManaged())
				throw new ProcessNotFoundException("Unmanaged processes must specify an application ID.");
		}
		else if(!appId.equals(process.getAppId()))
			throw new ProcessNotFoundException("Process application ID mismatch.");
		// Reached only when the ID case matches, so callers receive a process that passed the
		// check above.
		return process;
	}
	
	/**
	 * Plain lookup with no application-ID check, so it returns both managed and unmanaged
	 * processes.
	 */
	public Service getProcess(String displayName,String sessionId,String pid) throws ProcessNotFoundException
	{
		return cluster.getProcess(displayName,sessionId,pid);
	}
	
	public Timeout getResponseTimeout()
	{
		return cluster.getResponseTimeout();
	}
	
	public void setResponseTimeout(Timeout timeout)
	{
		cluster.setResponseTimeout(timeout);
	}
	
	/**
	 * Looks up by application ID alone, with no display, session or client; any failure handling
	 * is left to the base, since nothing is declared here.
	 */
	public Service findProcess(String appId)
	{
		return cluster.findProcess(appId);
	}
	
	/**
	 * Not synchronized, unlike connect and authorize, which take the same display, session and
	 * process identifiers.
	 */
	public void launch(String display,String session,String processId,String connectionId,Client client) throws ProcessNotFoundException, ResourceNotFoundException, UnauthorizedOperationException
	{
		cluster.launch(display,session,processId,connectionId,client);
	}
}
