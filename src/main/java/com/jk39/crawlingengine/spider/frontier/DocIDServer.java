/*
 * Keeps a URL-to-doc-id map in a cache hash, plus a counter key that hands out new ids. Both key
 * names embed the config's frontier key, so crawls with different frontier keys never share ids.
 * getNewDocId reuses an existing id or draws one from the counter and records it, while
 * addUrlAndDocId stores a caller-chosen id and raises the counter to it. Lookup failures are
 * logged and reported as -1 instead of thrown, except in addUrlAndDocId.
 */
package com.jk39.crawlingengine.spider.frontier;

import com.jk39.crawlingengine.spider.Configurable;
import com.jk39.crawlingengine.spider.CrawlConfig;
import com.jk39.crawlingengine.spider.util.Util;
import com.galroren.cache.CacheClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Assigns and looks up the doc ids of URLs, kept in the cache.
 */
public class DocIDServer extends Configurable {

    private Logger logger = LoggerFactory.getLogger(DocIDServer.class);

    private static final String DOCIDS_KEY_FMT = "ce_crawler4j_%s_docids";
    private static final String DOCIDS_COORDINATOR_KEY_FMT = "ce_crawler4j_%s_idgen";

    private CacheClient cacheClient;

    public DocIDServer(CrawlConfig config) {
        super(config);
        cacheClient = null;
    }

    public DocIDServer(CacheClient client, CrawlConfig config) {
        super(config);
        cacheClient = client;
    }

    /**
     * Returns the docid of an already seen Url.
     *
     * @return -1 if the Url is not already seen.
     */
    public int getDocId(String url) {
        byte[] result = null;

        try {
            String key = String.format(DOCIDS_KEY_FMT, config.getFrontierKey());
            result = cacheClient.hget(key.getBytes(), url.getBytes());
        } catch (Exception e) {
            logger.error("Exception thrown while getting DocId.", e);
            return -1;
        }

        // A missing field and an empty value both mean the URL has no id yet.
        if (result != null && result.length > 0) {
            return Util.byteArray2Int(result);
        } else {
            return -1;
        }
    }

    public int getNewDocId(String url) {

        try {
            int docId = getDocId(url);
            // Only positive ids count as assigned, so -1 from a failed or empty lookup falls
            // through to allocating a new id.
            if (docId > 0) return docId;

            String key = String.format(DOCIDS_COORDINATOR_KEY_FMT, config.getFrontierKey());
            // The value incr returns becomes the id; if incr yields 42, the URL is stored under 42
            // and 42 is returned.
            long value = cacheClient.incr(key.getBytes());
            int lastDocId = (int) value;

            key = String.format(DOCIDS_KEY_FMT, config.getFrontierKey());
            cacheClient.hset(key.getBytes(), url.getBytes(), Util.int2ByteArray(lastDocId));

            return lastDocId;
        } catch (Exception e) {
            logger.error("Exception thrown while getting new DocId.", e);
            return -1;
        }
    }

    /**
     * The id must be larger than the current counter, and the counter moves up to the id. A URL that
     * already holds the same id is accepted silently; a different existing id throws.
     */
    public void addUrlAndDocId(String url, int docId) throws Exception {

        String key = String.format(DOCIDS_COORDINATOR_KEY_FMT, config.getFrontierKey());
        byte[] value = cacheClient.get(key.getBytes());
        // The counter is read as decimal text, the same form this method writes back at its end.
        int lastDocId = Integer.parseInt(new String(value));

        // This check runs before the URL lookup, so re-adding a URL with its own id of 12 while
        // the counter is at 20 throws here.
        if (docId <= lastDocId) {
            throw new Exception("Requested doc id: " + docId + " is not larger than: " + lastDocId);
        }

        int prevDocId = getDocId(url);
        if (prevDocId > 0) {
            if (prevDocId == docId) {
                return;
            }
            throw new Exception("Doc id: " + prevDocId + " is already assigned to URL: " + url);
        }

        // The mapping is written before the counter; with the counter at 10 and docId 15, the URL
        // gets 15 and the counter becomes 15.
        key = String.format(DOCIDS_KEY_FMT, config.getFrontierKey());
        cacheClient.hset(key.getBytes(), url.getBytes(), Util.int2ByteArray(docId));
        key = String.format(DOCIDS_COORDINATOR_KEY_FMT, config.getFrontierKey());
        cacheClient.set(key.getBytes(), String.valueOf(docId).getBytes());
    }

    public boolean isSeenBefore(String url) {
        // Failed lookups also return -1, so an unreachable cache makes every URL look unseen.
        if (getDocId(url) != -1)
            return true;
        return false;
    }

    public final int getDocCount() {
        try {
            String key = String.format(DOCIDS_KEY_FMT, config.getFrontierKey());
            // Counts the URL fields in the id hash, not the counter value.
            long value = cacheClient.hlen(key.getBytes());
            return (int) value;
        } catch (Exception e) {
            logger.error("Exception thrown while getting Doc Count.", e);
            return -1;
        }
    }

    public void close() {
        try {
            // Cleanup errors are only logged, so close never throws.
            cacheClient.cleanup();
        } catch (Exception e) {
            logger.error("Exception thrown while closing DocIDServer.", e);
        }
    }
}
