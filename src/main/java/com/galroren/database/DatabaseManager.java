/*
 * Keeps a static map from name to Database. The first request for a name builds a c3p0
 * ComboPooledDataSource from Properties. getDatabase is synchronized on the class, so two threads
 * asking for the same new name create only one pool.
 */
package com.galroren.database;

import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.mchange.v2.c3p0.ComboPooledDataSource;

/**
 * One pooled Database per name. The pool is built on the first request for a name; later
 * requests for that name get the same Database and their props are ignored.
 */
public class DatabaseManager {

	/**
	 * A plain HashMap, touched only inside the synchronized getDatabase. Pools are never removed
	 * or closed here.
	 */
	private static Map<String, Database> databases = new HashMap<String, Database>();

	/**
	 * props holds DriverClass, JdbcUrl, user, password and the pool settings maxIdleTime,
	 * initialPoolSize, minPoolSize, idleConnectionTestPeriod, unreturnedConnectionTimeout and
	 * maxPoolSize (whole numbers, times in seconds). All of them must be set.
	 */
	public static synchronized Database getDatabase(String name, Properties props) {
		Database db = databases.get(name);
		if (db == null) {
			ComboPooledDataSource ds = new ComboPooledDataSource();
			try {
				// PropertyVetoException is rethrown unchecked. Nothing is stored under the name,
				// so a later call can try again.
				ds.setDriverClass(props.getProperty("DriverClass"));
			} catch (PropertyVetoException e) {
				throw new IllegalArgumentException("bad DriverClass", e);
			}
			ds.setJdbcUrl(props.getProperty("JdbcUrl"));
			ds.setUser(props.getProperty("user"));
			ds.setPassword(props.getProperty("password"));
			// A missing property reaches Integer.parseInt as null and throws
			// NumberFormatException. Like a bad driver class, this happens before the map is
			// updated, so a later call with corrected props can build the pool.
			ds.setMaxIdleTime(Integer.parseInt(props.getProperty("maxIdleTime")));
			ds.setInitialPoolSize(Integer.parseInt(props.getProperty("initialPoolSize")));
			ds.setMinPoolSize(Integer.parseInt(props.getProperty("minPoolSize")));
			ds.setIdleConnectionTestPeriod(Integer.parseInt(props.getProperty("idleConnectionTestPeriod")));
			ds.setUnreturnedConnectionTimeout(Integer.parseInt(props.getProperty("unreturnedConnectionTimeout")));
			ds.setMaxPoolSize(Integer.parseInt(props.getProperty("maxPoolSize")));
			db = new Database(ds);
			databases.put(name, db);
		}
		return db;
	}
}
