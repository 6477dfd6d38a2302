/*
 * Checks how HttpProxyCrawlingProviderBase picks a proxy for a task, using a Plugin subclass whose
 * two-argument crawl only records the proxy it is handed. choose wraps a SimpleVO in a
 * CrawlingContext and runs the single-argument crawl, then reports the recorded IP. Each plugin is
 * built by loading its configuration lines first and then running EngineBootstrap.setupPlugin. The
 * single test walks three sources in order: the per-area and per-ISP queues refilled from
 * ce_proxy, the exclusive pool, and the plain HTTP and HTTPS pools. clean empties the three shared
 * pools and this run's ce_proxy rows after each test.
 */
package com.jk39.crawlingengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroren.database.DatabaseManager;
import com.jk39.crawlingengine.booter.EngineTestConf;
import com.jk39.crawlingengine.resource.DatabaseHelper;
import com.jk39.crawlingengine.resource.QueueHelper;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.Jedis;

public class HttpProxyCrawlingProviderBaseTest {

	static class Plugin extends HttpProxyCrawlingProviderBase {
		/**
		 * Last proxy passed to crawl; it stays null when no proxy was chosen, which choose turns
		 * into a null IP.
		 */
		HttpProxySetting proxy;

		public boolean crawl(CrawlingContext ctx, HttpProxySetting proxy) {
			this.proxy = proxy;
			return true;
		}

		/** The proxy chosen for a task. */
		String choose(SimpleVO task) throws Exception {
			crawl(new CrawlingContext().setRawData(task.toBytes()));
			return proxy == null ? null : proxy.getIp();
		}
	}

	private static final String[] POOLS = {HttpProxyCrawlingProviderBase.HTTP_PROXY_SETTING_QUEUE_NAME,
			HttpProxyCrawlingProviderBase.HTTPS_PROXY_SETTING_QUEUE_NAME, HttpProxyCrawlingProviderBase.HTTP_PROXY_SETTING_QUEUE_EX_NAME};
	/**
	 * The nanoTime suffix keeps this run's rows and derived queue names apart from other runs, so
	 * clean can delete exactly these rows by area.
	 */
	private final String area = "heA" + System.nanoTime();

	/**
	 * The configuration has to be loaded before setupPlugin so the plugin sees its
	 * ce.plugin.<name>.useProxy line, and isHttps is set before setup as well.
	 */
	private Plugin plugin(String name, boolean https, String lines) throws Exception {
		EngineTestConf.load(lines);
		Plugin p = new Plugin();
		p.isHttps = https;
		p.setDeployName(name);
		EngineBootstrap.setupPlugin(p);
		return p;
	}

	@After
	public void clean() throws Exception {
		for (String pool : POOLS) {
			QueueHelper.clearQueue(pool);
		}
		DatabaseManager.getDatabase(DatabaseHelper.MAIN_DATABASE_NAME, null).executeNonQuery("DELETE FROM ce_proxy WHERE area = ?", area);
	}

	@Test(timeout = 20000)
	public void choosesProxyByAreaOrPool() throws Exception {
		// With no useProxy line for px0, no proxy is chosen and choose returns null.
		assertNull(plugin("px0", false, "").choose(new SimpleVO()));

		// Area and ISP: the queue is refilled from ce_proxy and expires after 90 s per proxy.
		DatabaseHelper.writeProxy(area + "-1", 1, "p", area, "isp1", 0, 1, "t");
		DatabaseHelper.writeProxy(area + "-2", 2, "p", area, "isp1", 1, 1, "t");
		// Polls until both rows can be read back, because the area queue is refilled from these
		// rows.
		while (DatabaseHelper.getProxies(area, "isp1").size() < 2) {
			Thread.sleep(50);
		}
		SimpleVO task = new SimpleVO().setTargetArea(area).setTargetIsp("isp1");
		// The queue suffix is the upper-case hex of each string's bytes, read as a positive
		// BigInteger; for example, "isp1" gives ".69737031".
		String hex = "." + String.format("%X", new BigInteger(1, area.getBytes())) + "." + String.format("%X", new BigInteger(1, "isp1".getBytes()));
		String httpQueue = HttpProxyCrawlingProviderBase.HTTP_PROXY_SETTING_QUEUE_NAME + hex;
		assertTrue(plugin("px1", false, "ce.plugin.px1.useProxy=true\n").choose(task).startsWith(area));
		// Both rows sit in the HTTP area queue, and choosing one does not remove it.
		assertEquals(2L, (long) QueueHelper.len(httpQueue));
		// Only the second row has 1 as its sixth writeProxy value, the HTTPS flag, so the HTTPS
		// plugin can only get area-2.
		assertEquals(area + "-2", plugin("px2", true, "ce.plugin.px2.useProxy=true\n").choose(task));
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		long ttl = jedis.ttl(httpQueue);
		// 90 s for each of the two proxies gives 180 s, and the lower bound allows for the time
		// spent since the refill.
		assertTrue(ttl > 170 && ttl <= 180);
		// The per-area queues are not among POOLS, so clean would not remove them.
		jedis.del(httpQueue, HttpProxyCrawlingProviderBase.HTTPS_PROXY_SETTING_QUEUE_NAME + hex);
		jedis.close();

		// Exclusive pool: only entries with regTs > 0 count.
		for (String pool : POOLS) {
			QueueHelper.clearQueue(pool);
		}
		// The regTs 0 entry must never be chosen, so five picks in a row must all be the live
		// entry.
		QueueHelper.pushEntity(POOLS[2], new HttpProxySetting().setIp("dead").setRegTs(0));
		QueueHelper.pushEntity(POOLS[2], new HttpProxySetting().setIp("alive").setRegTs(1));
		Plugin ex = plugin("px3", false, "ce.plugin.px3.useProxy=true\nce.plugin.px3.exclusiveProxy=true\n");
		for (int i = 0; i < 5; i++) {
			assertEquals("alive", ex.choose(new SimpleVO()));
		}

		// Plain pools, rotated in place.
		QueueHelper.pushEntity(POOLS[0], new HttpProxySetting().setIp("plain"));
		QueueHelper.pushEntity(POOLS[1], new HttpProxySetting().setIp("secure"));
		String lines = "ce.plugin.px4.useProxy=true\n";
		// The same deploy name is set up twice, and isHttps alone decides whether POOLS[0] or
		// POOLS[1] is used.
		assertEquals(Arrays.asList("plain", "secure"), Arrays.asList(plugin("px4", false, lines).choose(new SimpleVO()),
				plugin("px4", true, lines).choose(new SimpleVO())));
		// The plain pool still holds its one entry after the pick.
		assertEquals(1L, (long) QueueHelper.len(POOLS[0]));
	}
}
