/*
 * Tests the lower-cased os.name, read once at class load; if it is unset, neither check matches.
 */
package calrinor.util;

public class Platform {
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isLinux() {
		return OS.startsWith("linux");
	}

	public static boolean isWindows() {
		return OS.startsWith("windows");
	}
}
