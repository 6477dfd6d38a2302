/*
 * Deploys two plugins through EngineBootstrap purely from configuration: a Site crawler aimed at a
 * local HTTP server, and a WebURLGarbageCollector that watches a separate frontier key. deploy
 * starts the server and loads the configuration before InitialUtil.init creates the plugins, and
 * the tests then find them by deploy name. The crawler test waits on the crawler4j-pages perfmon
 * count and the frontier caches. The collector test plants in-process URLs with forged timestamps.
 * clean removes the Redis keys of both frontier keys.
 */
package com.jk39.crawlingengine.core.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroren.cache.CacheClient;
import com.galroren.cache.CacheManager;
import com.galroren.diagnostic.perfmon.monitor.ShowCategoryHandler;
import com.galroren.initialization.InitialUtil;
import com.jk39.crawlingengine.booter.Configuration;
import com.jk39.crawlingengine.booter.CrawlingException;
import com.jk39.crawlingengine.booter.EngineTestConf;
import com.jk39.crawlingengine.core.EngineBootstrap;
import com.jk39.crawlingengine.core.PluginAbst;
import com.jk39.crawlingengine.spider.Page;
import com.jk39.crawlingengine.spider.frontier.InProcessPagesCache;
import com.jk39.crawlingengine.spider.frontier.WorkingQueue;
import com.jk39.crawlingengine.spider.url.WebURL;
import com.jk39.crawlingengine.spider.util.Util;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpiderPluginsTest {

	/** Crawls the site under its seed. */
	public static class Site extends Crawler4jProviderBase {
		@Override
		public void config(Properties conf) throws CrawlingException {
			super.config(conf);
			// The seed comes from the plugin's own ce.plugin.<name>.seed line.
			controller.addSeed(Configuration.getPluginConf(deployName, "seed"));
		}

		public boolean shouldVisit(Page referringPage, WebURL url) {
			return url.getUrl().startsWith(Configuration.getPluginConf(deployName, "seed").replace("index.html", ""));
		}

		public void visit(Page page) {
		}
	}

	/**
	 * All names share one nanoTime so a run's keys never meet another run's, and FK keeps the
	 * collector's frontier apart from the crawler's.
	 */
	static final String ID = "" + System.nanoTime(), CRAWL = "sp" + ID, GC = "gc" + ID, FK = "fk" + ID;
	static HttpServer server;
	static CacheClient client;

	private static PluginAbst plugin(String name) {
		for (PluginAbst p : EngineBootstrap.getPlugins()) {
			if (name.equals(p.getDeployName())) {
				return p;
			}
		}
		// A missing deploy name fails the test with that name.
		throw new AssertionError(name);
	}

	/** index links a and b, a links index and b, b links a page outside the seed's folder. */
	@BeforeClass
	public static void deploy() throws Exception {
		final Map<String, String> site = new HashMap<String, String>();
		site.put("/site/index.html", "<a href='a.html'>a</a><a href='b.html'>b</a>");
		site.put("/site/a.html", "<a href='index.html'>i</a><a href='b.html'>b</a>");
		site.put("/site/b.html", "<a href='/x.html'>x</a>");
		site.put("/x.html", "<p>x</p>");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String page = site.get(ex.getRequestURI().getPath());
			byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			// Unknown paths get 404, and a length of -1 tells HttpServer no body follows.
			ex.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// Both plugins are listed in deployPlugins, separated by "|". The collector's 60 s
		// interval keeps its scheduled run out of the test, which calls runJob itself.
		EngineTestConf.load("ce.main.deployPlugins=" + CRAWL + "|" + GC + "\nce.plugin." + CRAWL + ".className="
				+ Site.class.getName() + "\nce.plugin." + CRAWL + ".seed=http://127.0.0.1:"
				+ server.getAddress().getPort() + "/site/index.html\nce.plugin." + GC + ".className="
				+ WebURLGarbageCollector.class.getName() + "\nce.plugin." + GC + ".intervalInSeconds=60\nce.plugin."
				+ GC + ".frontierKeys=" + FK + "\n");
		InitialUtil.init(EngineBootstrap.class);
		client = CacheManager.getClient(Configuration.getCacheHostConf(), "ce");
	}

	@AfterClass
	public static void clean() {
		server.stop(0);
		for (String key : new String[] {CRAWL, FK}) {
			// Frontier caches store their data under ce_crawler4j_<frontierKey>_<part>.
			for (String part : new String[] {"pendingurls", "inprocess", "docids", "idgen", "processedpages"}) {
				client.del("ce_crawler4j_" + key + "_" + part);
			}
		}
		client.cleanup();
	}

	@Test(timeout = 20000)
	public void deployedCrawlerCountsItsPages() throws Exception {
		PluginAbst p = plugin(CRAWL);
		p.start();
		// Three pages are expected: index, a and b.
		String three = "\"name\":\"" + CRAWL + "\",\"concurrent\":0,\"invocations\":3,";
		// x.html, if let through, is queued before b.html is done, so a fourth page follows.
		while (!new ShowCategoryHandler().getCategory("crawler4j-pages").contains(three)
				|| new WorkingQueue(client, CRAWL).getLength() + new InProcessPagesCache(client, CRAWL).getLength() > 0) {
			Thread.sleep(100);
		}
		p.stop();
		assertTrue(new ShowCategoryHandler().getCategory("crawler4j-pages").contains(three));
	}

	@Test
	public void collectorReschedulesOnlyOvertimeUrls() throws Exception {
		InProcessPagesCache inProcess = new InProcessPagesCache(client, FK);
		WebURL old = new WebURL(), fresh = new WebURL();
		old.setUrl("http://127.0.0.1/old");
		fresh.setUrl("http://127.0.0.1/fresh");
		inProcess.put(old);
		inProcess.put(fresh);
		// Taken six minutes ago.
		client.hset(("ce_crawler4j_" + FK + "_inprocess").getBytes(), old.toByteArray(),
				Util.long2ByteArray(System.currentTimeMillis() - 360000));
		WebURLGarbageCollector gc = (WebURLGarbageCollector) plugin(GC);
		// Runs the job directly instead of waiting for the 60 s schedule.
		gc.runJob();
		gc.stop();
		List<WebURL> pending = new WorkingQueue(client, FK).get(10);
		assertEquals(1, pending.size());
		assertEquals(old, pending.get(0));
		// fresh stays in the in-process set, and only old is moved back to the working queue.
		assertEquals(1, inProcess.getLength());
	}
}
