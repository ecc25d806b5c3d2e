/*
 * Holds a timeout in milliseconds, read either from text giving whole seconds or from a
 * millisecond count.
 */
package calrinor.util;

public class Timeout
{
  /** timeout in milliseconds */
  private long milliseconds;

  public Timeout(String timeout) {
    try {
      long seconds = Long.parseLong(timeout);
      // "30" gives 30000; null or non-numeric text fails parseLong and is rethrown as
      // IllegalArgumentException.
      milliseconds = seconds * 1000;
    }
    catch (NumberFormatException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public Timeout(long milliseconds) {
    this.milliseconds = milliseconds;
  }

  public void setMilliseconds(long milliseconds) {
    this.milliseconds = milliseconds;
  }

  public long getMilliseconds() {
    return milliseconds;
  }
}
