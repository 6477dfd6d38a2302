/*
 * Bundles a JDBC result set with the statement and connection that produced it. This lets one
 * close() release them in order: result set, then statement, then the connection if asked.
 * Database's reader methods pass closeConnection as true, which hands the pooled connection to the
 * reader.
 */
package com.galroren.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads a result set forward, row by row. close() closes the result set and its statement, and
 * the connection too when closeConnection is true.
 */
public class DataReader {

	private ResultSet rs;
	private Statement stmt;
	private Connection conn;
	private boolean closeConnection;

	public DataReader(ResultSet rs, Statement stmt, Connection conn, boolean closeConnection) {
		this.rs = rs;
		this.stmt = stmt;
		this.conn = conn;
		this.closeConnection = closeConnection;
	}

	/**
	 * Moves to the next row. Returns false when there are no more rows.
	 */
	public boolean read() throws SQLException {
		return rs.next();
	}

	/**
	 * Column indexes start at 1.
	 */
	public String getString(int column) throws SQLException {
		return rs.getString(column);
	}

	/**
	 * A SQL NULL reads as 0.
	 */
	public int getInt(int column) throws SQLException {
		return rs.getInt(column);
	}

	/**
	 * Each attemptClose logs and swallows its own failure. So a failed result-set close still lets
	 * the statement and connection be closed.
	 */
	public void close() {
		DatabaseHelper.attemptClose(rs);
		DatabaseHelper.attemptClose(stmt);
		if (closeConnection) {
			DatabaseHelper.attemptClose(conn);
		}
	}
}
