/*
 * Wires one crawl together: the constructor builds a Frontier and a DocIDServer over the caller's
 * cache client, addSeed gives seeds doc ids and schedules them, startNonBlocking launches
 * WebCrawler threads, and shutdown finishes the frontier and joins them. The crawlers reach the
 * fetcher, robots.txt server, frontier and doc-id server through the package-private fields of
 * myController, so every thread shares those.
 */
package com.jk39.crawlingengine.spider;

import com.jk39.crawlingengine.spider.fetcher.PageFetcher;
import com.jk39.crawlingengine.spider.frontier.DocIDServer;
import com.jk39.crawlingengine.spider.frontier.Frontier;
import com.jk39.crawlingengine.spider.robotstxt.RobotstxtServer;
import com.jk39.crawlingengine.spider.url.WebURL;
import com.galroren.cache.CacheClient;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the crawler threads of one crawl. The frontier and doc ids live in the cache under the
 * config's frontier key, so controllers in other processes with the same key share the crawl.
 */
public class CrawlController extends Configurable {

    private static final Logger logger = LoggerFactory.getLogger(CrawlController.class);

    // Read by the crawler threads.
    final PageFetcher pageFetcher;

    final RobotstxtServer robotstxtServer;

    final Frontier frontier;

    final DocIDServer docIdServer;

    private final List<Thread> threads = new ArrayList<>();

    /**
     * Anything the caller wants its crawlers to reach through myController.
     */
    private Object customData;

    /**
     * The cache client stays the caller's: shutdown does not close it.
     */
    public CrawlController(CrawlConfig config, CacheClient client, PageFetcher pageFetcher,
            RobotstxtServer robotstxtServer) {
        super(config);
        this.pageFetcher = pageFetcher;
        this.robotstxtServer = robotstxtServer;
        this.frontier = new Frontier(client, config);
        this.docIdServer = new DocIDServer(client, config);
    }

    public Object getCustomData() {
        return customData;
    }

    public void setCustomData(Object customData) {
        this.customData = customData;
    }

    /**
     * Schedules url at depth 0 with a new doc id. A URL that already has a doc id is part of the
     * crawl already and is not scheduled again.
     */
    public void addSeed(String url) {
        if (docIdServer.isSeenBefore(url)) {
            logger.info("Seed {} is already known to the crawl.", url);
            return;
        }
        int docId = docIdServer.getNewDocId(url);
        // A negative id means DocIDServer could not assign one; the seed is dropped with only a
        // log entry.
        if (docId < 0) {
            logger.error("Could not get a doc id for seed {}.", url);
            return;
        }
        WebURL webUrl = new WebURL();
        webUrl.setUrl(url);
        webUrl.setDocId(docId);
        frontier.schedule(webUrl);
    }

    /**
     * Starts numberOfCrawlers threads, each with a new instance of crawlerClass made by its
     * public no-argument constructor, and returns at once.
     */
    public <T extends WebCrawler> void startNonBlocking(Class<T> crawlerClass, int numberOfCrawlers) {
        // Ids start at 1, matching the thread names.
        for (int i = 1; i <= numberOfCrawlers; i++) {
            T crawler;
            try {
                crawler = crawlerClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // Threads started earlier in this loop keep running when a later crawler cannot be
                // built.
                throw new IllegalArgumentException("Cannot create crawler " + crawlerClass.getName(), e);
            }
            // init runs before start, so the new thread sees myId and myController already set.
            crawler.init(i, this);
            Thread thread = new Thread(crawler, "Crawler " + i);
            thread.start();
            threads.add(thread);
            logger.info("Crawler {} started.", i);
        }
    }

    /**
     * Wakes the crawler threads waiting for URLs, waits until each has finished its current page,
     * then closes the fetcher. URLs a thread had taken but not processed stay in the in-process
     * set until WebURLGarbageCollector schedules them again.
     */
    public void shutdown() {
        // Comes first because the crawler loops end once the frontier is finished; with
        // shutdownOnEmptyQueue false, joining without it would not return.
        frontier.finish();
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The flag is restored and the remaining threads are not joined; the fetcher is
                // still shut down.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // After the joins no crawler is still fetching, unless an interrupt cut the join loop
        // short.
        pageFetcher.shutDown();
    }
}
