/*
 * Singleton whose getLogger wraps a new Logger on each call, for the given name.
 */
package nds.log;

public class LoggerManager {
	private static final LoggerManager instance = new LoggerManager();

	public static LoggerManager getInstance() {
		return instance;
	}

	public Logger getLogger(String name) {
		return new Logger(name);
	}
}
