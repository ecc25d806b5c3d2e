package calrinor.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.util.Executable;
import calrinor.util.MimeHeaders;

/** ApplicationConnectionServer
 * 
 *  Listens for and accepts connections from guest applications and hands
 *  each connected socket over to the connection barrier.
 *  
 */
public class ApplicationConnectionServer implements Runnable, Executable
{
    protected Logger log = LoggerFactory.getLogger(ApplicationConnectionServer.class);

    private InetAddress address;
    /**
     * Static so that getPort can be called without an instance, as SocketProcessFactory does. It
     * is therefore shared by all instances.
     */
    private static int port;
    private int backlog = 100;
    private volatile boolean listening = true;
    private ServerSocket server;
    private Thread listener;
    private ApplicationConnectionBarrier connectionBarrier;
    private UnmanagedApplicationRegistry unmanagedAppRegistry;
    /**
     * Released by run once the socket is bound.
     */
    private Semaphore started = new Semaphore(0);
    
    /** setAddress
     * 
     * Sets the address that will be listened on for connections.
     * 
     * @param address
     *         
     */
    public void setAddress(InetAddress address)
    {
        log.info("configured address " + address);
        this.address = address;
    }
    
    /** setPort
     *  
     *  Sets the port number that will be listened on for connections. This port
     *  can be 0 in which case an available port will be found when the service
     *  is initialized. If this value is set to 0, getPort will return the
     *  actual port number.
     *  
     *  @param  port
     */
    public synchronized void setPort(int port)
    {
        ApplicationConnectionServer.port = port;
    }
    
    
    /** getPort
     *  
     *  Returns the port that the server is listening on.
     *  
     *  @return     the port that the server is listening on
     */
    public synchronized static int getPort()
    {
        return port;
    }

    /** setConnectionBarrier
     * 
     *  This sets the connection barrier that will be used to communicate
     *  connections back to an application.
     *  
     *  @param  connectionBarrier
     *          The connection barrier to use when waiting for the application connection.
     */
    public void setConnectionBarrier(ApplicationConnectionBarrier connectionBarrier)
    {
        this.connectionBarrier = connectionBarrier;
    }

    
    /** setUnmanagedAppRegistry
     * 
     *  This sets the registry that will be used to manage unmanaged service applications.
     *  
     *  @param  registry
     *          The registry of unmanaged service applications.
     */
    public void setUnmanagedAppRegistry(UnmanagedApplicationRegistry registry) {
    	
    	unmanagedAppRegistry = registry;
    }
        
    /* (non-Javadoc)
     * @see calrinor.util.Executable#startup()
     */
    @Override
    public void startup()
    {
        // Reset so that a server started again after shutdown keeps accepting.
        listening = true;
        
        listener = new Thread(this);
        // A daemon thread, so the listener does not keep the JVM alive.
        listener.setDaemon(true);
        listener.start();
        
        // wait for us to start
        try {
            // If binding fails, run exits without releasing, and startup fails only after the full
            // 30 seconds.
            if (!started.tryAcquire(30, TimeUnit.SECONDS))
                throw new RuntimeException("ApplicationConnectionServer unable to start in a timely fashion.");
                
        } catch (InterruptedException e) {
            log.error("Except while waiting for ApplicationConnectionServer to startup: " + e);
            Thread.currentThread().interrupt();
            throw new RuntimeException("ApplicationConnectionServer interrupted while starting.", e);
        }
    }

    /* (non-Javadoc)
     * @see calrinor.util.Executable#shutdown()
     */
    @Override
    public void shutdown()
    {
        if ( server != null ) {
            try {
                // Cleared before close so the exception this causes in accept is not logged as an
                // error.
                listening = false;
                server.close();
            }  catch (IOException e) {
                log.error("exception closing socket", e);
            }
        }
        log.info("shutdown on " + address + ":" + port);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {
        Socket socket;
        
        try {
            server = new ServerSocket();
            // Set before bind so accepted sockets inherit it. 256 * 1024 is 262144 bytes.
            server.setReceiveBufferSize(256 * 1024);
            
            // A null address binds the wildcard address, and port 0 binds any free port.
            InetSocketAddress addr = new InetSocketAddress(address, port);
            server.bind(addr, backlog);
            
            // if a random port was requested, set the port number that we're
            // listening on to what has been bound to.
            if (server.getLocalPort() != port) setPort(server.getLocalPort()); 

            log.debug("listening on " + address + ":" + port);
            
            // allow startup to continue
            started.release();
            
            // Each accepted connection gets its own non-daemon handler thread, so a slow client
            // does not block accept.
            while (listening)
            {
                socket = server.accept();
                // connection oriented protocol - disable Nagle algorithm
                socket.setTcpNoDelay(true);
                new Thread(new ConnectionHandler(socket)).start();
            }
        }
        catch (IOException e) {
            if (listening) log.error("IO Exception: ", e);
        }
    }
    
    
    /**
     * Reads one header block with Process-AppId, Process-Name and Process-ID, then hands the
     * still-open socket to the barrier.
     */
    private class ConnectionHandler implements Runnable
    {
        private Socket socket;
        
        /** ConnectionHandler
         *
         *  @param  socket
         */
        ConnectionHandler(Socket socket)
        {
            this.socket = socket;
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run()
        {
            try
            {
                // linger for at most two seconds on close
                socket.setSoLinger(true, 2);
                ResponseReader reader = new ResponseReader(socket.getInputStream());
                MimeHeaders headers = reader.readHeaders();
                String appId = headers.get("Process-AppId");
                log.debug("read appId " + appId);
                String appName = headers.get("Process-Name");
                log.debug("read appName " + appName);
                String pid = headers.get("Process-ID");
                log.debug("read app pid " + pid);
                
                // if we don't find a waiting barrier for this appId, that
                // means we have an unmanaged service, so we should create
                // a new barrier and register the service. 
                if (!connectionBarrier.contains(appId)) {
                	// An appId with no waiting barrier is treated as an unmanaged service. It gets
                	// a barrier with its pid and is added to the registry.
                	log.info("Unmanaged service connected, appId = " + appId);
                	connectionBarrier.add(appId, pid, true);
                	unmanagedAppRegistry.add(appId, appName);
                } else {
                	connectionBarrier.setPid(appId, pid);
                }
                
                // now release the semaphore to let the client thread resume
                if (!connectionBarrier.release(appId, socket))
                {
                    // Fails if the barrier was removed between the steps above, for example after
                    // the waiting side timed out.
                    log.error("Could not release connection barrier for appId " + appId);
                    socket.close();
                    socket = null;
                }
            }
            catch (IOException e)
            {
                log.error("IO Exception: ", e);
                // After a read failure no barrier owns the socket, so it is closed here.
                if (socket != null)
                {
                    try {
                        socket.close();
                    }
                    catch (IOException f)
                    {
                        log.error("IO Exception: ", e);
                    }
                }
            }
        }
    }
}
