/*
 * Keeps a per-host table of the latest node status reports and uses it to pick a host for new
 * work, enforce a per-user limit on busy processes, and route acquire, connect, execute,
 * disconnect and release calls to the local node's displays and processes. Most calls that change
 * process state end by calling update, which builds a StatusMessage from the live local node
 * status, stores it in the table through store and, when clustering is enabled, passes it to the
 * ClusterConnector. The connector receives this instance through setCluster. Table access
 * synchronizes on this object, while per-process work also locks the process object. startup must
 * run after the setters, and it starts the cleanup thread, then the connector, then the node, then
 * announces STARTUP.
 */
package calrinor.cluster;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import calrinor.process.ProcessFailedException;
import calrinor.process.ProcessNotFoundException;
import calrinor.process.ProcessRequest;
import calrinor.process.ProcessResponse;
import calrinor.process.ProcessStatus;
import calrinor.process.ProcessUnavailableException;
import calrinor.service.ApplicationConnectionBarrier;
import calrinor.service.ApplicationNotFoundException;
import calrinor.service.Client;
import calrinor.service.ClusterLimitProcessUnavailableException;
import calrinor.service.Connection;
import calrinor.service.ConnectionNotFoundException;
import calrinor.service.InactiveNodeProcessUnavailableException;
import calrinor.service.MessageQueue;
import calrinor.service.NodeLimitProcessUnavailableException;
import calrinor.service.Service;
import calrinor.service.UnauthorizedOperationException;
import calrinor.service.UnmanagedApplicationRegistry;
import calrinor.service.UnmanagedService;
import calrinor.service.UserLimitProcessUnavailableException;
import calrinor.util.Compare;
import calrinor.util.ShutdownException;
import calrinor.util.StartupException;
import calrinor.util.Timeout;

class ClusterBase implements ClusterUpdater {
  /**
   * Registered under the Cluster class name, so this class and ClusterThread log to the same
   * category.
   */
  private static Logger log = LoggerFactory.getLogger(Cluster.class);

  /** Most recent status entry for each node, indexed by host name. */
  private Map<String, StatusEntry> clusterStatus = new HashMap<String, StatusEntry>();

  /** Cached list of entries. */
  private ArrayList<StatusEntry> cachedStatuses = new ArrayList<StatusEntry>();

  /** True if cluster communication is enabled, false otherwise. */
  private boolean enabled;

  /** Timeout for status messages sent to cluster members. */
  private Timeout statusTimeout;

  /**
   * Limit on number of processes a single user can have active.
   */
  private int userProcessLimit;

  /**
   * Local node whose displays and processes every routing method resolves against; it must be set
   * before startup.
   */
  private Node node;
  private SupportedClientsMap supportedClients;
  /**
   * Running cleanup thread, created in startup and set back to null by shutdown.
   */
  private CleanupThread cleanup;
  /**
   * Interval in milliseconds that the cleanup thread sleeps between passes; startup reads it, so
   * it must be set first.
   */
  private Timeout cleanupTimeout;
  /**
   * Transport for outgoing status messages, started only when clustering is enabled.
   */
  private ClusterConnector clusterConnector;
  private Timeout responseTimeout;
  private ApplicationConnectionBarrier connectionBarrier;
  /**
   * Receives the application under its app id when the local node has no free process in acquire.
   */
  private UnmanagedApplicationRegistry unmanagedAppRegistry;

  public ClusterConnector getClusterConnector() {
    return clusterConnector;
  }

  /**
   * Also hands the connector a back-reference to this instance. shutdown calls the connector
   * unconditionally, so one must be set even when clustering is disabled.
   */
  public void setClusterConnector(ClusterConnector clusterConnector) {
    this.clusterConnector = clusterConnector;
    clusterConnector.setCluster(this);
  }

  /**
   * Orders entries by ascending load, then by host name, so the sort is deterministic. For
   * example, "b" at 0.5, "a" at 0.5 and "c" at 0.25 sort as c, a, b.
   */
  private Comparator<StatusEntry> selectionComparator = new Comparator<StatusEntry>() {
    public int compare(StatusEntry entry1, StatusEntry entry2) {
      int load =
        Double.compare(entry1.getStatus().getLoad(), entry2.getStatus().getLoad());
      if (load != 0)
        return load;
      else
        return Compare.compare(
          entry1.getStatus().getHostname(), entry2.getStatus().getHostname());
    }
  };

  /**
   * Used only by getEntries to return entries in host-name order.
   */
  private Comparator<StatusEntry> hostnameComparator = new Comparator<StatusEntry>() {
    public int compare(StatusEntry entry1, StatusEntry entry2) {
      return Compare.compare(
        entry1.getStatus().getHostname(), entry2.getStatus().getHostname());
    }
  };

  /******************************************************************************************
   * Configuration Methods.
   ******************************************************************************************/

  public void setEnabled(boolean enabled) {
    // When false, update only stores messages locally and startup does not start the connector.
    this.enabled = enabled;
  }

  public void setStatusTimeout(Timeout timeout) {
    // Its milliseconds become the timeout carried by every status message that update builds.
    this.statusTimeout = timeout;
  }

  public void setCleanupTimeout(Timeout timeout) {
    this.cleanupTimeout = timeout;
  }

  public void setUserProcessLimit(int userProcessLimit) {
    // A value of zero or less disables the limit check in limit.
    this.userProcessLimit = userProcessLimit;
  }

  public Node getNode() {
    return node;
  }

  /**
   * Identity used when this class resets processes itself, after a service shutdown and after a
   * client activity timeout.
   */
  private Client system;

  public void setNode(Node node) {
    this.node = node;
    // Built from the node's host name and address with the SYSTEM role, so setNode must run before
    // any reset that uses it.
    this.system = new Client(
      "0000000000000000", "system", node.getHostname(), node.getAddress(), Client.Role.SYSTEM);
  }

  public void setConnectionBarrier(ApplicationConnectionBarrier connectionBarrier) {
    this.connectionBarrier = connectionBarrier;
  }

  public ApplicationConnectionBarrier getConnectionBarrier() {
    return connectionBarrier;
  }

  public void setUnmanagedApplicationRegistry(UnmanagedApplicationRegistry registry) {
    this.unmanagedAppRegistry = registry;
  }

  public UnmanagedApplicationRegistry getUnmanagedApplicationRegistry() {
    return unmanagedAppRegistry;
  }

  /******************************************************************************************
   * Internal Methods.
   ******************************************************************************************/

  public synchronized void limit(Client client) throws ProcessUnavailableException {
    // Get the process usage for this user across the cluster.
    int active = 0;
    // Counts the user's busy processes on every host whose entry is still valid, including this
    // node's own entry, which update stores.
    String user = client.getUser();
    for (StatusEntry e : clusterStatus.values()) {
      if (e.isValid()) {
        for (DisplayStatus display : e.getStatus().getDisplays()) {
          for (ProcessStatus process : display.getProcesses()) {
            // Ownership is matched by user name only, so processes of the same user from different
            // clients all count.
            if (process.isBusy() && process.getOwner().getUser().equals(user)) {
              active++;
            }
          }
        }
      }
    }
    // Test if user has exceeded the user process limit.
    if (userProcessLimit > 0 && active >= userProcessLimit)
      throw new UserLimitProcessUnavailableException("user " + user + " limited to " + userProcessLimit + " active processes");
  }

  /**
   * Returns the host name that should take a new process, or throws when no host has spare
   * capacity. A load below 1.0 means the host still has free processes.
   */
  public synchronized String select() throws ProcessUnavailableException {

    // Process the request on this node or forward to another node?
    if (!node.isClustered()) {
      // Without clustering, only the local node's live status is considered.
      if (!node.isActive())
        throw new InactiveNodeProcessUnavailableException("unclustered inactive node");
      NodeStatus status = node.getStatus();
      if (status.getLoad() < 1.0) {
        String selected = status.getHostname();
        log.debug("selected unclustered node " + selected + " with load " + status.getLoad());
        return selected;
      } else {
        throw new NodeLimitProcessUnavailableException("no available processes on unclustered node");
      }
    } else {

      // Map process load to host.
      List<StatusEntry> entries = new ArrayList<StatusEntry>(clusterStatus.values());
      // Only entries that are still valid and that reported themselves as active and clustered are
      // candidates.
      List<StatusEntry> available = new ArrayList<StatusEntry>(entries.size());
      for (StatusEntry e : entries) {
        // Only valid nodes that were part of the cluster when the status was
        // reported are eligible.
        if (e.isValid() && e.getStatus().isActive() && e.getStatus().isClustered())
          available.add(e);
      }

      // Are there any nodes?
      if (available.isEmpty())
        throw new ClusterLimitProcessUnavailableException("no available processes in cluster");

      // Sort by load from lowest to highest.
      Collections.sort(available, selectionComparator);
      // After sorting, the first entry has the lowest reported load.
      StatusEntry leastBusy = available.get(0);
      NodeStatus status = leastBusy.getStatus();
      // If even the least busy host has a load of 1.0 or more, every candidate host is full.
      if (status.getLoad() < 1.0) {
        // If the least busy node is this one, always process on self without selecting
        // another node at random.
        if (node.getStatus().isActive() && node.getStatus().getLoad() == status.getLoad()) {
          status = node.getStatus();
        } else {
          // Pick a node at random if there is more than one with the same load.
          ArrayList<StatusEntry> candidates = new ArrayList<StatusEntry>(available.size());
          // Collects every host tied at the lowest load. The list always holds at least leastBusy,
          // so get(0) after the shuffle cannot fail. With A at 0.25, B at 0.25 and C at 0.5, A or
          // B is returned at random.
          for (StatusEntry e : available) {
            if (e.getStatus().getLoad() == status.getLoad())
              candidates.add(e);
          }
          Collections.shuffle(candidates);
          leastBusy = candidates.get(0);
          status = leastBusy.getStatus();
        }
        String selected = status.getHostname();
        log.debug("selected target node " + selected + " with load " + status.getLoad());
        return selected;
      } else {
        throw new ClusterLimitProcessUnavailableException("no available processes in cluster");
      }
    }
  }

  /******************************************************************************************
   * Public Interface Methods.
   ******************************************************************************************/

  public synchronized void startup() throws StartupException {
    // Drops any entries left over from an earlier run before new reports arrive.
    clusterStatus.clear();

    // Start cleanup thread.
    cleanup = new CleanupThread(this, cleanupTimeout.getMilliseconds());
    cleanup.startup();

    // Start cluster systems.
    if (enabled) {
      log.info("node " + node + " clustering enabled");
      clusterConnector.startup();
    } else {
      log.info("node " + node + " clustering disabled");
      // With clustering disabled, every local status message carries a zero timeout.
      setStatusTimeout(new Timeout(0));
    }

    // Start the node last after it is known that the cluster is available.
    node.startup(this);

    // Sent after node.startup, so the first message carries the started node's status.
    update(StatusMessage.EventType.STARTUP);
  }

  public synchronized void shutdown() throws ShutdownException {
    // The SHUTDOWN message goes out while the connector still runs, so peers can drop this host.
    // Storing it locally removes this host's own entry.
    update(StatusMessage.EventType.SHUTDOWN);
    clusterStatus.clear();
    clusterConnector.shutdown();
    // The null check makes sure the thread is stopped at most once, even if startup never ran.
    if (cleanup != null) {
      cleanup.shutdown();
      cleanup = null;
    }
    node.shutdown();
  }

  public Service acquire(String application, Client creator)
  throws DisplayNotFoundException, ProcessUnavailableException,
  UnauthorizedOperationException, ApplicationNotFoundException {
    // Delegates with an empty app id.
    return acquire(application, "", creator);
  }

  /**
   * Picks a local process and registers its shutdown handler while holding this object's monitor.
   * process.acquire then runs after the monitor is released, so other cluster calls are not
   * blocked by it. An ACQUIRE update is sent whether or not the call succeeds.
   */
  public Service acquire(String application, String appId, Client creator)
  throws DisplayNotFoundException, ProcessUnavailableException,
  UnauthorizedOperationException, ApplicationNotFoundException {
    try {
      final Service process;
      synchronized (this) {
        try {
          process = node.selectDisplay().selectProcess(application, appId);
        } catch (NodeLimitProcessUnavailableException e) {
          if(appId != null) {
            // The application is recorded in the unmanaged registry before the node-limit
            // exception reaches the caller.
            unmanagedAppRegistry.add(appId, application);
          }
          throw e;
        }
        process.setCreator(creator);
        // When the service shuts down, it is reset as the system client, and a RELEASE update is
        // always sent, even if the reset throws.
        process.addShutdownHandler(new Service.ServiceShutdownHandler() {
          @Override
          public void invoke(Object source, Service.ServiceShutdownEventArgs args) {
            try {
              log.info("Updating cluster after service shutdown.");
              process.reset(system);
            } catch(Throwable t) {
              log.debug("failure reseting process after shutdown", t);
            } finally {
              update(StatusMessage.EventType.RELEASE);
            }
          }
        });
      }
      try {
        process.acquire(application, creator);
        return process;
      } catch (ProcessUnavailableException e) {
        throw e;
      } catch (UnauthorizedOperationException e) {
        // On an authorization failure the process is no longer attributed to the would-be creator.
        process.setCreator(null);
        throw e;
      } catch (ApplicationNotFoundException e) {
        // An unknown application releases the process again. A ProcessUnavailableException is
        // rethrown as is: the service releases itself before throwing it.
        process.release(creator);
        throw e;
      }
    } finally {
      // This may update the node when the process becomes busy or unavailable.
      update(StatusMessage.EventType.ACQUIRE);
    }
  }

  /**
   * Sends a CONNECT update even when the lookup or the connect throws.
   */
  public synchronized Connection connect(
    String display, String sessionId, String processId, Client client)
  throws ResourceNotFoundException, UnauthorizedOperationException {
    try {
      return node.getDisplay(display).getProcess(sessionId, processId).connect(client);
    } finally {
      // This will update the node.
      update(StatusMessage.EventType.CONNECT);
    }
  }

  /**
   * Only checks the connection's authorization on the process and sends no status update.
   */
  public synchronized void authorize(
    String display, String sessionId, String processId, String connectionId, Client client)
  throws ResourceNotFoundException, UnauthorizedOperationException {
    node.getDisplay(display)
      .getProcess(sessionId, processId)
        .authorize(connectionId, client);
  }

  /**
   * Locks only the target process, so requests to different processes run in parallel.
   * Authorization is checked before execution. Restarting the activity timer keeps cleanup from
   * resetting a process that clients are still using.
   */
  public ProcessResponse execute(String display, String sessionId, String processId,
    String connectionId, ProcessRequest request)
  throws ResourceNotFoundException, UnauthorizedOperationException, ProcessFailedException {

    final Service process =
      node.getDisplay(display).getProcess(sessionId, processId);

    final ProcessResponse response;
    synchronized(process) {
      process.authorize(connectionId, request.getClient());
      process.restartClientActivityTimer();
      response = process.execute(connectionId, request);
    }

    return response;
  }

  /**
   * Returns null instead of throwing when the display, session or process is missing, and logs
   * which one was absent.
   */
  public MessageQueue getMessageQueue(
    String display, String sessionId, String processId, String connectionId) {

    Service process = null;
    try {
      process = node.getDisplay(display).getProcess(sessionId, processId);
    } catch(SessionNotFoundException e) {
      log.info("Session not found: " + sessionId);

    } catch (ProcessNotFoundException e) {
      log.info("Process not found: " + processId);
    } catch (DisplayNotFoundException e) {
      log.info("Display not found: " + display);
    }

    if(process ==  null) return null;
    synchronized(process) {
      return process.getMessageQueue(connectionId);
    }
  }

  /**
   * Same steps as execute, but the response is discarded and nothing is returned.
   */
  public void executeAsync(String display, String sessionId, String processId,
    String connectionId, ProcessRequest request)
  throws ResourceNotFoundException, UnauthorizedOperationException, ProcessFailedException {
    final Service process =
      node.getDisplay(display).getProcess(sessionId, processId);

    synchronized(process) {
      process.authorize(connectionId, request.getClient());
      process.restartClientActivityTimer();
      process.execute(connectionId, request);
    }
  }

  /**
   * Takes this object's monitor and then the process's monitor before delegating the retrieval.
   */
  public synchronized void retrieve(String display, String sessionId, String processId,
    String connectionId, Client client, String responsePath, String objectId, boolean removeObject)
  throws SessionNotFoundException, ProcessNotFoundException, DisplayNotFoundException,
    ConnectionNotFoundException, IOException, UnauthorizedOperationException {

    Service process = node.getDisplay(display).getProcess(sessionId, processId);
    synchronized(process) {
      process.retrieve(responsePath, objectId, removeObject);
    }
  }

  /**
   * The session's connections are all dropped first because release refuses a process that still
   * has connections. DISCONNECT and RELEASE updates are sent even if either step fails.
   */
  public synchronized void disconnectAll(String display, String sessionId, Client administrator)
  throws ResourceNotFoundException, UnauthorizedOperationException,
  ApplicationNotFoundException, IOException {

    Service process = node.getDisplay(display).getSession(sessionId);
    synchronized(process) {
      try {
        process.disconnectAll(administrator);
        release(display, sessionId, administrator);
      } finally {
        update(StatusMessage.EventType.DISCONNECT);
        update(StatusMessage.EventType.RELEASE);
      }
    }
  }

  public synchronized void disconnect(
    String display, String sessionId, String processId, Client client)
  throws ResourceNotFoundException, UnauthorizedOperationException, ApplicationNotFoundException {
    Service process = node.getDisplay(display).getProcess(sessionId, processId);
    synchronized(process) {
      // Iterates over a copy because disconnecting inside the loop may change the process's
      // connection collection. The nested synchronized calls to the other disconnect are allowed
      // because Java monitors are reentrant.
      ArrayList<Connection> connections = new ArrayList<Connection>(process.getConnections());
      for (Connection connection : connections) {
        if (connection.isOwner(client)) {
          String appId = null;
          // The inner disconnect rejects unmanaged services whose app id does not match, so the
          // process's own app id is passed through.
          if(process instanceof UnmanagedService) {
            appId = process.getAppId();
          }
          disconnect(display, sessionId, processId, connection.getId(), appId, client);
        }
      }
    }
  }

  public synchronized void disconnect(
    String display, String sessionId, String processId, String connectionId, String appId, Client client)
  throws ResourceNotFoundException, UnauthorizedOperationException, ApplicationNotFoundException {
    Service process = node.getDisplay(display).getProcess(sessionId, processId);

    // For unmanaged services the caller must supply the matching app id. Otherwise the call fails
    // before the process is locked or touched.
    if(process instanceof UnmanagedService && !process.getAppId().equals(appId)) {
      log.warn("Attempt to disconnect unmanaged service with incorrect appId");
      throw new ApplicationNotFoundException("appId mismatch");
    }

    synchronized(process) {
      Connection connection = process.getConnection(connectionId);

      try {
        process.disconnect(connection, client);
        // The process is released as soon as its last connection is gone.
        if (!process.isConnected()) {
          process.release(client);
        }
      } finally {
        // Both updates are sent even when disconnecting or releasing throws.
        update(StatusMessage.EventType.DISCONNECT);
        update(StatusMessage.EventType.RELEASE);
      }
    }
  }

  public synchronized void release(
    String display, String sessionId, Client client)
  throws ResourceNotFoundException, UnauthorizedOperationException,
  ApplicationNotFoundException, IOException {
    // Releases the session only when no client is connected. Otherwise it refuses with an
    // authorization error.
    Service process = node.getDisplay(display).getSession(sessionId);
    synchronized(process) {
      if (!process.isConnected()) {
        try {
          process.release(client);
        } finally {
          // This will update the node.
          update(StatusMessage.EventType.RELEASE);
        }
      } else {
        throw new UnauthorizedOperationException(
          "All clients must be disconnected before releasing from the cluster");
      }
    }
  }

  /**
   * Any exception from lookup or reset is logged and swallowed, and a RELEASE update is still
   * sent.
   */
  public synchronized void reset(
    String display, String sessionId, String processId, Client client) {
    try {
      node.getDisplay(display).getProcess(sessionId, processId).reset(client);
    } catch(Exception e) {
      log.error("node " + node + " failed to reset process ", e);
    } finally {
      // This will update the node when the process becomes available.
      update(StatusMessage.EventType.RELEASE);
    }
  }

  /**
   * Called by the cleanup thread on each pass. It does not hold this object's monitor and locks
   * each process in turn.
   */
  public void cleanup(long delay) {
    // Iterate through processes and terminate any that have been idle
    // for too long.
    boolean updateRequired = false;
    for (final Display display : node.getDisplays()) {
      for (final Service process : display.getProcesses()) {
        synchronized(process) {
          // A process whose client activity timeout is exceeded is reset as the system client. The
          // update flag is set even when the reset fails, because the process state may still have
          // changed.
          if (process.isClientActivityTimeoutExceeded()) {
            log.info("terminating process after client activity timeout " + process);
            try {
              process.reset(system);
              updateRequired = true;
            } catch (Throwable t) {
              log.warn("failed to terminate process " + process, t);
              updateRequired = true;
            }
          } else if (process.isClientActivityTimeoutApproaching()) {
            log.debug("process " + process + " approaching client activity timeout");
          }
        }
      }

      // Only need to send an update if one or more processes were terminated.
      if(updateRequired) {
        update(StatusMessage.EventType.RELEASE);
      }
    }
  }

  @Override
  public void update() {
    // Publishes the current local status under the generic UPDATE event.
    update(StatusMessage.EventType.UPDATE);
  }

  /******************************************************************************************
   * Cluster Communication Methods.
   ******************************************************************************************/

  /**
   * Updates this node in the current cluster.
   * @param event the event type that triggered this update.
   */
  synchronized void update(StatusMessage.EventType event) {
    // The message is stored locally before sending, so select, limit and getEntries see this
    // node's own status even when clustering is disabled.
    NodeStatus status = node.getStatus();
    StatusMessage message =
      new StatusMessage(event, statusTimeout.getMilliseconds(), status);
    store(message);
    if (enabled) {
      send(message);
    }
  }

  /**
   * Store a status message directly in the local node's cluster status.
   * @param message the status message to store.
   */
  synchronized void store(StatusMessage message) {
    // Applies one status report to the table. A report older than the stored valid entry is
    // dropped, a gap in sequence numbers is logged, and the event type decides between insert and
    // removal.
    NodeStatus newStatus = message.getStatus();
    NodeStatus oldStatus = null;
    String key = newStatus.getHostname();
    StatusEntry oldEntry = clusterStatus.get(key);
    boolean oldEntryIsValid = false;
    if (oldEntry != null) {
      oldStatus = oldEntry.getStatus();
      oldEntryIsValid = oldEntry.isValid();
    }

    StatusMessage.EventType event = message.getEvent();
    // Sequences are compared only against a still-valid entry, so after an entry expires any
    // sequence is accepted. For example, with 7 stored, 5 is ignored, while 10 is stored with a
    // warning that 2 updates were missed (10 - 7 - 1).
    if (oldStatus != null && oldEntryIsValid) {
      long oldSeq = oldStatus.getSequence();
      long newSeq = newStatus.getSequence();
      if (oldSeq > newSeq) {
        log.warn("node " + node + " out of date " + event + " from " + key
          + " (old " + oldSeq + " new " + newSeq + ")");
        return;
      } else if (newSeq > oldSeq + 1) {
        log.warn("node " + node + " missed " + (newSeq - oldSeq - 1) + " updates from " + key
          + " (old " + oldSeq + " new " + newSeq + ")");
      }
    }

    StatusEntry newEntry;
    switch(event) {
      // A STARTUP report for a host already in the table replaces the entry and is logged as a
      // duplicate.
      case STARTUP:
        newEntry = new StatusEntry(message.getTimeout(), newStatus);
        clusterStatus.put(key, newEntry);
        if (oldEntry == null) {
          log.debug("node " + node + " recorded " + event + " from " + key);
        } else {
          log.debug("node " + node + " recorded " + event + " from " + key + " (duplicate)");
        }
        break;
      // SHUTDOWN removes the host. If no entry existed, the removal is logged as a duplicate.
      case SHUTDOWN:
        clusterStatus.remove(key);
        if (oldEntry != null) {
          log.debug("node " + node + " recorded " + event + " from " + key);
        } else {
          log.debug("node " + node + " recorded " + event + " from " + key + " (duplicate)");
        }
        break;
      // Every state-change event replaces the entry. A first report that is not STARTUP is still
      // recorded, and the log notes the missed STARTUP.
      case ACQUIRE:
      case RELEASE:
      case CONNECT:
      case DISCONNECT:
      case UPDATE:
        newEntry = new StatusEntry(message.getTimeout(), newStatus);
        clusterStatus.put(key, newEntry);
        if (oldEntry != null) {
          log.debug("node " + node + " recorded " + event + " from " + key);
        } else {
          log.debug("node " + node + " recorded " + event + " from " + key + " (missed " + StatusMessage.EventType.STARTUP + ')');
        }
        break;
      default:
        break;
    }

    // Totals are taken after the change so the logged usage reflects this report.
    ProcessSummary summary = getProcessSummary();

    // Updating/caching of entries.
    cachedStatuses.clear();
    for(StatusEntry e : clusterStatus.values()) {
      cachedStatuses.add(e);
    }

    log.info("Session Usage: " + summary.total + " total; "
        + summary.busy + " busy; " + summary.idle + " idle");
  }

  /**
   * Dumps each display and process of a status, but only when trace logging is on.
   */
  private void log(NodeStatus status) {
    // Log status.
    if (log.isTraceEnabled()) {
      for (DisplayStatus display : status.getDisplays()) {
        log.trace("     " + display);
        for (ProcessStatus process : display.getProcesses())
          log.trace("             " + process);
      }
    }
  }

  /**
   * Logs the outgoing message and its status, then hands it to the connector.
   */
  private void send(StatusMessage message) {
    NodeStatus status = message.getStatus();
    log.debug("node " + getNode() + " sending " + message.getEvent() + " to cluster at ...");
    log(status);
    clusterConnector.send(message);
  }

  /**
   * Gets the most recent status for each node.
   * @return the most recent node status entries sorted by host name.
   */
  public synchronized Collection<StatusEntry> getEntries() {
    // Returns a new list sorted by host name, so callers can change it without affecting the
    // cache. It includes entries that are no longer valid.
    List<StatusEntry> statusEntries =
      new ArrayList<StatusEntry>(cachedStatuses);
    Collections.sort(statusEntries, hostnameComparator);
    return statusEntries;
  }

  private synchronized StatusEntry getEntry(String key) {
    return clusterStatus.get(key);
  }

  /**
   * Gets the most recent status the specified node.
   * @param key the node host name.
   * @return the most recent node status.
   */
  public synchronized NodeStatus getStatus(String key) {
    // Returns null for an unknown host. An expired entry is still returned.
    StatusEntry entry = getEntry(key);
    if (entry != null)
      return entry.getStatus();
    return null;
  }

  /**
   * Running totals that getProcessSummary fills for the usage line logged by store.
   */
  private class ProcessSummary {
    public int total = 0;
    public int idle = 0;
    public int busy = 0;
  }

  private synchronized ProcessSummary getProcessSummary() {
    ProcessSummary summary = new ProcessSummary();
    // Sums over every stored entry, valid or not.
    for (StatusEntry entry : clusterStatus.values()) {
      NodeStatus status = entry.getStatus();
      summary.total += status.getTotalProcessCount();
      summary.idle += status.getIdleProcessCount();
      summary.busy += status.getBusyProcessCount();
    }
    return summary;
  }

  /**
   * Get the total number of processes for the current cluster.
   * @return the total number of processes.
   */
  public synchronized int getTotalProcessCount() {
    // Like the idle and busy counts below, this includes entries that are no longer valid.
    int total = 0;
    for (StatusEntry entry : clusterStatus.values())
      total += entry.getStatus().getTotalProcessCount();
    return total;
  }

  /**
   * Gets the number of idle processes for the current cluster.
   * @return the number of idle processes.
   */
  public synchronized int getIdleProcessCount() {
    int idle = 0;
    for (StatusEntry entry : clusterStatus.values())
      idle += entry.getStatus().getIdleProcessCount();
    return idle;
  }

  /**
   * Gets the number of busy processes for the current cluster.
   * @return the number of busy processes.
   */
  public synchronized int getBusyProcessCount() {
    int busy = 0;
    for (StatusEntry entry : clusterStatus.values())
      busy += entry.getStatus().getBusyProcessCount();
    return busy;
  }

  /**
   * Locks only the process while changing flow control for one connection.
   */
  public void setFlowControl(
    boolean enabled, String display, String sessionId, String processId, String connectionId)
  throws ConnectionNotFoundException, SessionNotFoundException, ProcessNotFoundException,
    DisplayNotFoundException, IOException {
    Service process =
      node.getDisplay(display).getProcess(sessionId, processId);
    synchronized(process) {
      process.setFlowControl(enabled, connectionId);
    }
  }

  public void setSupportedClients(SupportedClientsMap supportedClients) {
    this.supportedClients = supportedClients;
  }

  public SupportedClientsMap getSupportedClients() {
    return supportedClients;
  }

  /**
   * Converts a missing display or session into ProcessNotFoundException, so callers handle a
   * single lookup failure.
   */
  public Service getProcess(String displayName, String sessionId, String pid) throws ProcessNotFoundException {
    try {
      return node.getDisplay(displayName).getProcess(sessionId, pid);
    } catch (DisplayNotFoundException e) {
      throw new ProcessNotFoundException("Display " + displayName + " does not exist");
    } catch (SessionNotFoundException e) {
      throw new ProcessNotFoundException("Session " + sessionId + " does not exist");
    }
  }

  /**
   * Thread that periodically cleans up terminated or inactive processes and sends
   * status updates to the cluster.
   */
  private class CleanupThread extends ClusterThread {

    /**
     * Sleep in milliseconds before each cleanup pass.
     */
    private long timeout;

    public CleanupThread(ClusterBase cluster, long timeout) {
      super(cluster, "cleanup");
      this.timeout = timeout;
    }

    /**
     * Runs one pass for the ClusterThread loop. An interrupt from shutdown ends the sleep and
     * returns early, and the loop then sees the cleared running flag.
     */
    @Override
    public void execute() {
      // Pause.
      try {
        Thread.sleep(timeout);
      } catch (InterruptedException e) {
        return;
      }

      // Only the cleanup itself is timed, not the sleep.
      long start = System.currentTimeMillis();
      cleanup(timeout);
      long finish = System.currentTimeMillis();
      ClusterBase.log.debug("inactive process cleanup completed in " + (finish - start) + "ms");
    }
  }

  /**
   * Stored and returned here, but not read by this class.
   */
  public void setResponseTimeout(Timeout timeout) {
    this.responseTimeout = timeout;
  }

  public Timeout getResponseTimeout() {
    return responseTimeout;
  }

  /**
   * Matches each process's application id, which is null for default processes. The first match
   * across displays is returned, or null when none matches.
   */
  public synchronized Service findProcess(String appId) {
    for(Display display : node.getDisplays()) {
      for(Service process : display.getProcesses()) {
        if(Compare.equal(process.getAppId(), appId)) {
          return process;
        }
      }
    }
    return null;
  }

  public void launch(String display, String sessionId, String processId,
      String connectionId, Client client) throws ResourceNotFoundException,
      ProcessNotFoundException,
      UnauthorizedOperationException {
    // Locks neither this object nor the process and sends no status update.
    node.getDisplay(display).getProcess(sessionId, processId).launch(connectionId, client);
  }
}
