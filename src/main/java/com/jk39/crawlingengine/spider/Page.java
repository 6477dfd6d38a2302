/*
 * Holds one HTTP response as fixed fields plus a single mutable slot for parse results, which
 * WebCrawler fills through Parser before calling visit.
 */
package com.jk39.crawlingengine.spider;

import com.jk39.crawlingengine.spider.parser.HtmlParseData;
import com.jk39.crawlingengine.spider.url.WebURL;

/**
 * A fetched page: filled by PageFetcher, then given its parse data by Parser.
 */
public class Page {

    private final WebURL webURL;

    private final int statusCode;

    /**
     * The MIME type of the response, such as "text/html"; null when the server sent none.
     */
    private final String contentType;

    /**
     * The charset named by the response header; null when it names none.
     */
    private final String contentCharset;

    private final byte[] contentData;

    /**
     * Null for a page that is not HTML.
     */
    private HtmlParseData parseData;

    /**
     * Keeps the arguments as given; contentData is not copied.
     */
    public Page(WebURL webURL, int statusCode, String contentType, String contentCharset, byte[] contentData) {
        this.webURL = webURL;
        this.statusCode = statusCode;
        this.contentType = contentType;
        this.contentCharset = contentCharset;
        this.contentData = contentData;
    }

    public WebURL getWebURL() {
        return webURL;
    }

    /**
     * WebCrawler skips any page whose status is not 200, redirects included, before parsing.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentCharset() {
        return contentCharset;
    }

    /**
     * The raw response body; empty when the response had none.
     */
    public byte[] getContentData() {
        // Returns the stored array itself, so a caller's changes are seen by every later reader.
        return contentData;
    }

    /**
     * WebCrawler schedules no links from a page whose parse data is null.
     */
    public HtmlParseData getParseData() {
        return parseData;
    }

    public void setParseData(HtmlParseData parseData) {
        this.parseData = parseData;
    }
}
