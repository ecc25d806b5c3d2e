package calrinor.cluster;

/**
 * Lets a process's node ask for its current status to be published.
 */
public interface ClusterUpdater {
  /**
   * Updates this process's node in the current cluster.
   */
  public void update();
}
