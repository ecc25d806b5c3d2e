/*
 * Transport contract for status messages: ClusterBase hands itself over, starts and stops it, and
 * sends each message through it.
 */
package calrinor.cluster;

import calrinor.util.ShutdownException;
import calrinor.util.StartupException;

public interface ClusterConnector {
  public void startup() throws StartupException;
  public void shutdown() throws ShutdownException;
  public void send(StatusMessage message);
  public void setCluster(ClusterBase cluster);
}
