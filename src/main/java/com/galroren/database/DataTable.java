/*
 * Buffers a whole query result in memory, one Object array per row. This lets Database close the
 * result set, statement and connection before it returns the table.
 */
package com.galroren.database;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A copy of all rows of a result set, still readable after the result set is closed.
 */
public class DataTable {

	private List<Object[]> rows = new ArrayList<Object[]>();

	/**
	 * Reads rs to its end. Closing rs is left to the caller.
	 */
	public DataTable(ResultSet rs) throws SQLException {
		int columnCount = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			Object[] row = new Object[columnCount];
			for (int i = 0; i < columnCount; i++) {
				// Values are kept exactly as getObject returns them. JDBC columns are 1-based, so
				// array slot i holds column i+1.
				row[i] = rs.getObject(i + 1);
			}
			rows.add(row);
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	/**
	 * Row and column indexes start at 0 here, unlike JDBC.
	 */
	public Object getValue(int row, int column) {
		return rows.get(row)[column];
	}
}
