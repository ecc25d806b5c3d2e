package calrinor.util;

/**
 * A handled exception thrown when an object cannot be found.
 */
public class ObjectNotFoundException extends Exception
{
  /**
   * Construct a handled exception with a message.
   * 
   * @param message String message
   */
  public ObjectNotFoundException(String message)
  {
    // Checked exception, so callers must catch or declare it.
    super(message);
  }
}
