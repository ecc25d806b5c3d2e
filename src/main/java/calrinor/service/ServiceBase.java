package calrinor.service;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

import calrinor.controller.ShareList;
import calrinor.event.MultiCastEventHandler;
import calrinor.event.SystemMessage;
import calrinor.plugins.CalriNorServerPluginManager;
import calrinor.process.ProcessFactory;
import calrinor.process.ProcessFailedException;
import calrinor.process.ProcessRequest;
import calrinor.process.ProcessResponse;
import calrinor.process.ProcessStartupException;
import calrinor.process.ProcessStatus;
import calrinor.process.ProcessUnavailableException;
import calrinor.util.Compare;
import calrinor.util.Timeout;

/**
 * Base implementation of the {@link Service} interface.
 */
public abstract class ServiceBase implements Service,ApplicationContextAware
{
    protected Logger log=LoggerFactory.getLogger(this.getClass()); 

    protected ApplicationContext appContext;

    protected String displayName;
    protected String index;
    protected String pid;
    protected String appId;
    protected String name;
    protected Client creator;
    protected int connectionId;
    protected Object license;
    protected AtomicBoolean isShuttingDownFlag = new AtomicBoolean(false);
    
    // Store multiple connections and message queues
    protected Map<String,Connection> connections = new HashMap<String,Connection>();
    protected Map<String,MessageQueue> responses = new HashMap<String,MessageQueue>();
    protected Map<String,Timer> suspendedPingTimers=new HashMap<String,Timer>();
    
    protected long totalResponseBytes;
    protected ServiceMonitor monitor;

    protected ShareList shares;
    protected CollaborationManager collaborationManager;
    protected SystemMessageDispatcher systemMessageDispatcher;
    protected CalriNorServer calrinorServer;
    protected CalriNorServerPluginManager serverPluginManager;

    protected MultiCastEventHandler<ServiceShutdownHandler, ServiceShutdownEventArgs> serviceShutdownHandler=new MultiCastEventHandler<ServiceShutdownHandler,ServiceShutdownEventArgs>();
    protected MultiCastEventHandler<ServiceStartupHandler, ServiceStartupEventArgs> serviceStartupHandler=new MultiCastEventHandler<ServiceStartupHandler,ServiceStartupEventArgs>();

    private long acquireTime=0;
    protected long releaseTime=System.currentTimeMillis();
    protected int failures;

    ApplicationRegistry registry;

    protected ResponseReader reader;
    protected RequestWriter writer;
    protected Timeout responseTimeout;
    protected calrinor.util.Timer clientActivityTimer;
    protected Timeout shutdownTimeout;
    protected Thread fullDuplexReceiveThread=null;
    
    private boolean allowMultipleConnections=false;

    /**
     * Single reader for the process output stream. It routes each response to the queue of its
     * connection id and keeps looping until the stream fails, shutdown starts, or the process
     * stops running.
     */
    class FullDuplexReceiveLoop implements Runnable
    {
        @Override
        public void run()
        {
            boolean activeService = true;
            do
            {
                // Stays -1 when read() fails before a response arrives, so the finally block then
                // sends a disconnect for -1 rather than for a real connection.
                int connectionId=-1;
                // Set only after the response has been queued; if it stays false, the finally
                // block tells the process to drop the session.
                boolean messageQueued=false;
                try
                {
                    ProcessResponse response = reader.read();

                    addResponseBytes(response.getContentLength());
                    response.setTotalResponseBytes(getTotalResponseBytes());

                    connectionId=response.getConnectionId();
                    MessageQueue queue = getMessageQueue(connectionId);
                    // Connection id 0 is reserved for system traffic, so its responses are wrapped
                    // as SystemMessage before queueing; every other id gets the raw response.
                    if(connectionId==0)
                    {
                        SystemMessage message = new SystemMessage(response);
                        queue.queueMessage(message);
                    }
                    else queue.queueMessage(response);
                    messageQueued=true;
                    // Each response from the process counts as client activity and pushes back the
                    // inactivity timeout.
                    restartClientActivityTimer();
                }
                catch (IOException e)
                {
                    // break from outer do-while when service process dies unexpectedly
                    activeService = false;
                }
                catch(ConnectionNotFoundException nce)
                {
                    log.debug("Unable to find connection in response loop");
                }
                catch(InterruptedException ie)
                {
                    log.debug("Thread interrupted while waiting to write to message queue in WriteResponseLoop");
                }
                catch(Exception e)
                {
                    log.debug("Unhandled exception in ReceiveMessageLoop",e);
                }
                finally
                {
                    // Notify the process that this service is done with it.
                    if (!messageQueued && !isShuttingDown() && isRunning())
                    {
                        try
                        {
                            // When the read itself failed, connectionId is still -1, so this
                            // disconnect names no real session.
                            writer.writeDisconnectSession(connectionId);
                        }
                        catch (Exception e)
                        {
                            log.error("Failed to disconnect session after error queueing message: " + e.getMessage());
                            // A failed disconnect means the link to the process is gone too, so
                            // the loop ends and the service shuts down.
                            activeService = false;
                        }
                    }

                    // If we didn't get a response then we should cleanup our side.
                    if (!activeService)
                    {
                        log.info("Communication closed between server and service. Cleaning up.");
                        // Shutdown runs on this receive thread, not on the caller's thread.
                        shutdown();
                    }
                }
            } while (activeService && !isShuttingDown() && isRunning());
        }
    }

    /**
     * Pings a suspended connection every 5 seconds so the process and the activity timer see it as
     * alive while no client polls it.
     */
    class SuspendedPingTask extends TimerTask
    {
        private static final String PingCommand="<commands><command><__Type>Ping</__Type></command></commands>";
        private final Connection connection;
        private final ProcessRequest pingCommand;

        SuspendedPingTask(Connection connection, Client client)
        {
            super();
            this.connection=connection;
            this.pingCommand = new ProcessRequest(client, "text/xml", PingCommand.getBytes());
        }

        @Override public void run()
        {
            try
            {
                writer.write(pingCommand,connection.getId());
                // A successful ping keeps the client activity timer from expiring while the
                // connection is suspended.
                restartClientActivityTimer();
            }
            catch(IOException e)
            {
                // stop pinging once the write fails
                cancelSuspendedPingTimer(connection.getId());
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override public void setClientActivityTimeout(Timeout timeout)
    {
        // Replaces any existing timer; the new one is created with the timeout in milliseconds.
        clientActivityTimer=new calrinor.util.Timer(timeout.getMilliseconds());
    }

    /**
     * @inheritDoc
     */
    @Override public String getIndex()
    {
        return index;
    }

    /**
     * @inheritDoc
     */
    @Override public void setIndex(String index)
    {
        this.index=index;
    }

    /**
     * @inheritDoc
     */
    @Override public String getPid()
    {
        return pid;
    }

    /**
     * @inheritDoc
     */
    @Override public void setPid(String pid)
    {
        this.pid=pid;
    }

    /**
     * @inheritDoc
     */
    @Override public String getAppId()
    {
        return appId;
    }

    /**
     * @inheritDoc
     */
    @Override public void setAppId(String appId)
    {
        this.appId=appId;
    }

    /**
     * @inheritDoc
     */
    @Override public String getName()
    {
        return name;
    }

    /**
     * @inheritDoc
     */
    @Override public void setName(String name)
    {
        this.name=name;
    }

    /**
     * @inheritDoc
     */
    @Override public ProcessStatus getStatus()
    {
        // Copied into an array so the status holds a snapshot and does not share the live map.
        Collection<Connection> values = connections.values();
        Connection[] array = new Connection[values.size()];
        values.toArray(array);
        return new ProcessStatus(index,pid,name,creator,failures,acquireTime,releaseTime,array);
    }

    /**
     * @inheritDoc
     */
    @Override public Client getCreator()
    {
        return creator;
    }

    /**
     * @inheritDoc
     */
    @Override public boolean isBusy()
    {
        // must have at least one connection when active 
        return connectionId>0;
    }

    /**
     * @inheritDoc
     */
    @Override public synchronized boolean isIdle()
    {
        // must have no connection when idle
        return connectionId==0 && !isShuttingDownFlag.get();
    }

    /**
     * @inheritDoc
     */
    @Override public synchronized void setCreator(Client creator)
    {
        // Ownership can only change before the first connection is made.
        if(isBusy()) throw new IllegalStateException("cannot claim ownership of a busy process "+this);
        this.creator=creator;
    }
    /**
     * @inheritDoc
     */
    @Override public synchronized Connection connect(Client client) throws UnauthorizedOperationException
    {
        if(isIdle())
        {
            throw new IllegalStateException("cannot connect to idle process "+this);
        }
        // Either the caller holds an authority equal to pid, the application allows multiple
        // connections, or the client is the creator.
        if(!isAuthorized() && !isCreator(client))
        {
            throw new UnauthorizedOperationException("unauthorized connect to "+this);
        }
         
        // The first connection gets id "0", which is also the system message queue id, and the
        // counter then becomes 1, which makes isBusy() true.
        Connection connection=new Connection(Integer.toString(connectionId++),client);
        connections.put(connection.getId(),connection);
        
        log.info("CONNECT "+this+" "+connection);
        
        try
        {
            // The dispatcher, collaboration manager, server and plugin manager are built together
            // on the first connect and cleared together in disconnect().
            if(systemMessageDispatcher==null)
            {
                ProcessFactory factory=getProcessFactory(name);
                systemMessageDispatcher=new SystemMessageDispatcher(getMessageQueue(0),writer);
                // Assumes creator is set; a null creator or a bad startup URL ends up in the
                // RuntimeException below. Shares are made of this process's URL.
                collaborationManager=new CollaborationManager(getProcessURI(creator.getStartupURL(),displayName,index,pid,connection.getId()),systemMessageDispatcher);
                collaborationManager.setShares(shares);
                calrinorServer=new CalriNorServer(systemMessageDispatcher,collaborationManager,client.getUser());
                serverPluginManager=new CalriNorServerPluginManager(calrinorServer,factory.getContext(),appContext);
            }
            return connection;
        }
        catch(Throwable e)
        {
            throw new RuntimeException("Unexpected exception",e);
        }
    }
    
    /**
     * @inheritDoc
     */
    @Override public synchronized void authorize(String connectionId, Client client) throws ConnectionNotFoundException, UnauthorizedOperationException
    {
        Connection connection=getConnection(connectionId);
        if(!connection.isOwner(client))
        {
            throw new UnauthorizedOperationException("unauthorized access to "+this);
        }
    }

    /**
     * @inheritDoc
     */
    @Override public ProcessResponse execute(String connectionId, ProcessRequest request) throws ConnectionNotFoundException, UnauthorizedOperationException, ProcessFailedException
    {
        // Throws if the connection id is unknown or the request's client does not own that
        // connection.
        authorize(connectionId,request.getClient());

        if(isIdle())
        {
            throw new IllegalStateException("idle process cannot service requests "+this);
        }
        if(!isRunning())
        {
            throw new IllegalStateException("process must be running before it can service requests "+this);
        }
        try
        {
            // Not synchronized, so requests from several connections may write at the same time.
            writer.write(request,connectionId);
            // Response from the request will be retrieved asyncronously
            return null;
        }
        catch(Throwable e)
        {
            log.debug("process failed "+this,e);
            // Counted only for write failures; the count is reported in getStatus().
            failures++;
            throw new ProcessFailedException("process failed "+this,e);
        }
    }

    /**
     * @inheritDoc
     */
    @Override public synchronized void retrieve(String path, String objectId,boolean removeObject) throws IOException
    {
        writer.writeRetrieveObject(path,objectId,removeObject);
    }
    
    /**
     * @inheritDoc
     */
    @Override public void setFlowControl(boolean enabled, String connectionId) throws ConnectionNotFoundException, IOException
    {
        try
        {
            if(writer !=null)
            {
                // A connection id that is not a number is reported as a missing connection, not as
                // a format error.
                writer.writeFlowControlChange(Integer.valueOf(connectionId),enabled);    
            }
        }
        
        catch(NumberFormatException e)
        {
            throw new ConnectionNotFoundException("Connection not found: "+connectionId);
        }
    }
    
    /**
     * @inheritDoc
     */
    @Override public synchronized void disconnect(Connection connection, Client client) throws UnauthorizedOperationException
    {
        if(isIdle())
        {
            throw new IllegalStateException("cannot disconnect from idle process "+this);
        }
        if(isShuttingDown())
        {
            throw new IllegalStateException("cannot disconnect from shutting down process "+this);
        }
        if(!(client.isSystem() || client.isAdministrator() || isCreator(client) || isAuthorized()))
        {
            throw new UnauthorizedOperationException("unauthorized disconnect from "+this);
        }

        // Auth checks run first, so even a stopped process refuses unauthorized callers; after
        // that there is nothing to notify.
        if(!isRunning())
        {
            log.info("Disconnecting from previously shutdown process: "+this);
            return;
        }

        // abortPoll runs before the disconnect is sent so a waiting poller is released even if the
        // write fails.
        try
        {
            // Abort any pending poll operation.
            this.getMessageQueue(connection.getId()).abortPoll();
            // Notify the service process of the disconnect.
            writer.writeDisconnectSession(Integer.parseInt(connection.getId()));
        }
        catch(IOException ioe)
        {
            log.debug("Connection to service previously closed.");
        }
        catch(NumberFormatException nfe)
        {
            log.debug("Unexpected connection id: "+connection.getId(),nfe);
        }

        // The connection is removed even if notifying the process failed.
        connections.remove(connection.getId());

        // then shutdown response queue
        responses.remove(connection.getId());
        
        cancelSuspendedPingTimer(connection.getId());
        // Log the disconnect.
        if(connection.isOwner(client))
        {
            log.info("DISCONNECT "+this+" "+connection);
        }
        else
        {
            log.info("DISCONNECT "+this+" "+connection+" by "+client);
        }

        // The last disconnect tears down the shared dispatcher and plugin state; the next
        // connect() builds it again.
        if (systemMessageDispatcher!= null && connections.isEmpty()) 
        {
        	systemMessageDispatcher.stopPolling();
        	try { serverPluginManager.destroy(); } catch (Exception e) { log.warn("unregistering server plugins failed", e); }
        	systemMessageDispatcher=null;
        	collaborationManager=null;
        	calrinorServer=null;
        	serverPluginManager=null;
        }
        
    }

    /**
     * True when the current security context has an authority whose name equals pid, or the
     * acquired application allows multiple connections.
     */
    private boolean isAuthorized()
    {
        boolean authorized=false;
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if(auth!=null)
        {
            for(GrantedAuthority authority: auth.getAuthorities())
            {
                if(authority.getAuthority().equals(pid))
                {
                    authorized=true;
                    break;
                }
            }
        }
        // allowMultipleConnections is set by acquire(), so for a multi-connection application
        // every caller counts as authorized.
        return authorized || allowMultipleConnections;
    }

    /**
     * @inheritDoc
     */
    @Override public synchronized void disconnectAll(Client client) throws UnauthorizedOperationException, ApplicationNotFoundException
    {
        // Iterates over a copy because disconnect() removes entries from connections.
        Map<String,Connection> current = new HashMap<String,Connection>(connections);
        for(Connection connection: current.values())
        {
            disconnect(connection,client);
        }
    }
    
    /**
     * @inheritDoc
     */
    @Override public synchronized void release(Client client) throws UnauthorizedOperationException
    {
        // A non-admin, non-system client can release only once every connection is gone.
        if(isConnected() && !client.isAdministrator() && !client.isSystem())
        {
            throw new UnauthorizedOperationException("unauthorized release from "+this);
        }
        // Shuts down before the license is returned and the state is reset.
        shutdown();
        
        log.info("RELEASE "+this+" "+creator+" by "+client);

        try
        {
            LicenseManager licenseManager=getLicenseManager(name);
            licenseManager.release(client,license);
        }
        catch(LicenseException e)
        {
            log.warn(e.getMessage());
        }
        catch(ApplicationNotFoundException e)
        {
            // ignore unknown application
        }
        // Always cleared, even when the license release failed or the application was unknown.
        license=null;

        name=getDefaultName();
        creator=null;
        totalResponseBytes=0;
        acquireTime=0;
        releaseTime=System.currentTimeMillis();
        // Setting this back to 0 makes the service idle again, so it can be claimed and connected.
        connectionId=0;
        connections.clear();
        // then shutdown response queue
        responses.clear();
        for (Timer pingTimer : suspendedPingTimers.values()) pingTimer.cancel();
        suspendedPingTimers.clear();
        // Assumes setClientActivityTimeout has already created the timer.
        if(clientActivityTimer.isRunning()) clientActivityTimer.stop();
    }

    /**
     * @inheritDoc
     */
    @Override public synchronized void suspend(Connection connection, Client client) throws UnauthorizedOperationException, IOException
    {
        if(isIdle())
        {
            throw new IllegalStateException("cannot connect to idle process "+this);
        }
        if(!isAuthorized() && !isCreator(client))
        {
            throw new UnauthorizedOperationException("unauthorized connect to "+this);
        }
        // Unblock any pending receive/poll
        getMessageQueue(connection.getId()).abortPoll();
        // Launch ping task
        Timer pingTimer=new Timer();
        SuspendedPingTask pingTask=new SuspendedPingTask(connection,client);
        // Any earlier timer for this id is cancelled first, so suspending twice leaves one timer.
        cancelSuspendedPingTimer(connection.getId());
        suspendedPingTimers.put(connection.getId(),pingTimer);
        // First ping after 5000 ms, then every 5000 ms, until resume, disconnect, release, or a
        // failed write.
        pingTimer.schedule(pingTask,5000,5000);
    }

    /**
     * @inheritDoc
     */
    @Override public synchronized void resume(Connection connection, Client client) throws UnauthorizedOperationException
    {
        if(isIdle())
        {
            throw new IllegalStateException("cannot connect to idle process "+this);
        }
        if(!isAuthorized() && !isCreator(client))
        {
            throw new UnauthorizedOperationException("unauthorized connect to "+this);
        }
        cancelSuspendedPingTimer(connection.getId());
    }

    /**
     * Cancel suspended connection task
     * @param connectionId connection whose ping timer is cancelled
     */
    protected void cancelSuspendedPingTimer(String connectionId)
    {
        // Safe to call for an id that was never suspended; nothing happens.
        Timer pingTimer=suspendedPingTimers.remove(connectionId);
        if(pingTimer!=null)
        {
            pingTimer.cancel();
        }
    }

    /**
     * Retrieve connection
     * @param id connection identifier to retrieve:
     * @return connection matching the specified identifier 
     * @throws ConnectionNotFoundException if the connection id is not found
     */
    @Override public synchronized Connection getConnection(String id) throws ConnectionNotFoundException
    {
        Connection connection=connections.get(id);
        if(connection==null)
        {
            throw new ConnectionNotFoundException(id);
        }
        return connection;
    }

    /**
     * Retrieve connections
     * @return all active connections
     */
    @Override public synchronized Collection<Connection> getConnections()
    {
        // Returns the live map view, not a copy; changes made by connect and disconnect show
        // through it.
        return connections.values();
    }

    /**
     * @return whether this process is connected
     */
    @Override public synchronized boolean isConnected()
    {
        return !connections.isEmpty();
    }

    /**
     * @param client client to try for existing connection
     * @return whether the specified client is connected
     */
    @Override public synchronized boolean isConnected(Client client)
    {
        for(Connection connection: connections.values())
        {
            if(connection.isOwner(client))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reset process state for client, if it is the owner
     */
    @Override public synchronized void reset(Client client) throws UnauthorizedOperationException, ApplicationNotFoundException, IOException
    {
        // Each connection is disconnected before the release, so release() sees no connections and
        // lets a non-admin creator through.
        disconnectAll(client);
        release(client);
    }
    
    @Override
    public boolean isShuttingDown() {
        return isShuttingDownFlag.get();
    }

    /**
     * Queries whether the process is still running
     * @return whether the process is running
     */
    @Override public synchronized boolean isRunning()
    {
        // release() resets name to the default name, which may itself be null, so whether the
        // service still counts as running after release depends on the registry.
        return name!=null && pid!=null;
    }

    /**
     * Queries whether the process is still running with the specified name
     * @param name name to test for
     * @return whether the process is running with the specified name
     */
    @Override public synchronized boolean isRunning(String name)
    {
        return isRunning() && this.name.equals(name);
    }
    
    /**
     * @param client client to test for creator
     * @return whether the specified client is the creator
     */
    @Override public synchronized boolean isCreator(Client client)
    {
        return Compare.equal(creator,client);
    }

    /**
     * @return process display name
     */
    @Override public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @param display process display name
     */
    @Override public void setDisplayName(String display)
    {
        this.displayName=display;
    }

    /**
     * @return total response bytes sent by this service
     */
    @Override public long getTotalResponseBytes()
    {
        return totalResponseBytes;
    }
    
    /**
     * Add the specified number of bytes to the response total
     * @param count number of bytes to add to total
     */
    protected void addResponseBytes(long count)
    {
        totalResponseBytes+=count;
    }

    /**
     * Returns a string representation suitable for logging
     * @return string representation suitable for logging
     */
    @Override public String toString()
    {
        return name+"["+pid+"] on display "+displayName+" session #"+index;
    }

    /**
     * Restart client activity timer
     */
    @Override public synchronized void restartClientActivityTimer()
    {
        // Only extends a timer that is already running; it never starts one.
        if(clientActivityTimer.isRunning()) clientActivityTimer.restart();
    }

    /**
     * Query client activity execution timeout
     * @return whether the client inactivity time has been exceeded
     */
    @Override public synchronized boolean isClientActivityTimeoutExceeded()
    {
        // An expired timer counts only while it is running.
        return clientActivityTimer.isRunning() && clientActivityTimer.isExpired();
    }

    /**
     * Query whether client activity timeout is approaching
     * @return whether the client inactivity time is approaching timeout
     */
    @Override public synchronized boolean isClientActivityTimeoutApproaching()
    {
        // Approaching means a third or less of the delay remains; with a delay of 30000 ms this
        // turns true at 10000 ms left.
        return clientActivityTimer.isRunning() && 
                clientActivityTimer.getRemaining() <= clientActivityTimer.getDelay()/3;
    }

    /**
     * @param id service process connection id to query
     * @return message queue for specified response id, allocate as necessary
     */
    @Override public synchronized MessageQueue getMessageQueue(String id)
    {
        // Synchronized, since the receive thread and request threads all reach the map here.
        MessageQueue responseQueue=responses.get(id);
        if(responseQueue==null)
        {
            log.debug("Creating new queue for responses for connectionId: "+id);
            responseQueue=new MessageQueue(id);
            responses.put(id,responseQueue);
        }
        return responseQueue;
    }

    /**
     * @param id service process connection id to query
     * @return message queue for specified response id, allocate as necessary
     */
    protected MessageQueue getMessageQueue(int id) throws ConnectionNotFoundException
    {
        return getMessageQueue(String.valueOf(id));
    }
    
    /**
     * @return the SystemMessageQueue
     */
    public MessageQueue getSystemMessageQueue() 
    {
        try {
            // Connection id 0 carries system messages.
            return this.getMessageQueue(0);
        } catch (ConnectionNotFoundException e) {
            //  Should never occur
            throw new ProcessStartupException("Unable to acquire the system mesage queue.",e);
        }
    }

    /**
     * Generate process URI
     * @param startupUrl client startup URL
     * @param display process display name
     * @param session process instance session index
     * @param process process name
     * @param connection process connection index
     * @return process URI
     * @exception URISyntaxException URI cannot be formed
     */
    protected URI getProcessURI(String startupUrl, String display, String session, String process, String connection) throws URISyntaxException
    {
        URI uri=new URI(startupUrl);
        StringBuilder strBuilder=new StringBuilder();
        
        strBuilder.append(uri.getScheme());
        strBuilder.append("://");
        strBuilder.append(uri.getHost());
        
        // getPort() gives -1 when the URL has no port, and then the port is left out.
        int port=uri.getPort();
        if(port>=0)
        {
            strBuilder.append(":");
            strBuilder.append(port);
        }
        strBuilder.append(uri.getPath());
        strBuilder.append("/");
        strBuilder.append(display);
        strBuilder.append("/");
        strBuilder.append(session);
        strBuilder.append("/");
        strBuilder.append(process);
        strBuilder.append("/");
        strBuilder.append(connection);
        // With no query in the startup URL the process URI has none either.
        if(uri.getQuery()!=null)
        {
            strBuilder.append("?");
            strBuilder.append(uri.getQuery());
        }

        return new URI(strBuilder.toString());
    }
    
    /**
     * Set the share list
     * @param shares ShareList
     */
    public void setShares(ShareList shares){
        this.shares=shares;
    }

    @Override
    public abstract void startup(String startupUrl);
    
    @Override
    public abstract void shutdown();
    
    @Override
    public SystemMessageDispatcher getSystemMessageDispatcher()
    {
        return this.systemMessageDispatcher;
    }
    
    @Override
    public void setSystemMessageDispatcher(SystemMessageDispatcher dispatcher)
    {
        this.systemMessageDispatcher=dispatcher;
    }

    @Override public void setApplicationRegistry(ApplicationRegistry registry)
    {
        this.registry=registry;
    }

    @Override public void setResponseTimeout(Timeout timeout) {
        responseTimeout=timeout;
    }

    @Override public void setShutdownTimeout(Timeout timeout) {
        shutdownTimeout=timeout;
    }
    
    /**
     * @return default service process name
     */
    @Override public String getDefaultName()
    {
        if(registry==null)
        {
            return null;
        }
        ProcessFactory defaultProcess=registry.getDefaultApplication();
        if(defaultProcess!=null)
        {
            return defaultProcess.getApplication();
        }
        return null;
    }

    /**
     * Retrieve process factory for specified name
     * @param name service process name to retrieve factory 
     * @return process factory for specified name
     * @throws ApplicationNotFoundException if the name is unknown
     */
    ProcessFactory getProcessFactory(String name) throws ApplicationNotFoundException {
        ProcessFactory factory=registry.getApplication(name);
        if(factory==null)
        {
            throw new ApplicationNotFoundException("unknown application "+name);
        }
        return factory;
    }

    /**
     * @inheritDoc
     */
    @Override public LicenseManager getLicenseManager(String name) throws ApplicationNotFoundException, LicenseException
    {
        ProcessFactory factory=getProcessFactory(name);
        if(factory==null)
        {
            throw new LicenseException("Application not found: "+name,null);
        }
        return factory.getLicenseManager();
    }
    
    /**
     * Kill supplied process
     * @param process process to kill
     */
    synchronized void kill(Process process)
    {
        log.warn("killing process "+this);
        process.destroy();
    }

    /**
     * @inheritDoc
     */
    @Override public void setApplicationContext(ApplicationContext ctx) throws BeansException
    {
        appContext=ctx;
        log.info("app context: "+appContext);
    }

    /**
     * @inheritDoc
     */
    @Override public synchronized void acquire(String name, Client creator) throws ProcessUnavailableException, UnauthorizedOperationException, ApplicationNotFoundException
    {
        // We need to lookup the process factory to see if multiple connections are allowed.
        ProcessFactory factory=getProcessFactory(name);
        // Records the multi-connection setting and the acquire time; it does not set name or
        // creator or take a license.
        allowMultipleConnections=factory.getAllowMultipleConnections();
        acquireTime=System.currentTimeMillis();
    }

    /**
     * @inheritDoc
     */
    @Override
    public synchronized void launch(String connectionId, Client client) throws ConnectionNotFoundException, UnauthorizedOperationException{
        Connection connection=this.getConnection(connectionId);
        // Each connection may launch only once; a second launch counts as an unauthorized
        // operation.
        if(connection.isLaunched())
        {
            throw new UnauthorizedOperationException("client session has been previously launched by this connection", client.getSessionId());
        }
        connection.setLaunched(true);
    }

}
