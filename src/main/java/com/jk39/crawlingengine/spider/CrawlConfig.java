/*
 * A mutable settings holder that CrawlController passes on to Frontier and DocIDServer; only
 * dynamicConfig is fixed at construction, every other setting has a default and a setter.
 */
package com.jk39.crawlingengine.spider;

import org.apache.http.HttpHost;

/**
 * Settings of one crawl. A negative maxDepthOfCrawling means no depth limit; for
 * maxPagesToFetch see Frontier.schedule and Frontier.scheduleAll.
 */
public class CrawlConfig {

    /**
     * Asked by the fetcher on every request, so each request may go out with another user agent
     * and proxy.
     */
    public interface DynamicConfig {

        /**
         * Null sends the HTTP client's default user agent.
         */
        String getUserAgent();

        /**
         * Null connects directly.
         */
        HttpHost getProxyHost();
    }

    /**
     * Null when built with the no-argument constructor.
     */
    private final DynamicConfig dynamicConfig;

    /**
     * Names the cache keys of the crawl; crawlers sharing a key share one frontier.
     */
    private String frontierKey;

    private int maxDepthOfCrawling = -1;

    private int maxPagesToFetch = -1;

    /**
     * When true, the crawler threads end once the shared queue and in-process set are both
     * empty; when false they keep waiting for URLs until CrawlController.shutdown.
     */
    private boolean shutdownOnEmptyQueue = true;

    /**
     * Milliseconds between the starts of two requests of one PageFetcher.
     */
    private int politenessDelay = 200;

    /**
     * Requests go out without a proxy and with the HTTP client's default user agent.
     */
    public CrawlConfig() {
        this(null);
    }

    public CrawlConfig(DynamicConfig dynamicConfig) {
        this.dynamicConfig = dynamicConfig;
    }

    public DynamicConfig getDynamicConfig() {
        return dynamicConfig;
    }

    public String getFrontierKey() {
        return frontierKey;
    }

    public void setFrontierKey(String frontierKey) {
        this.frontierKey = frontierKey;
    }

    public int getMaxDepthOfCrawling() {
        return maxDepthOfCrawling;
    }

    /**
     * Depth counts from 0 at a seed. With 2, links of seeds (depth 1) and their links (depth 2)
     * are scheduled, but links on depth-2 pages are not; 0 fetches seeds only.
     */
    public void setMaxDepthOfCrawling(int maxDepthOfCrawling) {
        this.maxDepthOfCrawling = maxDepthOfCrawling;
    }

    public int getMaxPagesToFetch() {
        return maxPagesToFetch;
    }

    public void setMaxPagesToFetch(int maxPagesToFetch) {
        this.maxPagesToFetch = maxPagesToFetch;
    }

    public boolean isShutdownOnEmptyQueue() {
        return shutdownOnEmptyQueue;
    }

    /**
     * Read by each crawler thread on every round of its loop.
     */
    public void setShutdownOnEmptyQueue(boolean shutdownOnEmptyQueue) {
        this.shutdownOnEmptyQueue = shutdownOnEmptyQueue;
    }

    public int getPolitenessDelay() {
        return politenessDelay;
    }

    /**
     * No range check; at the default 200 one fetcher starts at most five requests a second.
     */
    public void setPolitenessDelay(int politenessDelay) {
        this.politenessDelay = politenessDelay;
    }
}
