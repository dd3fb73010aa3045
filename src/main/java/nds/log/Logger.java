/*
 * Thin wrapper on java.util.logging: debug logs at FINE, error at SEVERE with the throwable.
 */
package nds.log;

import java.util.logging.Level;

public class Logger {
	private final java.util.logging.Logger logger;

	Logger(String name) {
		logger = java.util.logging.Logger.getLogger(name);
	}

	public void debug(String message) {
		logger.fine(message);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}
}
