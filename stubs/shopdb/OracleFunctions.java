/* Stand-in for Oracle's built-in TO_NUMBER and the shop database's get_Sequences, which H2 lacks; registered in schema.sql. */
package shopdb;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import nds.query.QueryEngine;

public class OracleFunctions {
	public static BigDecimal toNumber(String text) {
		return text == null ? null : new BigDecimal(text.trim());
	}

	/** The next id for table, from the one sequence WX_SEQ that all tables share. */
	public static int getSequences(Connection conn, String table) throws SQLException {
		return QueryEngine.getInstance().doQueryInt("SELECT NEXT VALUE FOR WX_SEQ", new Object[0], conn);
	}
}
