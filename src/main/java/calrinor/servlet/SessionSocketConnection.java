/*
 * Bridges a browser WebSocket to one connection of a cluster process. Each binary frame from the
 * browser becomes a ProcessRequest sent through executeAsync. A separate response thread polls
 * that connection's message queue and writes each message back as a binary frame. The first binary
 * frame starts the thread, and a later frame starts a new one if the earlier thread has ended. The
 * thread ends when a poll times out or a write fails, then closes the socket; while it runs, the
 * session's inactivity timeout is disabled.
 */
package calrinor.servlet;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;

import org.apache.catalina.websocket.Constants;
import org.apache.catalina.websocket.MessageInbound;
import org.apache.catalina.websocket.WsOutbound;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.cluster.Cluster;
import calrinor.process.ProcessRequest;
import calrinor.process.ProcessURL;
import calrinor.service.Client;
import calrinor.service.Message;
import calrinor.service.MessageQueue;
import calrinor.util.Timeout;

/**
 * HTML5 Browser command processing over a WebSocket.
 * The protocol expects that full http
 * authentication has been established on the request that fired up 
 * the Inbound transport, so SessionSocketConnection need only pass
 * the session through without any checking.
 *
 */
public final class SessionSocketConnection extends MessageInbound
{
    /**
     * Replaced by a new Thread running the same task when the loop is restarted, since a Thread
     * can be started only once.
     */
    private Thread responseLoop;
    private Runnable responseTask;
    private Client client;
    private Cluster cluster;
    private ProcessURL url;
    /**
     * Set on every binary message before the loop may start; the response task reads this field,
     * so it must be set before the thread runs.
     */
    private WsOutbound outbound;

    /**
     * Close codes: unexpected condition when sending a request fails, shutdown when the response
     * loop ends.
     */
    static int WS_ERROR = Constants.STATUS_UNEXPECTED_CONDITION;
    static int WS_GONE = Constants.STATUS_SHUTDOWN;
    static Logger log = LoggerFactory.getLogger(SessionSocketConnection.class);

    public SessionSocketConnection(final HttpSession session, Cluster cluster,
            final Client client, final ProcessURL url)
    {
        this.client = client;
        this.cluster = cluster;
        this.url = url;

        this.responseTask = new Runnable()
        {
            @Override
            public void run()
            {
                MessageQueue queue = null;
                Message message = null;
                boolean canWrite = true;

                queue = cluster.getMessageQueue(url.getDisplay(), url.getSession(),
                        url.getProcessId(), url.getConnectionId());

                // Thrown on the response thread, so it ends only that thread; at this point the
                // session timeout has not yet been changed.
                if (queue == null)
                    throw new IllegalStateException("Unable to find message queue for app "
                            + url.getAppName() + "(" + url.getProcessId() + ") and connection: "
                            + url.getConnectionId());

                int defaultSecurityInterval = session.getMaxInactiveInterval();
                // -1 keeps the session from timing out while the socket streams; the saved value
                // is restored after the loop.
                session.setMaxInactiveInterval(-1);
                
                Timeout responseTimeout = cluster.getResponseTimeout();
                
                log.info(
                        "Starting web socket response loop.");
                do
                {
                    try
                    {
                        // Waits up to the cluster's response timeout; null means nothing arrived
                        // in that time, which ends the loop.
                        message = queue.poll(responseTimeout.getMilliseconds(), TimeUnit.MILLISECONDS);

                        if (message != null)
                        {
                            outbound.writeBinaryMessage(message.asByteBuffer());
                            outbound.flush();
                            
                            // Once the queue is drained, flow control is switched off for this
                            // connection.
                            if (queue.count() == 0)
                                cluster.setFlowControl(false, url.getDisplay(), url.getSession(), url.getProcessId(),
                                        url.getConnectionId());
                        }
                        else
                        {
                            canWrite = false;
                        }
                    }
                    catch (Exception e)
                    {
                        log.debug("Exception during backchannel websocket write: " + e);
                        // Any failure, including a socket the browser has closed, ends the loop
                        // instead of retrying.
                        canWrite = false;
                    }
                } while (canWrite);

                session.setMaxInactiveInterval(defaultSecurityInterval);
                
                log.info("Closing web socket response loop.");
                try
                {
                    outbound.close(WS_GONE, null);
                }
                catch (IOException e)
                {
                    log.debug("Error during ws close", e);
                }
            }
        };
        this.responseLoop = new Thread(responseTask);
    }

    protected void onBinaryMessage(ByteBuffer bb) throws IOException
    {
        this.outbound = getWsOutbound();

        // A thread can be started only once, so a loop that has ended starts again on a new thread.
        if (!responseLoop.isAlive() && !responseLoop.isInterrupted())
        {
            // Example: on the first frame the thread is NEW and starts as created; after the loop
            // has ended its state is TERMINATED, so a new Thread wraps the same task.
            if (responseLoop.getState() != Thread.State.NEW)
                responseLoop = new Thread(responseTask);
            responseLoop.start();
        }

        try
        {
            ProcessRequest input = new ProcessRequest(client, "text/xml", bb);

            cluster.executeAsync(url.getDisplay(), url.getSession(), url.getProcessId(),
                        url.getConnectionId(), input);
        }
        catch (Exception e)
        {
            // The exception text becomes the close reason sent to the browser.
            ByteBuffer msg = ByteBuffer.wrap(e.toString().getBytes());
            outbound.close(WS_ERROR, msg);
        }
    }

    protected void onTextMessage(CharBuffer cb) throws IOException
    {
        // Text frames are only logged and dropped; nothing reaches the process.
        log.info("Client is attempting to send text websocket messages, but expected only binary.");
    }

}
