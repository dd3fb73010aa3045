/*
 * Keeps one map of named actors per session; a new manager starts with a fresh UserWebImpl under
 * "nds.web.authorization".
 */
package nds.control.web;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SessionContextManager implements Serializable {
	private final Map<String, Object> actors = new HashMap<>();

	public SessionContextManager() {
		actors.put("nds.web.authorization", new UserWebImpl());
	}

	public Object getActor(String name) {
		return actors.get(name);
	}
}
