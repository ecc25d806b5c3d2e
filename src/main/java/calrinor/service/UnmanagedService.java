/*
 * Runs a service whose application process is not launched by the server but connects on its own
 * socket. Acquiring waits up to 30 seconds on a connection barrier for that application, then
 * wires the socket's streams into the monitor, a response reader and a request writer. It also
 * records the application's process id and starts the full-duplex receive thread. Shutdown
 * detaches those objects at once, finishes the shutdown handshake on a daemon thread and then
 * fires the registered shutdown handlers. Log messages sent by the application arrive as XML
 * system messages and are logged again by a handler added to the dispatcher on the connect call
 * that finds no dispatcher.
 */
package calrinor.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import calrinor.event.EventHandler;
import calrinor.event.SystemMessageEventArgs;
import calrinor.process.ProcessStartupException;
import calrinor.process.ProcessUnavailableException;
import calrinor.process.ProcessUtils;
import calrinor.process.SocketProcessFactory.SocketInputStream;
import calrinor.process.SocketProcessFactory.SocketOutputStream;
import calrinor.util.ByteArray;

/**
 * An unmanaged service represents an application that connects to the CalriNor application
 * server by itself instead of being started by it.
 */
public class UnmanagedService extends ServiceBase
{
    /**
     * Supplied through setConnectionBarrier and must be set before acquire, which calls tryAcquire
     * on it directly.
     */
    private ApplicationConnectionBarrier connectionBarrier;
    /**
     * Holds the daemon thread that finishes the shutdown handshake after shutdown has returned.
     */
    private Thread shutdownThread;

    /**
     * Instantiates a new Unmanaged service.
     */
    public UnmanagedService()
    {
        // This monitor starts its two watchdog threads as soon as it is built, so they run from
        // the moment the service is created.
        this.monitor = new UnmanagedServiceMonitor();
    }

    @Override
    public void startup(String startupUrl)
    {
        // NoOp
        log.info("Startup will not be called for unmanaged services.");
    }

    @Override
    public void acquire(String app, Client creator) throws ProcessUnavailableException,
            UnauthorizedOperationException, ApplicationNotFoundException {

        // The base acquire runs first; validate then checks the owner, takes a license and resets
        // per-session state before waiting for the application's socket.
        super.acquire(app, creator);

        validate(app,creator);

        // Waits up to 30000 ms for the application with this app id to connect; a null result or a
        // null socket means no connection arrived in time.
        ApplicationConnectionBarrier.ConnectionInfo connInfo = connectionBarrier.tryAcquire(getAppId(), 30000);

        if(connInfo == null || connInfo.socket == null)
        {
            // If the barrier still knows this app id, the acquire is undone and an unavailable
            // error is thrown; otherwise the application is reported as not found.
            if(connectionBarrier.contains(getAppId()))
            {
                release(creator);
                throw(new ProcessUnavailableException("Unmanaged service is not available"));
            }
            else
            {
                throw(new ApplicationNotFoundException("Unmanaged service not found"));
            }
        }

        try
        {
            // Both streams wrap the same socket; if getting them fails, the socket is closed and
            // the acquire released before the error is thrown.
            monitor.setIoStreams(new SocketInputStream(connInfo.socket), new SocketOutputStream(connInfo.socket));

            reader = new ResponseReader(monitor.getInputStream());
            writer = new RequestWriter(monitor.getOutputStream());
        }
        catch (IOException e)
        {
            ProcessUtils.closeQuietly(connInfo.socket);
            release(creator);
            throw(new ProcessUnavailableException("Unable to obtain socket streams: " + e));
        }

        // The pid comes from the connection info sent by the application, since the server did not
        // start the process.
        setPid(connInfo.pid);

        log.debug("Completed attach handshake for " + name);

        log.info("READY " + this + " " + getCreator());

        log.debug("Starting full duplex message loop");
        // Shutdown later joins this thread for at most the shutdown timeout.
        fullDuplexReceiveThread = new Thread(new FullDuplexReceiveLoop());
        fullDuplexReceiveThread.start();
    }

    @Override
    public synchronized Connection connect(Client client) throws UnauthorizedOperationException {

        // Captured before super.connect, so this call can tell whether it is the one that found no
        // dispatcher.
        boolean newDispatcher = systemMessageDispatcher == null;
        Connection connection = super.connect(client);

        // The handler is registered once per dispatcher, so each message is logged once.
        if(newDispatcher)
            systemMessageDispatcher.registerSystemMessageHandler("UnmanagedAppLogMessage", new LogMessageHandler());

        return(connection);
    }

    /**
     * Throws IllegalStateException if another client already owns the service and
     * ProcessStartupException for a null name; a LicenseException from the app's license manager
     * becomes LicenseLimitProcessUnavailableException before any field is changed.
     */
    private void validate(String name, Client creator) throws ApplicationNotFoundException, LicenseLimitProcessUnavailableException
    {
        if(this.creator != null && this.creator != creator)
            throw new IllegalStateException("owner mismatch "+this);

        if (name == null)
            throw new ProcessStartupException("unable to start null process");

        try
        {
            LicenseManager licenseManager = getLicenseManager(name);
            license = licenseManager.acquire(creator);
        }
        catch (LicenseException e)
        {
            log.error(e.getMessage());
            throw new LicenseLimitProcessUnavailableException(e);
        }

        this.name = name;
        this.creator = creator;
        // Resets the byte count, release time and connection id for the new owner, then starts the
        // client activity timer.
        totalResponseBytes = 0;
        releaseTime = 0;
        connectionId = 1;

        clientActivityTimer.start();

        log.info("ACQUIRE "+this+" "+creator);
    }


    @Override
    public void shutdown()
    {
        // compareAndSet lets one caller start shutdown while the flag is false; concurrent calls
        // return without doing anything.
        if (isRunning() && isShuttingDownFlag.compareAndSet(false, true))
        {
            log.info("SHUTDOWN " + this + " " + getCreator());

            // Old references are captured and the fields nulled before the thread starts, so the
            // service stops using them at once while the shutdown thread still holds them.
            final String oldPid = getPid();
            final RequestWriter oldWriter = writer;
            final ResponseReader oldReader = reader;
            final ServiceMonitor oldMonitor = monitor;

            writer = null;
            reader = null;
            monitor = null;

            setPid(null);
            // The MDC is per thread, so the PID is cleared from the caller here and put again
            // inside the shutdown thread.
            MDC.remove("PID");
            shutdownThread = new Thread ("shutdown")
            {
                public void run()
                {
                    try
                    {
                        MDC.put("PID",oldPid);

                        // Order matters: the shutdown request is sent, the monitor's shutdown
                        // timer is armed, then the reader waits for confirmation. If the timer
                        // expires first, the unmanaged monitor closes the input stream.
                        oldWriter.requestShutdown();
                        oldMonitor.startShutdownTimer(shutdownTimeout.getMilliseconds());
                        oldReader.confirmShutdown();
                        if (fullDuplexReceiveThread != null && fullDuplexReceiveThread.isAlive())
                        {
                            // Waits at most the shutdown timeout for the receive loop to finish.
                            fullDuplexReceiveThread.join(shutdownTimeout.getMilliseconds());
                        }

                        fullDuplexReceiveThread = null;

                        oldMonitor.stopShutdownTimer();
                    }
                    catch (Throwable e)
                    {
                        log.warn("shutdown failed: "+this,e);
                    }
                    finally
                    {
                        // Cleared even when shutdown fails, so a later shutdown can run; the
                        // monitor's threads end with the service.
                        isShuttingDownFlag.set(false);
                        oldMonitor.setRunning(false);
                    }

                    // Handlers run after the finally block, even when shutdown failed, and are
                    // then removed, so a later shutdown does not fire them again.
                    if(serviceShutdownHandler != null)
                    {
                        serviceShutdownHandler.invoke(UnmanagedService.this, new ServiceShutdownEventArgs());
                        serviceShutdownHandler.removeAll();
                    }
                }
            };

            // As a daemon, a stuck shutdown thread does not keep the JVM alive.
            shutdownThread.setDaemon(true);
            shutdownThread.start();
        }
    }

    @Override
    public void addShutdownHandler(ServiceShutdownHandler serviceShutdownHandler) {
        this.serviceShutdownHandler.add(serviceShutdownHandler);
    }

    @Override
    public void addStartupHandler(ServiceStartupHandler serviceStartupHandler) {
        // Startup handlers are not stored; the call only logs.
        log.info("Startup handlers will not be called for unmanaged services.");
    }

    private class LogMessageHandler implements EventHandler<SystemMessageEventArgs>
    {
        /**
         * The logger name uses the service name at the time the handler is built, that is during
         * connect.
         */
        private Logger log =  LoggerFactory.getLogger("UnmanagedService("+getName()+")");
        @Override
        public void invoke(Object source, SystemMessageEventArgs args)
        {
            ResponsePart part = args.getMessage().getResponsePart();

            ByteArray bytes = part.getBody();

            SAXBuilder builder = new SAXBuilder();
            // do not resolve external entities or DTDs from the incoming message
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document doc = null;
            try
            {
                // Parses only the slice of the body set by its offset and count; any parse failure
                // drops the message without logging.
                doc = builder.build(new ByteArrayInputStream(bytes.getArray(),bytes.getOffset(),bytes.getCount()));
            }
            catch (Exception e) { /*NoOp*/ return; }

            Element logMessage = doc.getRootElement();

            String category = logMessage.getChildText("Category");
            String level  = logMessage.getChildText("Level");
            String message = logMessage.getChildText("Message");
            String timestamp = logMessage.getChildText("TimeStamp");

            // Example: category "db", message "ok" and timestamp "t1" give "db ok (t1)"; a missing
            // child element prints as null.
            String msg = String.format("%s %s (%s)", category, message, timestamp);

            if("INFO".equals(level))
            {
                log.info(msg);
            }
            else if ("WARN".equals(level))
            {
                log.warn(msg);
            }
            else if ("ERROR".equals(level))
            {
                log.error(msg);
            }
            else if ("DEBUG".equals(level))
            {
                log.debug(msg);
            }
            else if ("TRACE".equals(level))
            {
                log.trace(msg);
            }
            else
            {
                // A missing or unknown level falls back to debug.
                log.debug(msg);
            }
        }
    }

    /**
     * Gets the application connection barrier.
     *
     * @return the application connection barrier
     */
    public ApplicationConnectionBarrier getConnectionBarrier()
    {
        return connectionBarrier;
    }

    /**
     * Sets the application connection barrier.
     *
     * @param connectionBarrier the barrier used to wait for the unmanaged application to connect
     */
    public void setConnectionBarrier(ApplicationConnectionBarrier connectionBarrier)
    {
        this.connectionBarrier = connectionBarrier;
    }

    @Override
    public boolean isManaged() {
        return false;
    }
}
