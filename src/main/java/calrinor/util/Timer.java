package calrinor.util;

/**
 * Timer is a class for monitoring elapsed and remaining time.
 */

public class Timer
{
  /** time difference in msec between start and stop events */
  private long delay;
  /** absolute start time in msec past epoch */
  private long start;
  /** absolute stop time in msec past epoch */
  private long stop;

  /**
   * Constructor for Timer with delay initially 0 msec, and running = false.
   */
  public Timer() {
    this(0);
  }

  /**
   * Constructor for Timer with delay in msec to specify time difference.
   * It does not start timer.
   * @param delay Milliseconds between start and stop events
   */
  public Timer(long delay) {
    // Not running until start; start 0 is the "stopped" marker.
    this.delay = delay;
    start = 0;
    stop = 0;
  }

  /**
   * Method to get delay value between start and stop in msec.
   * @return Delay as long integer in milliseconds
   */
  public long getDelay() {
    return (delay);
  }

  /**
   * Method to set delay value between start and stop in msec, if timer is not running.
   * @param delay Milliseconds between start and stop events
   */
  public void setDelay(long delay) {
    if (isRunning()) {
      throw new IllegalStateException("timer is already running");
    }
    this.delay = delay;
  }

  /**
   * Method to start the timer based on configuration. This method should only be called when
   * property delay is set, otherwise IllegalStateException is thrown.
   *
   * @throws IllegalStateException when already running or delay is less or equal to 0
   */
  public synchronized void start() {
    if (isRunning()) {
      throw new IllegalStateException("timer is already running");
    }
    // A zero or negative delay cannot be started.
    if (delay <= 0) {
      throw new IllegalStateException("invalid delay value");
    }
    start = System.currentTimeMillis();
    // With delay 500 ms started at time T, stop is T+500.
    stop = start + delay;
  }

  /**
   * Method to set the delay value and start the timer.
   * @param delay Milliseconds between start and stop events
   */
  public synchronized void start(long delay) {
    // Throws if already running, before the delay is changed.
    setDelay(delay);
    start();
  }

  /**
   * Method to stop timer and leave it regular timer allowing it to
   * restart if need be.
   *
   * @throws IllegalStateException if timer is not started
   */
  public synchronized void stop() {
    if (!isRunning()) {
      throw new IllegalStateException("timer is not running");
    }
    start = 0;
    stop = 0;
  }

  /**
   * Method to restart the timer based on configured delay.
   */
  public synchronized void restart() {
    // Throws if not running. The timer restarts with the current delay, counting from now.
    stop();
    start();
  }

  /**
   * Method to check either or not timer is running.
   * @return True when still running false otherwise
   */
  public synchronized boolean isRunning() {
    // currentTimeMillis is positive, so any started timer counts as running.
    return (start > 0);
  }

  /**
   * Method to check is timer expired or not, which is very useful
   * especially in blocking while loops dont forget to adjust your loop period
   * regularly (using sleep()) even if this is just a spin lock based.
   *
   * @return True if expired, false otherwise
   * @throws IllegalStateException if timer not running
   */
  public synchronized boolean isExpired() {
    if (!isRunning()) {
      throw new IllegalStateException("timer is not running");
    }
    // Not expired at exactly the stop time, only after it.
    return (stop < System.currentTimeMillis());
  }

  /**
   * Method to get milliseconds elapsed from the moment timer started.
   * @return Time elapsed in milliseconds
   * @throws IllegalStateException if timer not running
   */
  public synchronized long getElapsed() {
    if (!isRunning()) {
      throw new IllegalStateException("timer is not running");
    }
    // Keeps growing after expiry until stop is called.
    return (System.currentTimeMillis() - start);
  }

  /**
   * Method to get remaining time in milliseconds before timer will die.
   * @return Time remaining in milliseconds
   * @throws IllegalStateException if timer not running
   */
  public synchronized long getRemaining() {
    if (!isRunning()){
      throw new IllegalStateException("timer is not running");
    }
    // Clamped to 0 once expired. With delay 500 and 200 ms elapsed, 300 is returned.
    if (isExpired()) {
      return (0);
    }
    else {
      return (stop - System.currentTimeMillis());
    }
  }

}
