/*
 * Serves a policy document on a TCP port from a background listener that hands each accepted
 * connection to its own thread. startup starts the daemon listener and waits up to startupTimeout
 * for run to attempt the bind. shutdown clears the listening flag, closes the server socket and
 * joins the listener. Each connection reads one request line. A policy request gets the text that
 * the subclass's buildPolicy produced when setHosts was called, and an HTTP root request gets a
 * bare 200 status.
 */
package calrinor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts an embedded server instance for supplying the policy file over a configured port
 */

public abstract class PolicyServer implements Runnable,Executable
{
    public static final String POLICY_REQUEST = "<policy-file-request/>";
    public static final String HTTP_REQUEST = "GET / HTTP/1.1";
    public static final String HTTP_RESPONSE = "HTTP/1.1 200 OK";
    
    protected Logger log = LoggerFactory.getLogger(getClass());
    private boolean enabled;
    private InetAddress address;
    private int port;
    /**
     * Queue length for pending connections, passed to the ServerSocket constructor.
     */
    private int backlog = 50;
    private boolean listening = true;
    private ServerSocket server;
    private String hosts;
    private String policy;
    private Thread listener;
    /** startup timeout in msec */
    private long startupTimeout = 5000;
    /**
     * Lets startup wait until run has attempted the bind; it is counted down once, whether binding
     * succeeded or failed.
     */
    private CountDownLatch startupCompleted = new CountDownLatch(1);

    public void setStartupTimeout(long timeout) {
        this.startupTimeout = timeout;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
    
    public void setAddress(InetAddress address)
    {
        log.info("configured address " + address);
        this.address = address;
    }
    
    public void setPort(int port)
    {
        this.port = port;
    }
    
    public int getPort() {
    	return port;
    }
    
    public void setHosts(String hosts)
    {
        this.hosts = hosts;
        // The policy text is built only here, so it stays null until hosts are set and always
        // follows the latest value.
        this.policy = buildPolicy(hosts);
    }
    
    public String getHosts() {
        return hosts;
    }
    
    protected abstract String buildPolicy(String hosts);
    
    @Override
    public void startup() 
    {
        if(this.enabled)
        {
            listening = true;
            listener = new Thread(this);
            // A daemon thread does not keep the JVM running on its own.
            listener.setDaemon(true);
            listener.start();
            try {
              // await returns false when the timeout elapses first; startup then only logs a
              // warning and leaves the listener running.
              if (startupCompleted.await(startupTimeout, TimeUnit.MILLISECONDS)) {
                log.info("startup on " + address + ":" + port + " for allowed hosts " + hosts);
              } else {
                log.warn("timed out after " + startupTimeout + "ms starting on" + address + ":" + port + " for allowed hosts " + hosts);
              }
            } catch (InterruptedException e) {
              log.warn("interrupted while waiting for startup to complete");
            }
        }
        else
        {
            log.info("disabled");
        }
    }
    
    @Override
    public void shutdown()
    {
        // server is null when startup never ran or the bind failed, so there is nothing to close.
        if(null != server)
        {
            try
            {
                // Cleared before closing so that run treats the IOException from the blocked
                // accept as a normal stop and does not log it as an error.
                listening = false;
                server.close();
                // Waits for run to leave its accept loop; connection threads already started are
                // not joined.
                listener.join();
                log.info("shutdown on " + address + ":" + port + " for allowed hosts " + hosts);
            }
            catch (InterruptedException e)
            {
            	log.warn ("interrupted while waiting for shutdown to complete");
            }
            catch(IOException e)
            {
                log.error("exception closing socket", e);
            }
        }
    }
    
    @Override
    public void run()
    {
        try
        {
            try {
              server = new ServerSocket(this.port, backlog, address);
              log.debug("listening on " + address + ":" + port + " for allowed hosts " + hosts);
            }
            catch (IOException e)
            {
                log.error("IO Exception: ", e);
                return;
            }
            finally {
              // Counting down in finally releases startup's wait on a bind failure too, instead of
              // leaving it to sit out the full timeout.
              startupCompleted.countDown();
            }

            while (listening) 
            {
                // Blocks until a client connects or shutdown closes the socket.
                Socket socket = server.accept();
                try
                {
                    log.debug("got a connection on " + socket.getLocalAddress() + ":" + socket.getLocalPort());
                    new ConnectionThread(socket).start();
                }    
                catch(Exception e)
                {
                    log.error("Exception: ", e);
                }
            }
        }   
        catch(IOException e)
        {
            if (listening)
            {
                log.error("IO Exception: ", e);
            }
        }
    }

    class ConnectionThread extends Thread
    {
        private Socket socket;
        private BufferedReader reader;
        private PrintWriter writer;
        private static final int EOF = -1;
        private byte[] buffer = new byte[1024];
        /**
         * Number of bytes held in buffer for the current readLine call.
         */
        private int length;

        public ConnectionThread(Socket socket)
        {
            this.socket = socket;
        }
        
        @Override
        public void run()
        {
            try
            {
                // A client that sends nothing for 10 seconds makes a read throw
                // SocketTimeoutException, which is logged and ends the connection.
                socket.setSoTimeout(10 * 1000);
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Auto-flush on this writer applies only to println, so write flushes explicitly
                // after print.
                writer = new PrintWriter(socket.getOutputStream(), true);
                
                String line = readLine();
                if(POLICY_REQUEST.equals(line))
                {
                    log.debug("read xml request " + line);
                    log.debug("write xml response " + policy);
                    // Sent with no framing; the connection is closed right after in finally.
                    write(policy);
                }
                else if(HTTP_REQUEST.equals(line))
                {
                    // read http request headers
                    while(line.length() > 0)
                    {
                        // Discards header text until readLine returns an empty chunk for the blank
                        // line that ends the headers; a header longer than 22 characters comes
                        // back in several chunks.
                        line = readLine();
                    }

                    write(HTTP_RESPONSE);
                    // The first CRLF ends the status line and the second ends an empty header
                    // block, so the response has no headers and no body.
                    write("\r\n\r\n");
                }
            }
            catch(IOException e)
            {
                log.error("IO Exception: ", e);
            }
            finally
            {
                close();
            }
        }

        private String readLine() throws IOException
        {
            length = 0;
            int b = 0;

            // Reads at most POLICY_REQUEST.length() bytes, which is 22. The NUL after a policy
            // request is therefore left unread. "GET / HTTP/1.1\r\n" is 16 bytes and returns the
            // 14 characters before the CRLF.
            while(length < POLICY_REQUEST.length() && (b = reader.read()) != EOF)
            {
                buffer[length++] = (byte) b;
                if ((length >= 2) &&
                    (buffer[length-2] == '\r') &&
                    (buffer[length-1] == '\n'))
                {
                    // strip carriage return new line when normalizing line endings
                    length = length - 2;
                    break;
                }
                if(buffer[length-1] == '\0')
                {
                    // strip the null terminator when encountered
                    length--;
                    break;
                }
            }
            // b keeps the last byte read, so EOF here means the stream ended before a terminator
            // or the length limit; an empty stream throws at once.
            if(b == EOF)
            {
                throw new IOException("unexpected end of file");
            }
            // Bytes are decoded with the platform default charset.
            return new String(buffer, 0, length);
        }
        
        public void write(String msg)
        {
            writer.print(msg);
            writer.flush();
        }

        public void close()
        {
            try
            {
                // Each field is checked because the streams stay null when setting the timeout or
                // opening a stream failed.
                if(socket != null)
                {
                    socket.close();
                }
                if(writer != null)
                {
                    writer.close();
                }
                if(reader != null)
                {
                    reader.close();
                }
            }
            catch(IOException e)
            {
                log.warn("exception closing connection", e);
            }
        }
    }
    
}
