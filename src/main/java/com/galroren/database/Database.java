/*
 * Runs plain SQL or stored procedures on a pooled DataSource. Each call takes a connection, builds
 * a statement through prepare or prepareCall, executes it and releases everything in finally. The
 * reader methods are the exception: they hand the open result set, statement and connection to a
 * DataReader. SQLExceptions are logged with the SQL text or procedure name and rethrown unchanged.
 * The constructor is package-private, so instances come from inside the package, as
 * DatabaseManager builds them.
 */
package com.galroren.database;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs each call on its own connection from the pool, in auto-commit. A returned DataReader holds
 * its connection until the reader is closed. Several calls in one unit of work go through
 * beginTransaction().
 */
public class Database implements Operation {

	private static final Logger LOGGER = LoggerFactory.getLogger(Database.class);

	/**
	 * Shared by every call, and this class never closes it.
	 */
	private DataSource dataSource;

	Database(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * The transaction owns one pooled connection, and its close() gives it back.
	 */
	public Transaction beginTransaction() throws SQLException {
		Connection conn = dataSource.getConnection();
		try {
			// If building the Transaction throws, the connection is closed before the exception
			// goes on, so it does not leak out of the pool.
			return new Transaction(conn);
		} catch (SQLException e) {
			DatabaseHelper.attemptClose(conn);
			throw e;
		}
	}

	@Override
	public int spExecuteNonQuery(String spName, String[] params, Object... values) throws SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			conn = dataSource.getConnection();
			stmt = prepareCall(conn, spName, params, values);
			// executeUpdate returns the number of affected rows. The finally block closes the
			// statement and then the connection, whether the call returned or threw.
			return stmt.executeUpdate();
		} catch (SQLException e) {
			// Because e is passed after the placeholder's argument, SLF4J logs its stack trace
			// too.
			LOGGER.error("{} failed", spName, e);
			throw e;
		} finally {
			DatabaseHelper.attemptClose(stmt);
			DatabaseHelper.attemptClose(conn);
		}
	}

	@Override
	public DataReader spExecuteReader(String spName, String[] params, Object... values) throws SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		ResultSet rs = null;
		DataReader reader = null;
		try {
			conn = dataSource.getConnection();
			stmt = prepareCall(conn, spName, params, values);
			rs = stmt.executeQuery();
			// From here the reader owns rs, stmt and conn. A non-null reader is what stops the
			// finally block from closing them.
			reader = new DataReader(rs, stmt, conn, true);
			return reader;
		} catch (SQLException e) {
			LOGGER.error("{} failed", spName, e);
			throw e;
		} finally {
			// Without a reader nobody else will close them.
			if (reader == null) {
				DatabaseHelper.attemptClose(rs);
				DatabaseHelper.attemptClose(stmt);
				DatabaseHelper.attemptClose(conn);
			}
		}
	}

	@Override
	public DataTable spExecuteTable(String spName, String[] params, Object... values) throws SQLException {
		Connection conn = null;
		CallableStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			stmt = prepareCall(conn, spName, params, values);
			rs = stmt.executeQuery();
			// DataTable copies every row before the finally block runs, so the returned table
			// stays readable after rs is closed.
			return new DataTable(rs);
		} catch (SQLException e) {
			LOGGER.error("{} failed", spName, e);
			throw e;
		} finally {
			DatabaseHelper.attemptClose(rs);
			DatabaseHelper.attemptClose(stmt);
			DatabaseHelper.attemptClose(conn);
		}
	}

	@Override
	public int executeNonQuery(String sql, Object... values) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = dataSource.getConnection();
			stmt = prepare(conn, sql, values);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error("{} failed", sql, e);
			throw e;
		} finally {
			DatabaseHelper.attemptClose(stmt);
			DatabaseHelper.attemptClose(conn);
		}
	}

	@Override
	public DataReader executeReader(String sql, Object... values) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		DataReader reader = null;
		try {
			conn = dataSource.getConnection();
			stmt = prepare(conn, sql, values);
			rs = stmt.executeQuery();
			reader = new DataReader(rs, stmt, conn, true);
			return reader;
		} catch (SQLException e) {
			LOGGER.error("{} failed", sql, e);
			throw e;
		} finally {
			// This follows the same hand-off rule as spExecuteReader: the resources are closed
			// here only when no reader was built.
			if (reader == null) {
				DatabaseHelper.attemptClose(rs);
				DatabaseHelper.attemptClose(stmt);
				DatabaseHelper.attemptClose(conn);
			}
		}
	}

	@Override
	public DataTable executeTable(String sql, Object... values) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			conn = dataSource.getConnection();
			stmt = prepare(conn, sql, values);
			rs = stmt.executeQuery();
			return new DataTable(rs);
		} catch (SQLException e) {
			LOGGER.error("{} failed", sql, e);
			throw e;
		} finally {
			DatabaseHelper.attemptClose(rs);
			DatabaseHelper.attemptClose(stmt);
			DatabaseHelper.attemptClose(conn);
		}
	}

	/**
	 * The statement is closed here if filling it fails.
	 */
	private static PreparedStatement prepare(Connection conn, String sql, Object[] values) throws SQLException {
		// Placeholders are 1-based, so values[0] fills the first '?'. setObject lets the driver
		// pick the SQL type from the Java type.
		PreparedStatement stmt = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}
			return stmt;
		} catch (SQLException e) {
			DatabaseHelper.attemptClose(stmt);
			throw e;
		}
	}

	/**
	 * params may be null, then values are set by position.
	 */
	private static CallableStatement prepareCall(Connection conn, String spName, String[] params, Object[] values)
			throws SQLException {
		// This check runs before any statement is prepared. The IllegalArgumentException it throws
		// is not an SQLException, so the callers' catch blocks do not log it, but their finally
		// blocks still close the connection.
		if (params != null && params.length != values.length) {
			throw new IllegalArgumentException("params.length != values.length");
		}
		// One '?' per value. For example, two values give "{call spName(?,?)}".
		CallableStatement stmt = conn.prepareCall(DatabaseHelper.getCallSql(spName, values.length));
		try {
			DatabaseHelper.fillStatememt(stmt, params, values);
			return stmt;
		} catch (SQLException e) {
			DatabaseHelper.attemptClose(stmt);
			throw e;
		}
	}
}
