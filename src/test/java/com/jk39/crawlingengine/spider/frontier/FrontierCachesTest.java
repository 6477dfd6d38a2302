/*
 * Exercises the Redis-backed frontier parts one at a time: WorkingQueue ordering and
 * serialization, DocIDServer id assignment, and Frontier's processed-page counter. Each instance
 * uses a fresh frontier key. cleanUp deletes the five ce_crawler4j_<key>_<part> keys and releases
 * the client.
 */
package com.jk39.crawlingengine.spider.frontier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jk39.crawlingengine.spider.CrawlConfig;
import com.jk39.crawlingengine.spider.url.WebURL;
import com.galroren.cache.CacheClient;
import com.galroren.cache.RedisCacheClient;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class FrontierCachesTest {

    private final String key = "frontiertest" + System.nanoTime();

    private final CacheClient client = new RedisCacheClient("127.0.0.1:6379", "frontiertest");

    @After
    public void cleanUp() {
        for (String part : new String[] {"pendingurls", "inprocess", "docids", "idgen", "processedpages"}) {
            client.del("ce_crawler4j_" + key + "_" + part);
        }
        client.cleanup();
    }

    /**
     * The parent id is always docId - 1, and depth and priority are narrowed to short and byte.
     */
    private static WebURL webUrl(String path, int docId, int depth, int priority) {
        WebURL url = new WebURL();
        url.setUrl("http://h/" + path);
        url.setDocId(docId);
        url.setParentDocId(docId - 1);
        url.setDepth((short) depth);
        url.setPriority((byte) priority);
        return url;
    }

    /**
     * Priority outranks depth; the URLs come back with every field.
     */
    @Test
    public void workingQueueGivesLowestOrderKeyFirst() throws Exception {
        WorkingQueue queue = new WorkingQueue(client, key);
        WebURL late = webUrl("late", 1, 0, 1);
        WebURL deep = webUrl("deep", 2, 2, 0);
        WebURL shallow = webUrl("shallow", 3, 1, 0);
        // urgent is the deepest URL but has priority -1, so it comes first. Then shallow (priority
        // 0, depth 1), deep (0, 2) and late (1, 0) follow.
        WebURL urgent = webUrl("urgent", 4, 5, -1);
        for (WebURL url : Arrays.asList(late, deep, shallow, urgent)) {
            queue.put(url);
        }

        List<WebURL> expected = Arrays.asList(urgent, shallow, deep, late);
        List<WebURL> got = queue.get(10);
        assertEquals(expected, got);
        for (int i = 0; i < expected.size(); i++) {
            // Comparing serialized bytes checks that every field survived the round trip.
            assertArrayEquals(expected.get(i).toByteArray(), got.get(i).toByteArray());
        }
        assertEquals(5, got.get(0).getDepth());
        assertEquals(-1, got.get(0).getPriority());
        assertEquals(4, got.get(0).getDocId());
        // get removes the URLs it returns.
        assertEquals(0, queue.getLength());
    }

    @Test
    public void docIdServerKeepsIdsPerUrl() {
        CrawlConfig config = new CrawlConfig();
        config.setFrontierKey(key);
        DocIDServer ids = new DocIDServer(client, config);

        int a = ids.getNewDocId("http://h/a");
        assertTrue(a > 0);
        // Asking again for a known URL returns its existing id instead of a new one.
        assertEquals(a, ids.getNewDocId("http://h/a"));
        int b = ids.getNewDocId("http://h/b");
        assertTrue(b > 0);
        assertNotEquals(a, b);
        // An unknown URL gives -1 from getDocId.
        assertEquals(-1, ids.getDocId("http://h/unseen"));
    }

    @Test
    public void addUrlAndDocIdMovesTheCounter() throws Exception {
        CrawlConfig config = new CrawlConfig();
        config.setFrontierKey(key);
        DocIDServer ids = new DocIDServer(client, config);
        // A fresh key starts its counter at 1.
        assertEquals(1, ids.getNewDocId("http://h/t"));

        // Raises the counter to 3, so reusing 3 is refused and the next new id is 4.
        ids.addUrlAndDocId("http://h/u", 3);
        try {
            ids.addUrlAndDocId("http://h/v", 3);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().endsWith("not larger than: 3"));
        }
        assertEquals(4, ids.getNewDocId("http://h/w"));
    }

    @Test
    public void processedPagesCountFromZero() {
        CrawlConfig config = new CrawlConfig();
        config.setFrontierKey(key);
        Frontier frontier = new Frontier(client, config);
        // The processed count is 0 before anything is stored under the key.
        assertEquals(0, frontier.getNumberOfProcessedPages());
        frontier.setProcessed(webUrl("p", 1, 0, 0));
        assertEquals(1, frontier.getNumberOfProcessedPages());
    }
}
