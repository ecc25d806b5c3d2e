/*
 * Stores header fields as a plain case-sensitive string map and adds typed accessors for the
 * length, type and description headers; integer values are stored as decimal text and parsed back
 * on read.
 */
package calrinor.util;

import java.util.HashMap;

/**
 * Used for holding HTTP headers, deriving from HashMap; keys are case
 * sensitive in this implementation.
 */
public class MimeHeaders extends HashMap<String,String>
{
  public static final String CONTENT_LENGTH = "Content-Length";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String CONTENT_DESCRIPTION = "Content-Description";

  public int getIntHeader(String key)
  {
    String value = get(key);
    try {
      // A missing key reaches parseInt(null), which throws NumberFormatException, so an absent
      // header, text such as "abc" and a stored "-1" all yield -1.
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      return -1;
    }
  }
  
  public boolean getBooleanHeader(String key)
  {
      String value = get(key);
      try {
          // parseBoolean returns true only for "true" in any letter case, so null or any other
          // text gives false.
          return Boolean.parseBoolean(value);
      } catch (NumberFormatException e) {
          return false;
      }

  }

  public void setIntHeader(String key, int value)
  {
    put(key, String.valueOf(value));
  }
  
  public int getContentLength()
  {
    return getIntHeader(CONTENT_LENGTH);
  }
  
  public void setContentLength(int length)
  {
    setIntHeader(CONTENT_LENGTH, length);
  }
  
  public String getContentType()
  {
    return get(CONTENT_TYPE);
  }
  
  public void setContentType(String type)
  {
    put(CONTENT_TYPE, type);
  }

  public String getContentDescription()
  {
	return get(CONTENT_DESCRIPTION);
  }

  public void setContentDescription(String description)
  {
	put(CONTENT_DESCRIPTION, description);
  }
  
}
