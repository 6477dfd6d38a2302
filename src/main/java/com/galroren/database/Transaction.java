/*
 * Runs SQL statements and stored-procedure calls on one connection with auto-commit turned off, so
 * their changes take effect together on commit or are undone by rollback. Each method prepares a
 * statement, binds the values in order, and returns an update count, a DataTable or a DataReader.
 * Count and table methods close their statement and result set before returning. Reader methods
 * leave them open inside the returned DataReader and close them only on failure. close, commit and
 * rollback pass the connection to DatabaseHelper.
 */
package com.galroren.database;

import java.security.InvalidParameterException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Transaction implements Operation {

	private static final Logger LOGGER = LoggerFactory.getLogger(Transaction.class);
	/**
	 * Every statement prepared here runs on this one connection.
	 */
	Connection conn = null;

	/**
	 * Package-private, so transactions are created only within this package. A null connection is
	 * rejected before auto-commit is switched off.
	 */
	Transaction(Connection conn) throws SQLException {
		if (conn == null) {
			throw new InvalidParameterException("参数不能为空");
		} else {
			this.conn = conn;
			this.conn.setAutoCommit(false);
		}
	}

	@Override
	public int spExecuteNonQuery(String spName, String[] params, Object... values) throws SQLException {
		int ret = 0;

		CallableStatement stmt = null;
		try {
			// Here params must be non-null, unlike the reader and table variants, which skip the
			// check when params is null.
			if (params.length != values.length) {
				throw new IllegalArgumentException("params.length != values.length");
			}

			String sql = DatabaseHelper.getCallSql(spName, values.length);
			stmt = conn.prepareCall(sql);

			DatabaseHelper.fillStatememt(stmt, params, values);

			ret = stmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error("{}", e);
			throw e;
		} finally {
			DatabaseHelper.attemptClose(stmt);
		}

		return ret;
	}

	@Override
	public DataReader spExecuteReader(String spName, String[] params, Object... values) throws SQLException {
		CallableStatement stmt = null;
		ResultSet rs = null;
		String sql = null;
		try {
			if (params != null && params.length != values.length) {
				throw new IllegalArgumentException("params.length != values.length");
			}

			sql = DatabaseHelper.getCallSql(spName, values.length);
			stmt = conn.prepareCall(sql);
			DatabaseHelper.fillStatememt(stmt, params, values);
			rs = stmt.executeQuery();

			// On success the result set, statement and connection go to the DataReader and are not
			// closed here, so the caller must finish with the reader.
			return new DataReader(rs, stmt, conn, false);
		} catch (SQLException e) {
			LOGGER.error("{} failed {}", sql, e);
			DatabaseHelper.attemptClose(rs);
			DatabaseHelper.attemptClose(stmt);
			throw e;
		}
	}

	@Override
	public DataTable spExecuteTable(String spName, String[] params, Object... values) throws SQLException {
		CallableStatement stmt = null;
		ResultSet rs = null;
		String sql = null;
		try {
			if (params != null && params.length != values.length) {
				throw new IllegalArgumentException("params.length != values.length");
			}

			sql = DatabaseHelper.getCallSql(spName, values.length);
			stmt = conn.prepareCall(sql);
			DatabaseHelper.fillStatememt(stmt, params, values);
			rs = stmt.executeQuery();

			// rs and stmt are closed in the finally block right after the DataTable is
			// constructed, whether or not construction succeeds.
			return new DataTable(rs);
		} catch (SQLException e) {
			LOGGER.error("{} failed {}", spName, e);
			throw e;
		} finally {
			DatabaseHelper.attemptClose(rs);
			DatabaseHelper.attemptClose(stmt);
		}
	}

	@Override
	public int executeNonQuery(String sql, Object... values) throws SQLException {
		int ret = 0;
		PreparedStatement stmt = null;
		try {
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				// Placeholders are 1-based, so values[0] binds to the first '?'. The count of
				// values is not checked against the SQL.
				stmt.setObject(i + 1, values[i]);
			}
			ret = stmt.executeUpdate();
		} catch (SQLException e) {
			LOGGER.error("{}", e);
			throw e;
		} finally {
			DatabaseHelper.attemptClose(stmt);
		}
		return ret;
	}

	@Override
	public DataReader executeReader(String sql, Object... values) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}

			rs = stmt.executeQuery();

			return new DataReader(rs, stmt, conn, false);

		} catch (SQLException e) {
			LOGGER.error("{}", e);
			DatabaseHelper.attemptClose(rs);
			DatabaseHelper.attemptClose(stmt);
			throw e;
		}
	}

	@Override
	public DataTable executeTable(String sql, Object... values) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				stmt.setObject(i + 1, values[i]);
			}

			rs = stmt.executeQuery();
			return new DataTable(rs);
		} catch (SQLException e) {
			LOGGER.error("{}", e);
			throw e;
		} finally {
			DatabaseHelper.attemptClose(rs);
			DatabaseHelper.attemptClose(stmt);
		}
	}

	/**
	 * close does not call commit itself, so commit must be called first to keep the changes.
	 */
	public void close() {
		DatabaseHelper.attemptClose(conn);
	}

	public void commit() {
		DatabaseHelper.attemptCommit(conn);
	}

	public void rollback() {
		DatabaseHelper.attemptRollback(conn);
	}
}
