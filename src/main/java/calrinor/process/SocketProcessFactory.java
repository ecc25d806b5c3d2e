/*
 * Starts a child process and waits for it to connect back over a socket, then hands that socket's
 * streams to a ManagedServiceMonitor. A random appId is registered on the shared
 * ApplicationConnectionBarrier before launch, and it is passed to the child in the environment
 * along with the connection server's port. start then blocks in tryAcquire until the server
 * releases that barrier or the timeout passes. The barrier entry is removed whether start succeeds
 * or fails, and setConnectionBarrier must be called before start.
 */
package calrinor.process;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.service.ApplicationConnectionBarrier;
import calrinor.service.ApplicationConnectionServer;
import calrinor.service.ManagedServiceMonitor;

public class SocketProcessFactory extends ProcessFactory {
	private static Logger log = LoggerFactory.getLogger(SocketProcessFactory.class);
    private ApplicationConnectionBarrier connectionBarrier;
    /**
     * Default wait of 30000 ms (30 s); setConnectionTimeout takes seconds and converts them.
     */
    private long connectionTimeoutMs = 30000L;
    
    /**
     * configuration object for service listener barrier required by {@link #start(Map)}
     * 
     *  @param  connectionBarrier
     */
    public void setConnectionBarrier(ApplicationConnectionBarrier connectionBarrier)
    {
        this.connectionBarrier = connectionBarrier;
    }

    /**
     * configuration object for maximum time in seconds to wait for service timeout in {@link #start(Map)}
     * 
     *  @param  timeoutSec
     *         
     */
    public void setConnectionTimeout(long timeoutSec)
    {
        // For example, 45 seconds becomes 45000 ms here.
        this.connectionTimeoutMs = timeoutSec * 1000;
    }
    
    /* (non-Javadoc)
     * @see calrinor.process.ProcessFactory#start(java.util.Map)
     */
    @Override
    public ProcessIO start(Map<String, String> env) throws IOException
    {
        Process process;
        ManagedServiceMonitor monitor;
        // A new random UUID gives each start its own barrier key, so concurrent starts never share
        // an entry.
        String appId = UUID.randomUUID().toString();
        
        // The entry is added before the child exists, so when the child connects the server finds
        // it through contains and treats the app as managed rather than registering a new
        // unmanaged entry.
        connectionBarrier.add(appId, false);
        try
        {
            log.debug("putting appId in environment " + appId);
            // Writes into the caller's map, so env must be mutable.
            env.put("CALRINOR_APPID", appId);
            env.put("CALRINOR_PORT", Integer.toString(ApplicationConnectionServer.getPort()));

            process = create(env);
            monitor = new ManagedServiceMonitor(process);

            // Blocks for up to connectionTimeoutMs; the socket stays null if no connection arrived
            // in time.
            ApplicationConnectionBarrier.ConnectionInfo connInfo = connectionBarrier.tryAcquire(appId, connectionTimeoutMs);
            if (connInfo.socket != null)
                monitor.setIoStreams(new SocketInputStream(connInfo.socket), new SocketOutputStream(connInfo.socket));
            else
            {
                // Stops the launched child when no socket arrived; tryAcquire re-sets the
                // interrupt flag, which lets an interrupt be reported apart from a plain timeout.
                process.destroy();
                if (Thread.currentThread().isInterrupted())
                    throw new InterruptedIOException("Interrupted while waiting for the application to connect");
                throw new IOException("Unable to obtain socket before timeout interval elapsed");
            }

            // The pid comes from the Process-ID header the child sent when it connected.
            setPid(connInfo.pid);
        }
        finally
        {
            // Runs on success and failure alike; once start succeeds, the socket is owned by the
            // monitor's streams.
            connectionBarrier.remove(appId);
        }
        
        return new ProcessIO(process, monitor);
    }

    /**
     * Closing this stream shuts down input and then closes the whole socket, which also ends the
     * paired output stream.
     */
    public static class SocketInputStream extends FilterInputStream
    {
        private Socket socket;
        
        public SocketInputStream(Socket socket) throws IOException
        {
            super(new BufferedInputStream(socket.getInputStream()));
            this.socket = socket;
        }
        
        /* (non-Javadoc)
         * @see java.io.FilterInputStream#close()
         */
        @Override
        public void close() throws IOException
        {
            if (! socket.isInputShutdown())
                socket.shutdownInput();
            if (! socket.isClosed())
                socket.close();
        }
        
    }
    
    public static class SocketOutputStream extends FilterOutputStream
    {
        private Socket socket;
        
        public SocketOutputStream(Socket socket) throws IOException
        {
            super(new BufferedOutputStream(socket.getOutputStream()));
            this.socket = socket;
        }
        
        /* (non-Javadoc)
         * @see java.io.FilterOutputStream#close()
         */
        @Override
        public void close() throws IOException
        {
            // Buffered bytes are flushed first; shutdownOutput ends the write side but leaves the
            // socket open so input can still be read.
            out.flush();
            if (! socket.isOutputShutdown())
                socket.shutdownOutput();
        }
        
        /* (non-Javadoc)
         * @see java.io.FilterOutputStream#write(byte[], int, int)
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException
        {
            // Passes the whole array to the buffered stream instead of FilterOutputStream's
            // byte-by-byte default.
            out.write(b, off, len);
        }
    }
}
