/*
 * Runs the database layer against a local MariaDB with a pool of at most two connections and no
 * reclaiming. A connection that is not returned therefore shows up as a hang that the class
 * timeout turns into a failure. Setup creates the test table and a stored procedure, and checks
 * that a second getDatabase with the same name returns the same instance. The tests cover readers,
 * tables and updates, then rollback and commit, then procedure calls by parameter name and by
 * position. Each test uses its own ids, so they do not depend on order.
 */
package com.galroren.database;

import static org.junit.Assert.*;

import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.Timeout;

public class DatabaseTest {

	// Also bounds the class setup and teardown, which hang once the pool is used up.
	@ClassRule
	public static Timeout timeout = Timeout.seconds(30);

	private static Database db;

	@BeforeClass
	public static void setUp() throws Exception {
		Properties props = new Properties();
		props.setProperty("DriverClass", "org.mariadb.jdbc.Driver");
		props.setProperty("JdbcUrl", "jdbc:mariadb://127.0.0.1:3306/cedb");
		props.setProperty("user", "ce");
		props.setProperty("password", "ce");
		props.setProperty("maxIdleTime", "60");
		props.setProperty("initialPoolSize", "1");
		props.setProperty("minPoolSize", "1");
		props.setProperty("idleConnectionTestPeriod", "60");
		// No reclaiming and two connections at most: a connection not given back hangs the test.
		props.setProperty("unreturnedConnectionTimeout", "0");
		props.setProperty("maxPoolSize", "2");
		db = DatabaseManager.getDatabase("t_fw_test", props);
		// Even with empty properties, the existing instance registered under that name is
		// returned.
		assertSame(db, DatabaseManager.getDatabase("t_fw_test", new Properties()));
		db.executeNonQuery("DROP TABLE IF EXISTS t_fw_test");
		db.executeNonQuery("DROP PROCEDURE IF EXISTS p_fw_test");
		db.executeNonQuery("CREATE TABLE t_fw_test (id INT PRIMARY KEY, name VARCHAR(20))");
		db.executeNonQuery("CREATE PROCEDURE p_fw_test(IN pmin INT, IN pname VARCHAR(20))"
				+ " SELECT id FROM t_fw_test WHERE id >= pmin AND name = pname ORDER BY id");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		db.executeNonQuery("DROP PROCEDURE IF EXISTS p_fw_test");
		db.executeNonQuery("DROP TABLE IF EXISTS t_fw_test");
	}

	/**
	 * The parameter is bound to the "?" placeholder. A new table is read each time, so only
	 * committed rows are counted.
	 */
	private static int count(int id) throws Exception {
		return db.executeTable("SELECT id FROM t_fw_test WHERE id = ?", id).getRowCount();
	}

	@Test
	public void readerTableAndNonQuery() throws Exception {
		// executeNonQuery returns the number of affected rows.
		assertEquals(1, db.executeNonQuery("INSERT INTO t_fw_test VALUES (?, ?)", 1, "a"));
		assertEquals(1, db.executeNonQuery("INSERT INTO t_fw_test VALUES (?, ?)", 2, "b"));
		// More readers than pool connections: each close must give its connection back.
		for (int i = 0; i < 3; i++) {
			DataReader reader = db.executeReader("SELECT id, name FROM t_fw_test WHERE id < ? ORDER BY id", 3);
			assertTrue(reader.read());
			// Reader columns are numbered from 1, like JDBC.
			assertEquals(1, reader.getInt(1));
			assertTrue(reader.read());
			assertEquals("b", reader.getString(2));
			assertFalse(reader.read());
			reader.close();
		}
		DataTable table = db.executeTable("SELECT id, name FROM t_fw_test WHERE id < 3 ORDER BY id");
		assertEquals(2, table.getRowCount());
		// Table values are numbered from 0, so row 1 and column 1 hold the second row's name.
		assertEquals("b", table.getValue(1, 1));
	}

	@Test
	public void transactionKeepsOnlyCommittedRows() throws Exception {
		// Three transactions against two connections also check that close returns the connection
		// after a rollback.
		for (int i = 0; i < 3; i++) {
			Transaction t = db.beginTransaction();
			t.executeNonQuery("INSERT INTO t_fw_test VALUES (?, ?)", 10, "r");
			assertEquals(1, t.executeTable("SELECT id FROM t_fw_test WHERE id = 10").getRowCount());
			t.rollback();
			t.close();
		}
		assertEquals(0, count(10));

		Transaction t = db.beginTransaction();
		t.executeNonQuery("INSERT INTO t_fw_test VALUES (?, ?)", 11, "c");
		t.commit();
		t.close();
		assertEquals(1, count(11));
	}

	@Test
	public void storedProcedureByNameAndPosition() throws Exception {
		db.executeNonQuery("INSERT INTO t_fw_test VALUES (20, 'p'), (21, 'p'), (22, 'q')");
		// Names given in another order than the procedure declares them.
		DataTable table = db.spExecuteTable("p_fw_test", new String[] { "pname", "pmin" }, "p", 21);
		assertEquals(1, table.getRowCount());
		assertEquals(21, table.getValue(0, 0));
		// With null names the values bind in declared order, pmin 20 and pname "p", which matches
		// rows 20 and 21.
		assertEquals(2, db.spExecuteTable("p_fw_test", null, 20, "p").getRowCount());
	}
}
