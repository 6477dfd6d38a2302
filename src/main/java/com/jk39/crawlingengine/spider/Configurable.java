/*
 * Hands subclasses a config field set once by the constructor.
 */
package com.jk39.crawlingengine.spider;

/**
 * Base for the crawl parts that read the crawl configuration.
 */
public abstract class Configurable {

    protected CrawlConfig config;

    protected Configurable(CrawlConfig config) {
        this.config = config;
    }
}
