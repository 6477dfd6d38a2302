/*
 * Round-trips DatabaseHelper's proxy and dial-log calls against the main database: ce_proxy by
 * area and ISP, the exclusive table ce_proxy_ex, and ce_dial_log. Every IP starts with a per-run
 * area string. This lets clean delete the rows with LIKE and lets mine pick this run's rows out of
 * the shared listings.
 */
package com.jk39.crawlingengine.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galroren.database.DataReader;
import com.galroren.database.Database;
import com.galroren.database.DatabaseManager;
import com.jk39.crawlingengine.booter.EngineTestConf;
import com.jk39.crawlingengine.core.HttpProxySetting;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DatabaseHelperTest {

	private final String area = "heDb" + System.nanoTime();

	private static String ips(List<HttpProxySetting> proxies) {
		List<String> ips = new ArrayList<String>();
		for (HttpProxySetting p : proxies) {
			// Formats each proxy as ip:port/publicIp.
			ips.add(p.getIp() + ":" + p.getPort() + "/" + p.getPublicIp());
		}
		return ips.toString();
	}

	/**
	 * getAllProxies and getExclusiveProxies return every run's rows, so only IPs with this run's
	 * prefix are kept.
	 */
	private String mine(List<HttpProxySetting> proxies) {
		List<HttpProxySetting> kept = new ArrayList<HttpProxySetting>();
		for (HttpProxySetting p : proxies) {
			if (p.getIp().startsWith(area)) {
				kept.add(p);
			}
		}
		return ips(kept);
	}

	private static Database db() {
		return DatabaseManager.getDatabase(DatabaseHelper.MAIN_DATABASE_NAME, null);
	}

	@After
	public void clean() throws Exception {
		db().executeNonQuery("DELETE FROM ce_proxy WHERE ip LIKE ?", area + "%");
		db().executeNonQuery("DELETE FROM ce_proxy_ex WHERE ip LIKE ?", area + "%");
		db().executeNonQuery("DELETE FROM ce_dial_log WHERE tag = ?", area);
	}

	@Test(timeout = 20000)
	public void readsAndWritesProxiesAndDials() throws Exception {
		EngineTestConf.load("");
		String a = area + "a", b = area + "b";
		DatabaseHelper.writeProxy(a, 1, "p1", area, "isp", 0, 1, "t");
		DatabaseHelper.writeProxy(b, 2, "p2", area, "isp", 1, 1, "t");
		// Polls until both rows can be read back before querying.
		while (DatabaseHelper.getProxies(area, "isp").size() < 2) {
			Thread.sleep(50);
		}
		// Only b was written with 1 as its HTTPS flag.
		assertEquals("[" + b + ":2/p2]", ips(DatabaseHelper.getHttpsProxies(area, "isp")));

		// Upsert on ip and port keeps area; state 0 leaves the usable lists, not getAllProxies.
		DatabaseHelper.writeProxy(a, 1, "p3", "elsewhere", "isp", 0, 1, "t");
		DatabaseHelper.updateProxyState(b, 2, 0);
		// An empty ISP matches any ISP, and a is found under its first area with the new public
		// IP.
		while (!ips(DatabaseHelper.getProxies(area, "")).equals("[" + a + ":1/p3]")) {
			Thread.sleep(50);
		}
		// Both a and b are still listed, so the split gives two entries.
		assertEquals(2, mine(DatabaseHelper.getAllProxies()).split(",").length);

		DatabaseHelper.writeExclusiveProxy(a, 1, "x1", area, "isp", 5L);
		DatabaseHelper.writeExclusiveProxy(b, 2, "x2", area, "isp", 7L);
		DatabaseHelper.writeExclusiveProxy(b, 2, "x3", area, "isp", 0L);
		// b's rewrite with 0 as the last value drops it, while a with 5 stays.
		assertEquals("[" + a + ":1/x1]", mine(DatabaseHelper.getExclusiveProxies()));

		DatabaseHelper.logDial(a, "p1", 123, area);
		// logDial stores 123 as dialms under the area as tag, and logdt is filled in by itself.
		DataReader r = db().executeReader("SELECT dialms, logdt FROM ce_dial_log WHERE tag = ?", area);
		r.read();
		assertEquals(123, r.getInt(1));
		assertNotNull(r.getString(2));
		r.close();
	}
}
