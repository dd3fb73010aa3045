/*
 * Singleton that reports the JVM's default locale.
 */
package nds.schema;

import java.util.Locale;

public class TableManager {
	private static final TableManager instance = new TableManager();

	public static TableManager getInstance() {
		return instance;
	}

	public Locale getDefaultLocale() {
		return Locale.getDefault();
	}
}
