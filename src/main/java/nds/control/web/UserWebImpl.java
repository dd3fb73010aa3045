package nds.control.web;

import java.io.Serializable;

/** The session's user; RestWelife only looks it up. */
public class UserWebImpl implements Serializable {
}
