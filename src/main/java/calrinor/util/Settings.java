package calrinor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides basic settings definitions and methods, does not require Spring/JavaConfig
 */

public class Settings
{
  private static Logger log = LoggerFactory.getLogger(Settings.class);

  /** key for backward compatible mode version */
  public static final String LEGACY_VERSION_KEY = "calrinor.legacy.version";
  
  /** key for backward compatible mode application priority */
  public static final String LEGACY_PRIORITY_KEY = "calrinor.legacy.priority";

  /** legacy version, null means running normal mode */
  private static String legacyVersion;

  /** priority of the registered legacy version */
  private static int legacyPriority;

	/**
	 * Static and shared by the whole process: namespace to key to value.
	 */
	private static HashMap<String, HashMap<String, String>> settings = new HashMap<>();


	public static HashMap<String, HashMap<String, String>> getSettings() {
		return settings;
	}

	/**
	 * Get legacy version or one passed as argument when in normal mode.
	 * 
	 * @param defaultValue default version, usually passed when running in normal (not backward compatible)
	 * 
	 * @return legacy version, or the default value when none is set
	 */
	public static String getLegacyVersion(String defaultValue) {
	  return (legacyVersion != null ? legacyVersion : defaultValue);
	}
	
	public static void put(String namespace, String key, String value) {
		// A namespace is created on its first put.
		if (!settings.containsKey(namespace)) {
			log.debug(namespace + " created");
			settings.put(namespace, new HashMap<String, String>());
		}
		log.debug(namespace + ":" + key + "=" + value);
		settings.get(namespace).put(key, value);
	}

	public static boolean contains(String namespace, String key) {
		return settings.containsKey(namespace) && settings.get(namespace).containsKey(key);
	}

	public static String get(String namespace, String key) {
		// no default value
		return get(namespace, key, null);
	}
	
	/**
	 * A key stored with a null value returns null, not defaultValue.
	 */
	public static String get(String namespace, String key, String defaultValue) {
		// return given default value when key not found in namespace
		if (settings.containsKey(namespace) && settings.get(namespace).containsKey(key)) {
			return settings.get(namespace).get(key);
	    }
	    return defaultValue;
	}
	
	public static String remove(String namespace, String key)
	{
		if(settings.containsKey(namespace) && settings.get(namespace).containsKey(key))
		{
			return settings.get(namespace).remove(key);
		}
		return null;
	}

	public static String getStringList(String namespace) {
		StringBuilder sb = new StringBuilder();
		if (settings.containsKey(namespace)) {
			HashMap<String, String> table = settings.get(namespace);
			// Entries come in HashMap order, each as key=value ending with a newline. An unknown
			// namespace gives "".
			for (String key : table.keySet()) {
				sb.append(key).append("=").append(table.get(key)).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * A null stream is ignored. If load fails, nothing is stored. A priority that is not an
	 * integer throws NumberFormatException out of this method.
	 */
	public static void register(String namespace, InputStream inStream) {

    if (inStream == null) {
			return;
		}

		Properties props = new Properties();

		try {

			props.load(inStream);

			// Priority is 0 when the key is absent. The two legacy keys are removed and never
			// stored as settings.
			int priority = 0;
			
			if (props.containsKey(LEGACY_PRIORITY_KEY)) {
	      priority = Integer.parseInt(props.getProperty(LEGACY_PRIORITY_KEY));
	      props.remove(LEGACY_PRIORITY_KEY);
			}

			if (props.containsKey(LEGACY_VERSION_KEY)) {
	      // check if this the first time or new application going to be registered with higher priority 
	      if (legacyVersion != null && legacyPriority == priority) {
	        if (!legacyVersion.contentEquals(props.getProperty(LEGACY_VERSION_KEY))) {
	          log.error("ignoring " + namespace + " legacy calrinor version because of priority conflict");
	        }
	      } else if ((legacyVersion == null) || (legacyPriority < priority)) {
	        legacyPriority = priority;
	        legacyVersion = props.getProperty(LEGACY_VERSION_KEY);
	        log.info(namespace + " set legacy calrinor version to " + legacyVersion + " with priority " + legacyPriority);
	      }
        props.remove(LEGACY_VERSION_KEY);
			}
			
			// Remaining keys go into the namespace and overwrite any value already stored for the
			// same key.
			Enumeration<Object> keys = props.keys();
			while (keys.hasMoreElements()) {
			  String key = (String)keys.nextElement();
			  put(namespace, key, props.getProperty(key));
			}

		} catch (IOException e) {
			log.error("failed to register settings", e);
		}
	}


}
