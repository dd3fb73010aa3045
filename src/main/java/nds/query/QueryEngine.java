/*
 * Runs SQL through plain JDBC, binding parameters by position. Methods without a Connection
 * argument open their own from DriverManager and close it; doQueryInt and the three-argument
 * executeUpdate use the caller's connection and leave it open, so several statements can run on
 * one connection. executeFunction wraps a function call in a one-row SELECT.
 */
package nds.query;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import nds.control.web.WebUtils;

/** Plain JDBC on the URL that portal.properties gives as jdbc.url. */
public class QueryEngine {
	private static final QueryEngine instance = new QueryEngine();

	public static QueryEngine getInstance() {
		return instance;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(WebUtils.getProperty("jdbc.url", null));
	}

	public List doQueryList(String sql) throws SQLException {
		return doQueryList(sql, new Object[0]);
	}

	public List doQueryList(String sql, Object[] params) throws SQLException {
		// Rows are copied into lists before the connection and result set close; e.g. two rows of
		// SELECT A,B give [[a1, b1], [a2, b2]].
		try (Connection conn = getConnection(); ResultSet rs = prepare(conn, sql, params).executeQuery()) {
			List<List<Object>> rows = new ArrayList<>();
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				List<Object> row = new ArrayList<>();
				for (int i = 1; i <= columns; i++) row.add(rs.getObject(i));
				rows.add(row);
			}
			return rows;
		}
	}

	/** The first column of the first row, -1 when there is no row. */
	public int doQueryInt(String sql, Object[] params, Connection conn) throws SQLException {
		try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
			// Only the first row is read; a SQL NULL there yields 0, as ResultSet.getInt returns.
			return rs.next() ? rs.getInt(1) : -1;
		}
	}

	public int executeUpdate(String sql, Object[] params) throws SQLException {
		try (Connection conn = getConnection()) {
			return executeUpdate(sql, params, conn);
		}
	}

	public int executeUpdate(String sql, Object[] params, Connection conn) throws SQLException {
		try (PreparedStatement ps = prepare(conn, sql, params)) {
			return ps.executeUpdate();
		}
	}

	/** Calls the database function name with params; its result, a Clob read as a String. */
	public Collection executeFunction(String name, List params, List resultTypes) throws SQLException {
		// One placeholder per parameter: function f with two params gives SELECT f(?,?) FROM DUAL.
		String sql = "SELECT " + name + "(" + String.join(",", Collections.nCopies(params.size(), "?")) + ") FROM DUAL";
		try (Connection conn = getConnection(); ResultSet rs = prepare(conn, sql, params.toArray()).executeQuery()) {
			rs.next();
			Object result = rs.getObject(1);
			// A Clob is read whole, from position 1 for its full length; other values pass through
			// unchanged.
			if (result instanceof Clob) result = ((Clob) result).getSubString(1, (int) ((Clob) result).length());
			return Collections.singletonList(result);
		}
	}

	private PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		// params[0] binds to the first ?, as JDBC indexes from 1.
		for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
		return ps;
	}
}
