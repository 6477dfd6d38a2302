/*
 * Hands URLs to crawler threads through three cache-backed structures under one frontier key: a
 * WorkingQueue of pending URLs, an InProcessPagesCache of URLs handed out but not yet done, and a
 * processed-page counter. scheduleAll and schedule feed the queue up to the configured page limit.
 * getNextWebUrls moves URLs from the queue into the in-process cache and blocks while none are
 * pending. setProcessed bumps the counter and drops the URL from the in-process cache, and finish
 * releases every waiting caller.
 */
package com.jk39.crawlingengine.spider.frontier;

import com.jk39.crawlingengine.spider.Configurable;
import com.jk39.crawlingengine.spider.CrawlConfig;
import com.jk39.crawlingengine.spider.url.WebURL;
import com.galroren.cache.CacheClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Frontier extends Configurable {

    protected Logger logger = LoggerFactory.getLogger(Frontier.class);

    private static final String PROCESSED_PAGES_KEY_FMT = "ce_crawler4j_%s_processedpages";

    protected FrontierCacheBase workingQueue;

    protected FrontierCacheBase inProcessPages;

    protected CacheClient cacheClient;

    /**
     * Monitor used only to park idle getNextWebUrls callers; finish notifies it.
     */
    protected final Object waitingList = new Object();

    protected boolean isFinished = false;

    public Frontier(CacheClient client, CrawlConfig config) {
        super(config);
        this.cacheClient = client;
        this.workingQueue = new WorkingQueue(client, config.getFrontierKey());
        this.inProcessPages = new InProcessPagesCache(client, config.getFrontierKey());
    }

    public void scheduleAll(List<WebURL> webUrls) {
        int maxPagesToFetch = config.getMaxPagesToFetch();
        for (WebURL webUrl : webUrls) {
            // Here a limit of 0 or less means no limit; with a limit of 100 and 100 URLs pending,
            // this URL and the rest of the list are dropped without logging.
            if ((maxPagesToFetch > 0) && (workingQueue.getLength() >= maxPagesToFetch)) {
                break;
            }

            try {
                workingQueue.put(webUrl);
            } catch (Exception e) {
                logger.error("Error while putting the url in the working queue.", e);
            }
        }
    }

    public void schedule(WebURL url) {
        int maxPagesToFetch = config.getMaxPagesToFetch();
        try {
            // Here only a negative limit disables the check, so a limit of 0 queues nothing, and a
            // full queue skips the URL silently.
            if (maxPagesToFetch < 0 || (workingQueue.getLength() < maxPagesToFetch)) {
                workingQueue.put(url);
            }
        } catch (Exception e) {
            logger.error("Error while putting the url in the working queue.", e);
        }
    }

    public void getNextWebUrls(int max, List<WebURL> result) {
        while (true) {
            if (isFinished) {
                return;
            }

            try {
                List<WebURL> currResults = workingQueue.get(max);
                // Results are appended to the caller's list, and each URL is stamped in the
                // in-process cache so getInProcessPagesOvertime can return it if setProcessed
                // never comes.
                result.addAll(currResults);
                if (inProcessPages != null) {
                    for (WebURL currPage : currResults) {
                        inProcessPages.put(currPage);
                    }
                }
            } catch (Exception e) {
                logger.error("Error while getting next urls.", e);
            }

            // A caller passing a non-empty list returns after one pass even when nothing new was
            // taken.
            if (result.size() > 0) {
                return;
            }

            try {
                synchronized (waitingList) {
                    // schedule does not notify this monitor, so an idle caller sees new URLs only
                    // after this 10-second timeout or when finish wakes it.
                    waitingList.wait(10000);
                }
            } catch (InterruptedException ignored) {
                // Do nothing
            }
            if (isFinished) {
                return;
            }
        }
    }

    public void setProcessed(WebURL webUrl) {
        String key = String.format(PROCESSED_PAGES_KEY_FMT, config.getFrontierKey());
        cacheClient.incr(key.getBytes());

        if (inProcessPages != null) {
            // This can miss when getInProcessPagesOvertime already returned the URL, since that
            // call deletes what it returns.
            if (!inProcessPages.remove(webUrl)) {
                logger.warn("Could not remove: {} from list of processed pages.", webUrl.getUrl());
            }
        }
    }

    public List<WebURL> getInProcessPagesOvertime() throws Exception {
        // InProcessPagesCache ignores the limit and returns, then deletes, every entry older than
        // five minutes.
        return inProcessPages.get(Integer.MAX_VALUE);
    }

    public long getQueueLength() {
        return workingQueue.getLength();
    }

    public long getNumberOfAssignedPages() {
        // Counts every handed-out URL still in the in-process cache, overtime or not.
        return inProcessPages.getLength();
    }

    public long getNumberOfProcessedPages() {
        String key = String.format(PROCESSED_PAGES_KEY_FMT, config.getFrontierKey());
        byte[] value = cacheClient.get(key.getBytes());
        // Before the first setProcessed the counter is absent, which counts as 0.
        return value == null ? 0 : Integer.parseInt(new String(value));
    }

    public boolean isFinished() {
        return this.isFinished;
    }

    public void close() {
        workingQueue.close();
        // Both structures were built with the same cache client, so its cleanup runs twice.
        inProcessPages.close();
    }

    public void finish() {
        // The flag is set before notifying so that woken callers see it on their post-wait check
        // and return.
        isFinished = true;
        synchronized (waitingList) {
            waitingList.notifyAll();
        }
    }
}
