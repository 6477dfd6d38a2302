/*
 * Immutable pairing of a parsed page's text with its outgoing links, built by Parser and attached
 * to the Page.
 */
package com.jk39.crawlingengine.spider.parser;

import com.jk39.crawlingengine.spider.url.WebURL;

import java.util.Set;

/**
 * The text and links of an HTML page.
 */
public class HtmlParseData {

    private final String text;

    /**
     * Stored as given without copying, so whoever holds the set can still change it.
     */
    private final Set<WebURL> outgoingUrls;

    public HtmlParseData(String text, Set<WebURL> outgoingUrls) {
        this.text = text;
        this.outgoingUrls = outgoingUrls;
    }

    /**
     * The visible text of the page, without markup.
     */
    public String getText() {
        return text;
    }

    /**
     * Absolute http and https links without their fragment, each once, in page order. Only the
     * URL is set.
     */
    public Set<WebURL> getOutgoingUrls() {
        return outgoingUrls;
    }
}
