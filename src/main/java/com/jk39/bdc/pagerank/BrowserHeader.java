/*
 * Builds a fixed set of default request headers that present an HTTP client as a desktop browser.
 */
package com.jk39.bdc.pagerank;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Request headers of a desktop browser, for HttpClientBuilder.setDefaultHeaders.
 */
public class BrowserHeader {

    /**
     * A fresh list on every call. Accept-Encoding is left to the client, which adds it and
     * decodes the answer itself.
     */
    public static List<Header> baiduHeader() {
        List<Header> headers = new ArrayList<>();
        headers.add(new BasicHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"));
        headers.add(new BasicHeader("Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8"));
        // Prefers Simplified Chinese, then other Chinese, then English, through the q weights.
        headers.add(new BasicHeader("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8"));
        // Asks the server to keep the connection open for reuse by later requests.
        headers.add(new BasicHeader("Connection", "keep-alive"));
        return headers;
    }
}
