/*
 * Downloads pages through one pooled Apache HttpClient shared by all callers, and spaces the start
 * of every request across threads by the config's politeness delay. fetchPage first waits on the
 * shared lastFetchTime under a lock. It then builds a GET with fixed timeouts and the current user
 * agent and proxy, reads the body up to the size cap, and wraps the status, content type, charset
 * and bytes in a Page. Request failures are logged and become ContentFetchException, and oversize
 * bodies become PageBiggerThanMaxSizeException. shutDown must come last, since it closes the pool
 * the client uses.
 */
package com.jk39.crawlingengine.spider.fetcher;

import com.jk39.crawlingengine.spider.Configurable;
import com.jk39.crawlingengine.spider.CrawlConfig;
import com.jk39.crawlingengine.spider.Page;
import com.jk39.crawlingengine.spider.exceptions.ContentFetchException;
import com.jk39.crawlingengine.spider.exceptions.PageBiggerThanMaxSizeException;
import com.jk39.crawlingengine.spider.url.WebURL;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches pages over HTTP for all crawler threads of a controller. The user agent and proxy come
 * from the config's DynamicConfig on every request.
 */
public class PageFetcher extends Configurable {

    private static final Logger logger = LoggerFactory.getLogger(PageFetcher.class);

    /**
     * Milliseconds to connect, to wait between two packets, and to get a pooled connection.
     */
    private static final int TIMEOUT = 20000;

    /**
     * The total and per-route limits are equal, so a single host may take all 100 connections.
     */
    private static final int MAX_CONNECTIONS = 100;

    /**
     * 1048576 bytes, checked against the declared length before reading and against the actual
     * length after.
     */
    private static final int MAX_DOWNLOAD_SIZE = 1048576;

    private final PoolingHttpClientConnectionManager connectionManager;

    private final CloseableHttpClient httpClient;

    /**
     * Guards lastFetchTime. Because the sleep happens while holding it, the other threads queue
     * behind the waiting one.
     */
    private final Object mutex = new Object();

    private long lastFetchTime = 0;

    public PageFetcher(CrawlConfig config) {
        super(config);
        connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(MAX_CONNECTIONS);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS);
        httpClient = HttpClients.custom().setConnectionManager(connectionManager).build();
    }

    /**
     * Redirects are followed. The page is returned whatever its status code.
     *
     * @throws ContentFetchException if the URL is malformed or the request fails
     * @throws PageBiggerThanMaxSizeException if the body is larger than 1 MB
     */
    public Page fetchPage(WebURL webUrl) throws ContentFetchException, PageBiggerThanMaxSizeException {
        // Requests start at least politenessDelay apart, whichever thread sends them.
        synchronized (mutex) {
            // Example: last fetch at 1000 ms, delay 200 ms, now 1150 ms, so wait is 50 ms. If the
            // delay has already passed, the result is zero or negative and there is no sleep.
            long wait = lastFetchTime + config.getPolitenessDelay() - System.currentTimeMillis();
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. The fetch then goes ahead without the rest of
                    // the delay.
                    Thread.currentThread().interrupt();
                }
            }
            // Taken after the sleep, so the next request is spaced from when this one was let
            // through.
            lastFetchTime = System.currentTimeMillis();
        }

        try {
            // A malformed URL makes the HttpGet constructor throw IllegalArgumentException, which
            // the catch below turns into ContentFetchException.
            HttpGet get = new HttpGet(webUrl.getUrl());
            RequestConfig.Builder requestConfig = RequestConfig.custom().setConnectTimeout(TIMEOUT)
                    .setSocketTimeout(TIMEOUT).setConnectionRequestTimeout(TIMEOUT);
            // Read on every request, so a changed user agent or proxy applies from the next fetch
            // on.
            CrawlConfig.DynamicConfig dynamicConfig = config.getDynamicConfig();
            if (dynamicConfig != null) {
                String userAgent = dynamicConfig.getUserAgent();
                if (userAgent != null) {
                    get.setHeader(HttpHeaders.USER_AGENT, userAgent);
                }
                // Set even when the host is null, which leaves the request without a proxy.
                requestConfig.setProxy(dynamicConfig.getProxyHost());
            }
            get.setConfig(requestConfig.build());

            // Try-with-resources closes the response on every path, including the size exceptions,
            // so its connection goes back to the pool.
            try (CloseableHttpResponse response = httpClient.execute(get)) {
                HttpEntity entity = response.getEntity();
                String contentType = null;
                String charset = null;
                byte[] data = new byte[0];
                if (entity != null) {
                    // getContentLength is -1 when the length is unknown, so such bodies pass this
                    // check.
                    if (entity.getContentLength() > MAX_DOWNLOAD_SIZE) {
                        throw new PageBiggerThanMaxSizeException(entity.getContentLength());
                    }
                    // Lenient: an unknown charset is left out rather than failing the fetch.
                    ContentType type = ContentType.getLenient(entity);
                    if (type != null) {
                        contentType = type.getMimeType();
                        charset = type.getCharset() == null ? null : type.getCharset().name();
                    }
                    // The whole body is read into memory before the second size check can reject
                    // it.
                    data = EntityUtils.toByteArray(entity);
                    // A body of unknown length is only measured once read.
                    if (data.length > MAX_DOWNLOAD_SIZE) {
                        throw new PageBiggerThanMaxSizeException(data.length);
                    }
                }
                // Error statuses such as 404 still produce a Page. Callers must inspect the status
                // code.
                return new Page(webUrl, response.getStatusLine().getStatusCode(), contentType, charset, data);
            }
        } catch (IOException | IllegalArgumentException e) {
            logger.warn("Could not fetch {}: {}", webUrl.getUrl(), e.toString());
            // The cause is only logged, not attached to the exception.
            throw new ContentFetchException();
        }
    }

    /**
     * Closes the pooled connections; the fetcher cannot be used afterwards.
     */
    public void shutDown() {
        // Any fetch after this fails in execute and surfaces as ContentFetchException.
        connectionManager.shutdown();
    }
}
