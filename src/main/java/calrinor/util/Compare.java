package calrinor.util;

/**
 * Comparisons that accept null.
 */
public class Compare {

	/**
	 * Two nulls are equal; a null and a non-null are not.
	 */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** null sorts before any string. */
	public static int compare(String a, String b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}
}
