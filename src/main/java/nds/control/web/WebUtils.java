/*
 * Loads portal.properties once, when the class loads, and serves its values by name; also gives
 * each HTTP session one SessionContextManager, stored under that class's name and made on first
 * lookup.
 */
package nds.control.web;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpSession;

public class WebUtils {
	private static final Properties props = new Properties();
	static {
		try (InputStream in = WebUtils.class.getResourceAsStream("/portal.properties")) {
			// A missing file leaves the properties empty, so lookups return their defaults; a read
			// error fails class loading.
			if (in != null) props.load(in);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static String getProperty(String name, String defaultValue) {
		return props.getProperty(name, defaultValue);
	}

	public static SessionContextManager getSessionContextManager(HttpSession session) {
		String key = SessionContextManager.class.getName();
		SessionContextManager manager = (SessionContextManager) session.getAttribute(key);
		if (manager == null) {
			manager = new SessionContextManager();
			session.setAttribute(key, manager);
		}
		return manager;
	}
}
