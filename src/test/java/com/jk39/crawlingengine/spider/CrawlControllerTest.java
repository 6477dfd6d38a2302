/*
 * Runs a full CrawlController crawl with two TestCrawler threads against a local HTTP site and a
 * Redis-backed frontier. It then checks which pages were visited and which User-Agent each request
 * carried. The DynamicConfig hands out a new agent on every call, so the agents tell how many
 * fetches were made. shutdownOnEmptyQueue is off, so the test detects the end itself by polling a
 * second Frontier on the same key. finally stops the server and deletes the frontier's Redis keys.
 */
package com.jk39.crawlingengine.spider;

import static org.junit.Assert.assertEquals;

import com.jk39.crawlingengine.spider.fetcher.PageFetcher;
import com.jk39.crawlingengine.spider.frontier.Frontier;
import com.jk39.crawlingengine.spider.robotstxt.RobotstxtConfig;
import com.jk39.crawlingengine.spider.robotstxt.RobotstxtServer;
import com.jk39.crawlingengine.spider.url.WebURL;
import com.galroren.cache.CacheClient;
import com.galroren.cache.RedisCacheClient;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;
import org.junit.Test;

public class CrawlControllerTest {

    /**
     * Static and synchronized because the controller creates the crawlers from the class and runs
     * them on its own threads.
     */
    static final List<String> visited = Collections.synchronizedList(new ArrayList<String>());

    public static class TestCrawler extends WebCrawler {
        @Override
        public boolean shouldVisit(Page referringPage, WebURL url) {
            return true;
        }

        @Override
        public void visit(Page page) {
            visited.add(page.getWebURL().getUrl().replaceAll(".*/", ""));
        }
    }

    /**
     * index links s (robots-disallowed), a, then b, which maxPagesToFetch 2 drops; a links c at
     * depth 2, whose link d lies beyond maxDepthOfCrawling 2.
     */
    @Test(timeout = 20000)
    public void crawlsSiteWithinRobotsDepthAndPageLimits() throws Exception {
        final Map<String, String> site = new HashMap<>();
        site.put("/robots.txt", "User-agent: *\nDisallow: /private/\n");
        // a.html is expected without its #top fragment, since visited must hold plain "a.html".
        site.put("/index.html", "<a href='private/s.html'>s</a><a href='a.html#top'>a</a><a href='b.html'>b</a>");
        site.put("/a.html", "<a href='/index.html'>i</a><a href='c.html'>c</a>");
        site.put("/c.html", "<a href='d.html'>d</a>");
        for (String page : new String[] {"/b.html", "/d.html", "/private/s.html"}) {
            site.put(page, "<p>leaf</p>");
        }
        final List<String> agents = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            agents.add(ex.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = site.get(ex.getRequestURI().getPath()).getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();

        final AtomicInteger requests = new AtomicInteger();
        CrawlConfig config = new CrawlConfig(new CrawlConfig.DynamicConfig() {
            public String getUserAgent() {
                // Each call gives a new name (agent1, agent2, ...), which the distinct count below
                // relies on.
                return "agent" + requests.incrementAndGet();
            }

            public HttpHost getProxyHost() {
                return null;
            }
        });
        String key = "crawltest" + System.nanoTime();
        config.setFrontierKey(key);
        config.setMaxDepthOfCrawling(2);
        config.setMaxPagesToFetch(2);
        // The controller keeps running when the queue empties, so the test decides when the crawl
        // is over.
        config.setShutdownOnEmptyQueue(false);
        config.setPolitenessDelay(10);
        CacheClient client = new RedisCacheClient("127.0.0.1:6379", "crawltest");
        PageFetcher fetcher = new PageFetcher(config);
        CrawlController controller = new CrawlController(config, client, fetcher,
                new RobotstxtServer(new RobotstxtConfig(), fetcher));
        try {
            controller.addSeed("http://127.0.0.1:" + server.getAddress().getPort() + "/index.html");
            controller.startNonBlocking(TestCrawler.class, 2);
            // Done when queue and in-process set stay empty after the first visit.
            Frontier probe = new Frontier(client, config);
            // Needs three checks in a row, 100 ms apart, with something visited and nothing queued
            // or in process. Any busy check resets the count, and the visited guard keeps the loop
            // from ending before the seed is taken.
            for (int idle = 0; idle < 3; Thread.sleep(100)) {
                boolean empty = probe.getQueueLength() == 0 && probe.getNumberOfAssignedPages() == 0;
                idle = !visited.isEmpty() && empty ? idle + 1 : 0;
            }
            controller.shutdown();

            // Two threads visit in no fixed order, so the list is sorted before comparing.
            Collections.sort(visited);
            assertEquals(Arrays.asList("a.html", "c.html", "index.html"), visited);
            // robots.txt, index, a and c, each with its own user agent.
            Set<String> distinct = new HashSet<>(agents);
            assertEquals(4, agents.size());
            // Four distinct agents over four requests means every request asked for its own agent.
            assertEquals(4, distinct.size());
        } finally {
            server.stop(0);
            for (String part : new String[] {"pendingurls", "inprocess", "docids", "idgen", "processedpages"}) {
                client.del("ce_crawler4j_" + key + "_" + part);
            }
            client.cleanup();
        }
    }
}
