/*
 * Static helpers used by Database and DataReader. They build the JDBC call escape for a stored
 * procedure, bind values to it, and close, commit or roll back JDBC objects while logging instead
 * of throwing. That way, a cleanup failure inside a finally block does not replace an exception
 * already in flight.
 */
package com.galroren.database;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement building and quiet close/commit/rollback. The attempt* methods accept null and only
 * log failures.
 */
public class DatabaseHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseHelper.class);

	/**
	 * getCallSql("sp", 2) gives "{call sp(?,?)}".
	 */
	public static String getCallSql(String spName, int paramCount) {
		// With paramCount 0 the result is "{call sp()}".
		StringBuilder sb = new StringBuilder("{call ").append(spName).append("(");
		for (int i = 0; i < paramCount; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append("?");
		}
		return sb.append(")}").toString();
	}

	/**
	 * With params null, values are set by position. Otherwise values[i] is set to the procedure
	 * parameter named params[i].
	 */
	public static void fillStatememt(CallableStatement stmt, String[] params, Object[] values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			// params is tested for every value. A caller passes either null or an array at least
			// as long as values, and prepareCall requires the lengths to be equal.
			if (params == null) {
				stmt.setObject(i + 1, values[i]);
			} else {
				stmt.setObject(params[i], values[i]);
			}
		}
	}

	public static void attemptClose(ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (Exception e) {
			LOGGER.error("close ResultSet failed", e);
		}
	}

	public static void attemptClose(Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			LOGGER.error("close Statement failed", e);
		}
	}

	public static void attemptClose(Connection conn) {
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (Exception e) {
			LOGGER.error("close Connection failed", e);
		}
	}

	/**
	 * The failure is only logged. The caller gets no signal whether the commit took place.
	 */
	public static void attemptCommit(Connection conn) {
		try {
			if (conn != null) {
				conn.commit();
			}
		} catch (Exception e) {
			LOGGER.error("commit failed", e);
		}
	}

	public static void attemptRollback(Connection conn) {
		try {
			if (conn != null) {
				conn.rollback();
			}
		} catch (Exception e) {
			LOGGER.error("rollback failed", e);
		}
	}
}
