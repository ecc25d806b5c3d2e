/*
 * Declares what clients can do with a service bound to a process image. A Client can acquire and
 * release the service, and can open, authorize, suspend, resume and drop Connections. Requests are
 * sent through execute, which turns a ProcessRequest into a ProcessResponse. Connections are
 * looked up by a string id, while disconnect, suspend and resume take the Connection object
 * itself. Startup and shutdown are reported to the handlers registered through addStartupHandler
 * and addShutdownHandler. Most calls that act on behalf of a Client declare
 * UnauthorizedOperationException.
 */
package calrinor.service;

import java.io.IOException;
import java.util.Collection;

import calrinor.event.EventArgs;
import calrinor.event.EventHandler;
import calrinor.process.ProcessFailedException;
import calrinor.process.ProcessRequest;
import calrinor.process.ProcessResponse;
import calrinor.process.ProcessStatus;
import calrinor.process.ProcessUnavailableException;
import calrinor.util.Timeout;

/**
 * Service represents a service connection to a process image.
 * <p>
 * This implementation provides the client API into the service layer for CalriNor clients.
 */
public interface Service {

    /**
     * Redeclares invoke with the startup argument type, so a handler receives the sender and a
     * ServiceStartupEventArgs.
     */
    public static interface ServiceStartupHandler extends EventHandler<ServiceStartupEventArgs> {
        void invoke(Object sender, ServiceStartupEventArgs args);
    }

    /**
     * Has no members, so a startup event tells a handler only that startup happened and which
     * sender raised it.
     */
    public static class ServiceStartupEventArgs implements EventArgs {

    }

    /**
     * Counterpart of the startup handler; its invoke receives ServiceShutdownEventArgs.
     */
    public static interface ServiceShutdownHandler extends EventHandler<ServiceShutdownEventArgs> {
        void invoke(Object sender, ServiceShutdownEventArgs args);
    }

    /**
     * Empty like the startup arguments; the sender is the only data that comes with a shutdown
     * event.
     */
    public static class ServiceShutdownEventArgs implements EventArgs {

    }

    /**
     * Sets the timeout that the client activity timer methods near the end of the interface refer
     * to.
     */
    public abstract void setClientActivityTimeout(Timeout clientActivityTimeout);

    public abstract String getIndex();

    public abstract void setIndex(String index);

    public abstract String getPid();

    public abstract void setPid(String pid);

    public abstract String getName();

    public abstract void setName(String name);

    public abstract ProcessStatus getStatus();

    /**
     * Works with setCreator and isCreator, which compare or assign the owning Client.
     */
    public abstract Client getCreator();

    public abstract boolean isBusy();

    public abstract boolean isIdle();

    public abstract void setCreator(Client creator);

    /**
     * Takes an application name along with the client, and declares three failures: process
     * unavailable, unauthorized, or application not found.
     */
    public abstract void acquire(String name, Client client)
            throws ProcessUnavailableException, UnauthorizedOperationException, ApplicationNotFoundException;

    /**
     * Returns a new Connection; unlike acquire, it declares only the authorization failure.
     */
    public abstract Connection connect(Client client) throws UnauthorizedOperationException;

    /**
     * Takes the connection's string id rather than a Connection object, so an unknown id can fail
     * with ConnectionNotFoundException.
     */
    public abstract void authorize(String connectionId, Client client) throws ConnectionNotFoundException,
            UnauthorizedOperationException;

    /**
     * Sends a request on the connection named by connectionId and returns the reply from the process.
     * An unknown id raises ConnectionNotFoundException.
     */
    public abstract ProcessResponse execute(String connectionId, ProcessRequest request) throws ConnectionNotFoundException,
            UnauthorizedOperationException, ProcessFailedException;

    /**
     * The removeObject flag is passed with the path and object id; I/O errors are the only
     * declared failure.
     */
    public abstract void retrieve(String path, String objectId, boolean removeObject) throws IOException;

    /**
     * Changes flow control for the connection keyed by connectionId. This can fail on an unknown
     * connection or on an I/O error.
     */
    public abstract void setFlowControl(boolean flowControl, String connectionId) throws ConnectionNotFoundException,
            IOException;

    public abstract void disconnect(Connection connection, Client client) throws UnauthorizedOperationException,
            ApplicationNotFoundException;

    public abstract void disconnectAll(Client client) throws UnauthorizedOperationException, ApplicationNotFoundException;

    public abstract void release(Client client) throws UnauthorizedOperationException, ApplicationNotFoundException;

    /**
     * Declares IOException, which resume below does not, so callers of suspend must also handle
     * stream errors.
     */
    public abstract void suspend(Connection connection, Client creator) throws UnauthorizedOperationException, IOException;

    public abstract void resume(Connection connection, Client creator) throws UnauthorizedOperationException;

    /**
     * Fails with ConnectionNotFoundException when no connection has the given id.
     */
    public abstract Connection getConnection(String connectionId) throws ConnectionNotFoundException;

    public abstract Collection<Connection> getConnections();

    public abstract boolean isConnected();

    /**
     * Overload of isConnected that asks about one client instead of the service as a whole.
     */
    public abstract boolean isConnected(Client client);

    /**
     * Declares the application-not-found and I/O failures besides the authorization check.
     */
    public abstract void reset(Client client) throws UnauthorizedOperationException, ApplicationNotFoundException, IOException;

    public abstract boolean isShuttingDown();

    public abstract boolean isRunning();

    /**
     * Overload of isRunning that takes an application name.
     */
    public abstract boolean isRunning(String appName);

    public abstract boolean isCreator(Client client);

    public abstract String getDisplayName();

    public abstract void setDisplayName(String displayName);

    public abstract long getTotalResponseBytes();

    public abstract String toString();

    /**
     * Used with the two checks below, which report the client activity timeout as exceeded or
     * approaching.
     */
    public abstract void restartClientActivityTimer();

    public abstract boolean isClientActivityTimeoutExceeded();

    public abstract boolean isClientActivityTimeoutApproaching();

    /**
     * Looks up a queue by a string identifier.
     */
    public abstract MessageQueue getMessageQueue(String identifier);

    /**
     * Takes a startup URL string; shutdown below takes no arguments.
     */
    public abstract void startup(String startupUrl);

    public abstract void shutdown();

    public abstract void setApplicationRegistry(ApplicationRegistry applicationRegistry);

    public abstract void setResponseTimeout(Timeout responseTimeout);

    public abstract void setShutdownTimeout(Timeout shutdownTimeout);

    public abstract String getDefaultName();

    /**
     * Looks up a LicenseManager by name and can fail because the application is unknown or because
     * of a license error.
     */
    public abstract LicenseManager getLicenseManager(String name) throws ApplicationNotFoundException, LicenseException;

    public abstract String getAppId();

    /**
     * Registers a handler to be called with ServiceShutdownEventArgs.
     */
    public abstract void addShutdownHandler(ServiceShutdownHandler handler);

    public abstract void addStartupHandler(ServiceStartupHandler handler);

    public abstract void setAppId(String appId);

    /**
     * Paired with the setter below, which supplies the dispatcher this getter returns.
     */
    public abstract SystemMessageDispatcher getSystemMessageDispatcher();

    public abstract void setSystemMessageDispatcher(SystemMessageDispatcher dispatcher);

    /**
     * Takes a connection id together with the requesting client. This fails on an unknown connection
     * or when the client is not authorized.
     */
    public abstract void launch(String connectionId, Client client) throws ConnectionNotFoundException, UnauthorizedOperationException;

    public abstract boolean isManaged();

}
