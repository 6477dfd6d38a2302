/*
 * Each kind of call comes in three result shapes. NonQuery returns the update count, Reader
 * returns a forward-only DataReader still tied to its resources, and Table returns a fully
 * buffered DataTable.
 */
package com.galroren.database;

import java.sql.SQLException;

/**
 * The SQL calls shared by Database and Transaction. values fill the "?" placeholders in order;
 * the sp* calls run the stored procedure spName, setting values by name when params is given.
 */
public interface Operation {

	/**
	 * When params is not null, it needs exactly one name per value. Otherwise Database throws
	 * IllegalArgumentException.
	 */
	int spExecuteNonQuery(String spName, String[] params, Object... values) throws SQLException;

	/**
	 * The caller must close the returned reader.
	 */
	DataReader spExecuteReader(String spName, String[] params, Object... values) throws SQLException;

	DataTable spExecuteTable(String spName, String[] params, Object... values) throws SQLException;

	int executeNonQuery(String sql, Object... values) throws SQLException;

	/**
	 * The caller must close the returned reader.
	 */
	DataReader executeReader(String sql, Object... values) throws SQLException;

	DataTable executeTable(String sql, Object... values) throws SQLException;
}
