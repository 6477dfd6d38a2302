/*
 * Each crawler repeatedly takes up to 50 URLs from the shared frontier and, for each, checks
 * robots.txt, fetches, parses, calls visit and schedules new links, then marks the URL processed.
 * Subclasses choose only which links to follow and what to do with a page. The frontier and doc-id
 * server are used by every crawler thread at once, while the parser belongs to this instance.
 */
package com.jk39.crawlingengine.spider;

import com.jk39.crawlingengine.spider.exceptions.ContentFetchException;
import com.jk39.crawlingengine.spider.exceptions.PageBiggerThanMaxSizeException;
import com.jk39.crawlingengine.spider.exceptions.ParseException;
import com.jk39.crawlingengine.spider.parser.Parser;
import com.jk39.crawlingengine.spider.url.WebURL;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One crawler thread. Subclasses need a public no-argument constructor; CrawlController creates
 * them.
 */
public abstract class WebCrawler implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(WebCrawler.class);

    /**
     * URLs taken from the frontier at once.
     */
    private static final int BATCH_SIZE = 50;

    /**
     * With shutdownOnEmptyQueue, the frontier must still be empty after this many milliseconds
     * for the crawl to end, so a URL just taken by another thread is not mistaken for none.
     */
    private static final int EMPTY_RECHECK_DELAY = 1000;

    /**
     * 1-based id from CrawlController, used in log messages.
     */
    private int myId;

    protected CrawlController myController;

    private final Parser parser = new Parser();

    void init(int id, CrawlController controller) {
        this.myId = id;
        this.myController = controller;
    }

    /**
     * Whether url, a link of referringPage not seen before, should be crawled. url has its depth
     * set; its priority may be set here.
     */
    public abstract boolean shouldVisit(Page referringPage, WebURL url);

    /**
     * Called for each fetched page with status 200, before its links are scheduled.
     */
    public abstract void visit(Page page);

    @Override
    public void run() {
        // Any thread, or CrawlController.shutdown, can finish the frontier; every crawler sees it
        // here at its next round.
        while (!myController.frontier.isFinished()) {
            try {
                // Example: when another thread has just taken the last URL, the queue length is 0
                // but one page is assigned, so this is not yet empty.
                if (myController.config.isShutdownOnEmptyQueue() && isFrontierEmpty()) {
                    Thread.sleep(EMPTY_RECHECK_DELAY);
                    if (isFrontierEmpty()) {
                        // The first thread to see the frontier empty twice finishes it, which
                        // stops the other crawlers too.
                        myController.frontier.finish();
                        break;
                    }
                }
                List<WebURL> assigned = new ArrayList<>(BATCH_SIZE);
                myController.frontier.getNextWebUrls(BATCH_SIZE, assigned);
                for (WebURL webUrl : assigned) {
                    // After shutdown the rest of the batch stays in the in-process set.
                    if (myController.frontier.isFinished()) {
                        break;
                    }
                    processPage(webUrl);
                    // Reached even when processPage failed, since it catches its own errors, so a
                    // failing URL is not retried.
                    myController.frontier.setProcessed(webUrl);
                }
            } catch (InterruptedException e) {
                // An interrupt during the recheck sleep ends only this crawler; the frontier is
                // left unfinished.
                break;
            } catch (RuntimeException e) {
                // A cache failure; the thread goes on with the next batch.
                logger.error("Crawler " + myId + " failed on the frontier.", e);
            }
        }
        logger.info("Crawler {} stopped.", myId);
    }

    private boolean isFrontierEmpty() {
        return myController.frontier.getQueueLength() == 0
                && myController.frontier.getNumberOfAssignedPages() == 0;
    }

    /**
     * Every failure is logged and ends here, so the URL is still marked processed.
     */
    private void processPage(WebURL webUrl) {
        try {
            // Checked before fetching, so a disallowed URL costs no request.
            if (!myController.robotstxtServer.allows(webUrl)) {
                logger.debug("Disallowed by robots.txt: {}", webUrl.getUrl());
                return;
            }
            Page page = myController.pageFetcher.fetchPage(webUrl);
            if (page.getStatusCode() != HttpStatus.SC_OK) {
                logger.info("Skipped {}: status {}", webUrl.getUrl(), page.getStatusCode());
                return;
            }
            // Parsing precedes visit, so visit can read the parse data.
            parser.parse(page);
            visit(page);
            scheduleOutgoingUrls(page);
        } catch (ContentFetchException | PageBiggerThanMaxSizeException | ParseException e) {
            logger.info("Skipped {}: {}", webUrl.getUrl(), e.getClass().getSimpleName());
        } catch (RuntimeException e) {
            logger.error("Error while processing " + webUrl.getUrl(), e);
        }
    }

    /**
     * Schedules the links not seen before that lie within maxDepthOfCrawling and that
     * shouldVisit accepts, each under a new doc id.
     */
    private void scheduleOutgoingUrls(Page page) {
        WebURL current = page.getWebURL();
        int maxDepth = myController.config.getMaxDepthOfCrawling();
        // Example, maxDepth 1: a depth-0 page schedules depth-1 links, a depth-1 page none.
        if (page.getParseData() == null || (maxDepth >= 0 && current.getDepth() >= maxDepth)) {
            return;
        }
        List<WebURL> toSchedule = new ArrayList<>();
        for (WebURL webUrl : page.getParseData().getOutgoingUrls()) {
            // Also skips a link repeated on the same page, since its first occurrence already got
            // a doc id.
            if (myController.docIdServer.isSeenBefore(webUrl.getUrl())) {
                continue;
            }
            // Set before shouldVisit so the subclass can read parent and depth.
            webUrl.setParentDocId(current.getDocId());
            webUrl.setDepth((short) (current.getDepth() + 1));
            if (!shouldVisit(page, webUrl)) {
                continue;
            }
            // Ids are given only after shouldVisit accepts, so a rejected link may still be
            // offered again from another page.
            int docId = myController.docIdServer.getNewDocId(webUrl.getUrl());
            if (docId < 0) {
                continue;
            }
            webUrl.setDocId(docId);
            toSchedule.add(webUrl);
        }
        // A URL dropped here by maxPagesToFetch keeps its doc id, so it is not scheduled later.
        myController.frontier.scheduleAll(toSchedule);
    }
}
