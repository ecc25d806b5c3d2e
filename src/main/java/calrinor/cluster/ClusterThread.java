/*
 * Daemon thread base that calls execute repeatedly while a volatile running flag stays true,
 * logging and ignoring any Throwable so one failed pass does not end the loop. shutdown clears the
 * flag and interrupts the thread, so a sleeping subclass wakes and the loop exits.
 */
package calrinor.cluster;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all Cluster threads.
 */
abstract class ClusterThread extends Thread {
  private static Logger log = LoggerFactory.getLogger(Cluster.class);
  private volatile boolean running;
  private ClusterBase cluster;

  public ClusterThread(ClusterBase cluster, String name) {
    super(name);
    // As a daemon, this thread does not keep the JVM running on its own.
    setDaemon(true);
    this.cluster = cluster;
  }

  public void startup() {
    running = true;
    super.start();
  }

  public void shutdown() {
    running = false;
    interrupt();
  }

  public void run() {
    log.info("node " + cluster.getNode() + " " + getName() + " thread startup");
    while (running) {
      try {
        execute();
      } catch (Throwable t) {
        log.debug("node " + cluster.getNode() + " " + getName() + " thread ignoring error", t);
      }
    }
    log.info("node " + cluster.getNode() + " " + getName() + " thread shutdown");
  }

  public abstract void execute();
}
