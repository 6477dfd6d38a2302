/*
 * Drives BaiduCrawler through the crawling engine, using a local HTTP server on port 18080 as its
 * proxy and the Redis queues and HBase from the test config. A unique RUN prefix names this run's
 * queues and its row key, so runs never share state. The plugin helper gives the crawler a
 * deployment name, so setupPlugin reads that deployment's lines from the config. bdcEngine runs as
 * a started plugin fed from its queue, while bdcDirect is called through crawl and requeues to its
 * own queue. The tests cover stored ranks, a keyword with no match, a page for another query, a
 * page without the expected block, and main's enqueueing.
 */
package com.jk39.bdc.pagerank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jk39.bdc.db.HBaseDAO;
import com.jk39.bdc.db.PageRankVO;
import com.jk39.bdc.db.RankDetailVO;
import com.jk39.bdc.mapred.data.HBaseUtil;
import com.jk39.crawlingengine.booter.EngineTestConf;
import com.jk39.crawlingengine.core.CrawlingContext;
import com.jk39.crawlingengine.core.EngineBootstrap;
import com.jk39.crawlingengine.core.HttpProxySetting;
import com.jk39.crawlingengine.resource.QueueHelper;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Against the search-site stand-in (stubs/search_site.py) on 127.0.0.1:18080 and the local HBase.
 */
public class BaiduCrawlerTest {
    private static final HttpProxySetting STAND_IN = new HttpProxySetting().setIp("127.0.0.1").setPort(18080);
    /**
     * nanoTime gives each run its own queue names, proxy-area key and HBase row key.
     */
    private static final String RUN = "bdc" + System.nanoTime();

    @BeforeClass
    public static void load() throws Exception {
        // These lines follow the sample config: bdcEngine uses a proxy and three crawling threads,
        // and each deployment reads its own RUN-prefixed queue.
        EngineTestConf.load("ce.plugin.bdcEngine.queueName=" + RUN + "_engine\nce.plugin.bdcEngine.useProxy=true\n"
                + "ce.plugin.bdcEngine.initCrawlingThreads=3\nce.plugin.bdcDirect.queueName=" + RUN + "_direct\n");
    }

    private static BaiduCrawler plugin(String name) {
        BaiduCrawler p = new BaiduCrawler();
        p.setDeployName(name);
        EngineBootstrap.setupPlugin(p);
        return p;
    }

    @Test(timeout = 60000)
    public void storesRanksOfQueuedKeyword() throws Exception {
        // Deleting the row first makes the loop below wait for this run's write rather than find
        // an older one.
        HBaseUtil.getHTable(HBaseDAO.TBN_BAIDU).delete(new Delete(Bytes.toBytes(RUN)));
        // The task names an area, so its proxy comes from that area's pool: the stand-in.
        QueueHelper.pushEntity("ce_http_proxy_pool." + String.format("%X", new BigInteger(1, RUN.getBytes())) + ".", STAND_IN);
        Keyword k = new Keyword().setKeywordId(RUN).setKeyword("为什么会感冒了");
        k.setTargetArea(RUN);
        BaiduCrawler p = plugin("bdcEngine");
        p.start();
        QueueHelper.pushEntity(RUN + "_engine", k);
        PageRankVO vo;
        // Polls until rank 1 appears, which means the keyword was crawled and stored; the test
        // timeout bounds the wait.
        while ((vo = HBaseDAO.INSTANCE().queryRankInfo(HBaseDAO.TBN_BAIDU, RUN)).getRankDetail(1) == null) {
            Thread.sleep(100);
        }
        p.stop();
        List<String> ranks = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            RankDetailVO d = RankDetailVO.parseFromBytes(vo.getRankDetail(i));
            // Each rank is reduced to server, domain, url and the two flags written together, for
            // example "10" for aladdin set and baike clear.
            ranks.add(d.getServer() + " " + d.getDomain() + " " + d.getUrl() + " " + d.getAladdin() + d.getBaike());
        }
        assertEquals(Arrays.asList("www.site-c.example site-c.example http://www.site-c.example/ 10",
                "baike.baidu.com baidu.com https://baike.baidu.com/item/cold 01",
                "ask.site-b.example site-b.example http://ask.site-b.example/question/21698732.html 00"), ranks);
        // Only three results were stored, so rank 4 stays empty, and the engine's queue has been
        // drained.
        assertNull(vo.getRankDetail(4));
        assertEquals(0L, (long) QueueHelper.len(RUN + "_engine"));
    }

    @Test(timeout = 20000)
    public void keywordWithoutMatchIsDone() throws Exception {
        Keyword k = new Keyword().setKeywordId("2").setKeyword(RUN + " nothing");
        // On a page with no match, crawl returns true and requeues nothing.
        assertTrue(plugin("bdcDirect").crawl(new CrawlingContext().setRawData(k.toBytes()), STAND_IN));
        assertEquals(0L, (long) QueueHelper.len(RUN + "_direct"));
    }

    @Test(timeout = 20000)
    public void pageOfOtherQueryRequeuesWithOneRetryLess() throws Exception {
        // Compared in half-width form, while the page echoes the full-width query.
        Keyword k = new Keyword().setKeywordId("3").setKeyword("ＣＯＬＤ");
        assertTrue(plugin("bdcDirect").crawl(new CrawlingContext().setRawData(k.toBytes()), STAND_IN));
        // crawl still returns true for the other query's page, but pushes the keyword back with
        // its full-width text unchanged.
        Keyword back = QueueHelper.popEntity(new Keyword(), RUN + "_direct");
        assertEquals("ＣＯＬＤ", back.getKeyword());
        // The 4 checks the retry count the crawl left on the requeued copy, and the null pop that
        // follows shows it was pushed only once.
        assertEquals(4, (int) back.decreaseRetryCount());
        assertNull(QueueHelper.popEntity(new Keyword(), RUN + "_direct"));
    }

    @Test(timeout = 20000)
    public void blockPageRequeuesWithOneRetryLess() throws Exception {
        // A proxy that answers every request with a page lacking the head block.
        HttpServer block = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets 200 and this body whatever its target, since the crawler sends its
        // requests through this server.
        block.createContext("/", ex -> {
            byte[] body = "<html><body>blocked</body></html>".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        block.start();
        Keyword k = new Keyword().setKeywordId("4").setKeyword("cold");
        HttpProxySetting proxy = new HttpProxySetting().setIp("127.0.0.1").setPort(block.getAddress().getPort());
        try {
            assertTrue(plugin("bdcDirect").crawl(new CrawlingContext().setRawData(k.toBytes()), proxy));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges to finish.
            block.stop(0);
        }
        assertEquals(4, (int) QueueHelper.popEntity(new Keyword(), RUN + "_direct").decreaseRetryCount());
    }

    @Test(timeout = 20000)
    public void mainEnqueuesTwoKeywords() throws Exception {
        QueueHelper.clearQueue("queue_bdc_baidu");
        BaiduCrawler.main(new String[0]);
        // main pushes two keywords to queue_bdc_baidu, and the pops check both their texts and
        // their order.
        assertEquals("感冒了怎么办", QueueHelper.popEntity(new Keyword(), "queue_bdc_baidu").getKeyword());
        assertEquals("为什么会感冒了", QueueHelper.popEntity(new Keyword(), "queue_bdc_baidu").getKeyword());
    }
}
