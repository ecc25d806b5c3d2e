package calrinor.service;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.util.MimeHeaders;

/** ApplicationConnectionBarrier
 * 
 *  Provides coordination between a thread that is listening for a
 *  service connection and a thread that is waiting for the service
 *  connection to be made.
 *  
 */
public class ApplicationConnectionBarrier
{
    protected Logger log = LoggerFactory.getLogger(ApplicationConnectionBarrier.class);

    /**
     * Per-appId state. The semaphore starts with no permits, so a waiter blocks until release is
     * called for that appId.
     */
    private static class ConnectionBarrier
    {
        Semaphore wait = new Semaphore(0);
        Socket socket;
        String pid;
        /**
         * Set once a waiter has obtained the permit. Later tryAcquire calls for the same appId
         * then return null.
         */
        boolean acquired;
        boolean isUnmanaged;
        UnmanagedServiceKeepAliveMonitor keepAliveMonitor;
    }

    public static class ConnectionInfo
    {
            public final Socket socket;
            public final String pid;
                 
            ConnectionInfo(Socket socket, String pid)
            {
                this.socket = socket;
                this.pid = pid;
            }
    }
    
    /**
     * Every access is guarded by synchronizing on this map.
     */
    private Map<String, ConnectionBarrier> connectionBarriers = new HashMap<String, ConnectionBarrier>();
    private UnmanagedApplicationRegistry unmanagedAppRegistry;
    /**
     * Milliseconds allowed for each keep-alive before the socket is closed. Timer.schedule rejects
     * a negative delay.
     */
    long unmanagedServiceKeepAliveTimeout;

    public void setUnmanagedApplicationRegistry(UnmanagedApplicationRegistry registry)
    {
        unmanagedAppRegistry = registry;
    }
    
    public void setUnmanagedServiceKeepAliveTimeout(long timeoutMillis)
    {
        unmanagedServiceKeepAliveTimeout = timeoutMillis;
    }
    
    /** add
     * 
     *  Adds a connection barrier object.
     *  
     *  @param  appId
     */
    public void add(String appId, boolean isUnmanaged)
    {
        add(appId, null, isUnmanaged);
    }
    
    /** add
     * 
     *  Adds a connection barrier object.
     *  
     *  @param  appId
     */
    public void add(String appId, String pid, boolean isUnmanaged)
    {
        // put replaces any barrier already stored for the same appId.
        ConnectionBarrier barrier = new ConnectionBarrier();
        barrier.pid = pid;
        barrier.isUnmanaged = isUnmanaged;
        synchronized (connectionBarriers)
        {
            connectionBarriers.put(appId, barrier);
        }
    }
    
    /** setPid
     *  
     *  Sets the service process's pid.
     *  
     *  @param  appId
     *  @param  pid
     */
    public void setPid(String appId, String pid)
    {
        synchronized(connectionBarriers)
        {
            ConnectionBarrier barrier = connectionBarriers.get(appId);
            
            if (barrier != null)
                barrier.pid = pid;
            else
                log.debug("Attempt to set pid for unknown service appId: " + appId);
        }
    }

    /** remove
     * 
     *  Removes any connection barrier object with the given appId.
     *  
     *  @param  appId
     *          The appId of service to remove from the collection.
     */
    public void remove(String appId)
    {
        synchronized (connectionBarriers)
        {
            connectionBarriers.remove(appId);
        }
    }

    /** delete
     * 
     *  Closes the service connection for the given appId and removes
     *  the barrier.
     *  
     *  @param  appId
     *          The appId of service to remove from the collection.
     *  
     *  @throws IOException
     *          If an exception occurs when calling close.
     */
    public void delete(String appId) throws IOException
    {
        synchronized (connectionBarriers)
        {
            ConnectionBarrier barrier = connectionBarriers.remove(appId);
            if (barrier != null)
                barrier.socket.close();
        }
    }
    
    
    /** tryAcquire
     * 
     * This method is called by an application to wait for a connection to be released.
     * 
     *  @param  appId
     *  @param  timeout
     *  
     *  @return the socket and pid of the connection, or null if the appId is
     *          unknown or already acquired
     */
    public ConnectionInfo tryAcquire(String appId, long timeout)
    {
        // The lock is held only for the lookup. Waiting happens outside it so that release, which
        // takes the same lock, can run.
        ConnectionBarrier barrier = null;
        
        synchronized (connectionBarriers)
        {
            barrier = connectionBarriers.get(appId);
            
            if (barrier == null)
                return null;
            else if (barrier.acquired)
                return null;
        }

        // An unmanaged socket is read by its keep-alive monitor. stop blocks until that monitor
        // has finished reading, so the caller does not share the stream with it.
        if (barrier.isUnmanaged && (barrier.keepAliveMonitor != null))
            barrier.keepAliveMonitor.stop();
        
        try
        {
            // Stays false on timeout, so a later tryAcquire can still wait on the same barrier.
            barrier.acquired = barrier.wait.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e)
        {
            log.debug("Unexpected exception", e);
            // Restores the interrupt so the caller can tell an interruption from a timeout.
            Thread.currentThread().interrupt();
        }
        // The socket is null unless release has run for this appId.
        return new ConnectionInfo(barrier.socket, barrier.pid);
    }

    
    
    /** release
     * 
     *  This method is called by the server when a connection has been made.
     * 
     *  @param  appId
     *  @param  socket
     *  
     *  @return true if a barrier for the appId was found and released
     */
    public boolean release(String appId, Socket socket)
    {
        synchronized (connectionBarriers)
        {
            ConnectionBarrier barrier = connectionBarriers.get(appId);
            
            if (barrier != null)
            {
                // The socket is stored before the permit is released, so the waiter sees it once
                // it acquires.
                barrier.socket = socket;
                barrier.wait.release();
                
                if (barrier.isUnmanaged)
                {
                    // Only unmanaged services get a monitor. It reads keep-alives until stop is
                    // called from tryAcquire.
                    barrier.keepAliveMonitor = new UnmanagedServiceKeepAliveMonitor(appId, socket);
                    new Thread(barrier.keepAliveMonitor, "UnmanagedServiceKeepAliveMonitor").start();
                }
            }
            else
                return false;
        }
        
        return true;
    }
    
    
    
    
    /** contains
     * 
     *  @param  appId
     *  
     *  @return true iff the appId is contained in the collection
     */
    public boolean contains(String appId)
    {
        
        synchronized (connectionBarriers)
        {
            return connectionBarriers.containsKey(appId);
        }
    }
    
    
    
    
    
    
    
    /**
     * A bare CRLF is an empty line, the terminator of a header block.
     */
    private static final byte[] CRLFBytes = new byte[] {'\r', '\n'};
    
    /**
     * Reads header blocks from an unmanaged service. Each block must arrive within
     * unmanagedServiceKeepAliveTimeout, or the socket is closed, the read fails and the service is
     * purged.
     */
    private class UnmanagedServiceKeepAliveMonitor implements Runnable
    {
        final String appId;
        final Socket socket;
        final CountDownLatch stopped;
        
        UnmanagedServiceKeepAliveMonitor(String appId, Socket socket)
        {
            this.appId = appId;
            this.socket = socket;       
            stopped = new CountDownLatch(1);
        }
        
        public void run()
        {
            boolean moreKeepAlives = true;
            log.debug("Reading Unmanaged-KeepAlives");
            try
            {
                ResponseReader reader = new ResponseReader(socket.getInputStream()); 
                while (moreKeepAlives)
                {
                    // Closing the socket is the only way to unblock the pending readHeaders call.
                    TimerTask timeoutTask = new TimerTask()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                socket.close();
                            }
                            catch (IOException e)
                            {}  
                        }
                    };
                    
                    // Each keep-alive gets a fresh Timer and thread, and cancel ends that thread.
                    Timer timer = new Timer();
                    timer.schedule(timeoutTask, unmanagedServiceKeepAliveTimeout);
                    
                    MimeHeaders headers = reader.readHeaders();
                    // The loop ends once getBooleanHeader returns false, and the socket stays
                    // open.
                    moreKeepAlives = headers.getBooleanHeader("Unmanaged-KeepAlive");
                    
                    timer.cancel();
                    timer.purge();
                }
                
                log.debug("Stopped reading Unmanaged-KeepAlives");
            }
            catch (IOException e)
            {
                purgeUnmanagedService();
            }
            finally
            {
                stopped.countDown();
            }
        }
        
        /**
         * Writes one CRLF, blocks with no timeout until run has exited, then writes a second CRLF.
         * Any write failure purges the service.
         */
        void stop()
        {
            try
            {
                log.debug("Writing first CRLF to stop reading keep-alives");
                OutputStream out = socket.getOutputStream();
                out.write(CRLFBytes);
                out.flush();
                
                try
                {
                    stopped.await();
                }
                catch (InterruptedException e)
                {
                    log.debug("Unexpected exception", e);
                }
                
                log.debug("Writing second CRLF to stop reading keep-alives");
                out.write(CRLFBytes);
                out.flush();
                log.debug("Second CRLF written");
            }
            catch (IOException e)
            {
                purgeUnmanagedService();
            }
        }
        
        /**
         * Removing the barrier under the lock makes the purge happen at most once per appId, even
         * if run and stop both fail.
         */
        void purgeUnmanagedService()
        {
            synchronized (connectionBarriers)
            {
                ConnectionBarrier barrier = connectionBarriers.remove(appId);
                if (barrier != null)
                {
                    log.debug("Contact lost with unmanaged app {}, removing from the system", appId);
                    
                    unmanagedAppRegistry.remove(appId);
                    try
                    {
                        barrier.socket.close();
                    }
                    catch (IOException e)
                    {}
                }
            }
        }
        
    }


}
