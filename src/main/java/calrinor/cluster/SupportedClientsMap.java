/*
 * Maps each application name to that application's own map of client keys to values, and narrows
 * that map to the clients suited to a user agent. getSupportedClientsByUserAgent picks a fixed
 * list from a static matrix by testing the user agent for substrings in a set order.
 * getAvailableClientsByUserAgent copies the application's entry and keeps only the keys found in
 * that list.
 */
package calrinor.cluster;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SupportedClientsMap extends HashMap<String, HashMap<String, String>>
{
	private static final long serialVersionUID = 1L;

	// Recommended clients - based on the user agent
	public static final String ANDROID = "android";
	public static final String IPHONE = "ios";
	public static final String SILVERLIGHT = "silverlight";
	public static final String FLEX = "flex";
	public static final String HTML5 = "html5";
	public static final String JAVA = "java";
	/**
	 * MOBILE and BROWSER are comma-joined keys. Callers split them on "," to test membership, as
	 * the collaboration filter does with MOBILE.
	 */
	public static final String MOBILE = ANDROID + "," + IPHONE;
	public static final String BROWSER = HTML5 + "," + SILVERLIGHT + "," + FLEX;
	public static final String OTHER = JAVA;

	/**
	 * Every caller receives the same list instances, so a set call on a returned list would change
	 * it for all later lookups.
	 */
	private static final HashMap<String, List<String>> supportMatrix = new HashMap<String, List<String>>();
	static
	{
		supportMatrix.put("iPhone", Arrays.asList(IPHONE, HTML5));
		supportMatrix.put("Android", Arrays.asList(ANDROID, HTML5));
		supportMatrix.put("Playbook", Arrays.asList(FLEX, HTML5));
		supportMatrix.put("Browser", Arrays.asList(SILVERLIGHT, HTML5, FLEX));
		supportMatrix.put("Other", Arrays.asList(JAVA));
	}

	/**
	 * Returns a list of clients to be used on the client selector page
	 */
	public List<String> getSupportedClientsByUserAgent(String useragent)
	{
		// The order of the tests decides overlaps. An agent containing both "Android" and "iPad"
		// gets the Android list. No branch returns the "Other" entry.
		if (useragent == null)
		{
			return null;
		}
		else if (useragent.contains("Android"))
		{
			return supportMatrix.get("Android");
		}
		else if (useragent.contains("iPhone") || useragent.contains("iPod") || useragent.contains("iPad"))
		{
			return supportMatrix.get("iPhone");
		}
		else if (useragent.contains("Playbook"))
		{
			return supportMatrix.get("Playbook");
		}
		else
		{
			// Any agent matching none of the substrings above gets the three browser clients.
			return supportMatrix.get("Browser");
		}
	}

	/**
	 * Returns a map of clients to be used by share application processing
	 */
	public HashMap<String, String> getAvailableClientsByUserAgent(String useragent, String appName)
	{
		List<String> supportedClients = getSupportedClientsByUserAgent(useragent);
		HashMap<String, String> clients = get(appName);
		// The entry is copied because retainAll on keySet removes from the map itself, and the
		// stored map must stay intact. An unknown application yields an empty map.
		HashMap<String, String> availableClients = clients == null ? new HashMap<String, String>() : new HashMap<String, String>(clients);
		// A null user agent skips filtering, so every client of the application is returned. With
		// keys html5, java and flex and an iPad agent, only html5 is kept.
		if (supportedClients != null)
			availableClients.keySet().retainAll(supportedClients);
		return availableClients;
	}

}
