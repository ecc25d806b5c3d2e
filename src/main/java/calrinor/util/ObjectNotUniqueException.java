package calrinor.util;

/**
 * An exception thrown when an object expected to be Unique in some search doesnt seem to be.
 *
 */
public class ObjectNotUniqueException extends Exception
{

	/**
	 * Construct a handled exception with a message.
	 * @param message String message
	 */
	public ObjectNotUniqueException(String message) 
	{
		// Checked exception, so callers must catch or declare it.
		super(message);
	}

}
