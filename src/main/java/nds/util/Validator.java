/*
 * Null and the empty string count alike; whitespace counts as text.
 */
package nds.util;

public class Validator {
	public static boolean isNull(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isNotNull(String text) {
		return !isNull(text);
	}
}
