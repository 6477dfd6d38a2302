/*
 * Crawls one search results page per queued keyword and stores the ranked results. crawl reads a
 * Keyword from the context's raw bytes and requests one page of up to 50 results, through the
 * proxy if one is given. It checks that the page echoes the same query, then walks result divs
 * numbered 1 to 50. Each recognised div becomes a RankDetailVO through DocumentParser, and the set
 * is written with HBaseDAO. When nothing succeeds and the keyword is not blank, the keyword is
 * pushed back on the plugin's queue until its retry count runs out. main only enqueues two sample
 * keywords for a manual test.
 */
package com.jk39.bdc.pagerank;

import com.jk39.bdc.db.HBaseDAO;
import com.jk39.bdc.db.PageRankVO;
import com.jk39.bdc.db.RankDetailVO;
import com.jk39.crawlingengine.booter.CrawlingException;
import com.jk39.crawlingengine.core.CrawlingContext;
import com.jk39.crawlingengine.core.HttpProxyCrawlingProviderBase;
import com.jk39.crawlingengine.core.HttpProxySetting;
import com.jk39.crawlingengine.resource.QueueHelper;
import com.galroren.queue.QueueClient;
import com.galroren.queue.QueueManager;
import com.galroren.serialization.protobuf.ProtoEntity;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class BaiduCrawler extends HttpProxyCrawlingProviderBase {
    /**
     * Only sets the descriptive fields inherited from HttpProxyCrawlingProviderBase; the crawl
     * itself holds no instance state.
     */
    public BaiduCrawler() {
        this.name = "baidu rank crawler";
        this.description = "using proxy to crawl baidu rank.";
        this.version = "20170308";
        this.isDispatched = true;
    }

    /**
     * Returns true whenever the request and parsing finish without an exception, even if nothing
     * was stored or the keyword was requeued. Returns false only when an exception is caught, and
     * on that path the keyword is not requeued.
     */
    @Override
    public boolean crawl(CrawlingContext ctx, HttpProxySetting proxy)
            throws CrawlingException {

        Keyword keyword = new Keyword();
        CloseableHttpResponse response = null;
        CloseableHttpClient httpclient = null;
        // Becomes true only when a result was parsed or an empty-result block was seen; it decides
        // both the write to storage and the requeue below.
        boolean succuss = false;

        try {
            // Fills keyword in place from the protobuf bytes, including its serialised retry
            // count; a parse failure jumps to the catch and returns false.
            ProtoEntity.parseFrom(keyword, ctx.getRawData());

            // pn and rn request one page of 50 results, which matches the 1..50 loop below. ts
            // carries System.nanoTime, so the query string varies between calls.
            URI uri =
                    new URIBuilder()
                            .setScheme("http")
                            .setHost("www.baidu.com")
                            .setPath("/s")
                            .setParameter("wd", keyword.getKeyword())
                            .setParameter("pn", String.valueOf(1))
                            .setParameter("rn", String.valueOf(50))
                            .setParameter("ie", "utf-8")
                            .setParameter("tn", "baidu")
                            .setParameter("ts", String.valueOf(System.nanoTime())).build();

            // Left null when no proxy is given; RequestConfig treats a null proxy as a direct
            // connection.
            HttpHost httpHost = null;

            if (proxy != null) {
                httpHost = new HttpHost(proxy.getIp(), proxy.getPort());
            }

            HttpGet request = new HttpGet(uri);

            // All three timeouts are 5000 ms, so a stalled proxy fails within seconds through the
            // catch. Cookies are ignored, so no session state is kept between requests.
            RequestConfig defaultRequestConfig =
                    RequestConfig.custom()
                            .setProxy(httpHost)
                            .setSocketTimeout(5000)
                            .setConnectTimeout(5000)
                            .setConnectionRequestTimeout(5000)
                            .setCookieSpec(CookieSpecs.IGNORE_COOKIES)
                            .build();

            request.setConfig(defaultRequestConfig);
            // A new client is built for each call with the headers from BrowserHeader.baiduHeader,
            // and finally closes it.
            httpclient =
                    HttpClients.custom().setDefaultHeaders(BrowserHeader.baiduHeader())
                            .build();
            response = httpclient.execute(request);

            HttpEntity entity = response.getEntity();
            // A non-200 status or a missing body skips all parsing. succuss stays false, so the
            // keyword is requeued below.
            if (response.getStatusLine().getStatusCode() != 200
                    || (entity == null)) {
            } else {


                String html = EntityUtils.toString(entity);

                // A page that contains this redirect block is only logged; parsing still goes on
                // below and decides success on its own.
                if (StringUtils.indexOf(html,"<noscript><meta http-equiv=\"refresh\" content=\"0;url=http://www.baidu.com/\"></noscript>") > -1) {
                    logger.info(new StringBuilder("error html").append(html).toString());
                }

                Document doc = Jsoup.parse(html);

                if (doc == null) {
                    logger.info(new StringBuilder("jsoup parse html is null : ").append(keyword.getKeyword()).toString());
                } else {
                    // The page echoes its query in the kw input. A non-empty value that differs
                    // from the keyword (after Util.ToDBC, trim, ignoring case) is treated as
                    // another query's page: nothing is stored and the keyword is requeued. A page
                    // without the head block (a block page) has no results and is requeued too.
                    Element head = doc.getElementById("head");
                    String searchTitle = head == null ? null : head.select("input[id=kw]").val();

                    if (StringUtils.isNotEmpty(searchTitle) && !StringUtils.equalsIgnoreCase(Util.ToDBC(keyword.getKeyword().trim()).trim(), searchTitle.trim())){
                        logger.info(new StringBuilder("searchTitle notequals  : ").append(keyword.getKeyword()).toString());

                    } else {
                        // Gathers the rank details for this keyword id, keyed by result position.
                        PageRankVO rankVO = new PageRankVO();
                        rankVO.setKeywordId(keyword.getKeywordId());

                        Element content = doc.getElementById("content_left");
                        Elements contentNone = doc.select("div.content_none");

                        if (content != null) {
                            // Result divs carry their rank as id 1 to 50. Missing ids are skipped,
                            // so a gap in the numbering leaves no entry at that rank.
                            for (int j = 1; j <= 50; j++) {
                                Elements divs = content.select(new StringBuilder("div[id=").append(j).append("]").toString());
                                if (divs == null || divs.size() == 0) {
                                    continue;
                                }

                                Element div = divs.first();
                                String css = div.className();
                                css = StringUtils.trim(css);

                                // Class names are compared after trim and ignoring case. A
                                // numbered div with any other class list is skipped and adds no
                                // entry at its rank.
                                if (StringUtils.equalsIgnoreCase(css, "result-op c-container")
                                        || StringUtils.equalsIgnoreCase(css,
                                        "result-op c-container xpath-log")
                                        || StringUtils.equalsIgnoreCase(css,
                                        "result c-container")
                                        || StringUtils.equalsIgnoreCase(css,
                                        "result c-container ")) {
                                    RankDetailVO vo =
                                            DocumentParser.getBaiduRankDetailVO(div);

                                    // One stored result is enough to mark the keyword done for
                                    // this crawl.
                                    rankVO.setRankDetail(j, vo.toBytes());
                                    succuss = true;
                                } else {
                                    // other div element
                                }
                            }
                        } else {

                            // With no content_left, a content_none block counts as success, so an
                            // empty result set is taken as done (nothing is written) rather than
                            // retried.
                            succuss = !contentNone.isEmpty();

                            logger.info(new StringBuilder("content_left parse html is null : ").append(keyword.getKeyword()).toString());
                        }

                        // Runs both for pages with results and for empty-result pages; in the
                        // second case rankVO holds only the keyword id.
                        if (succuss) {
                            HBaseDAO.INSTANCE().logRankSingle(HBaseDAO.TBN_BAIDU, rankVO);
                        }
                    }
                }
            }

            if (response != null)
                response.close();

            // The && order means the retry count is only decreased for a failed, non-blank
            // keyword. decreaseRetryCount returns the value before decrementing. With the default
            // of 5, the keyword is pushed when the count reads 5, 4, 3, 2 and 1. Each pushed copy
            // carries the lowered count, and it is dropped when the count reads 0, so there are at
            // most five requeues after the first try.
            if (!succuss
                    && !StringUtils.isBlank(keyword.getKeyword())
                    && keyword.decreaseRetryCount() > 0)
                QueueHelper.pushEntity(this.queueName, keyword);

            return true;
        } catch (Exception e) {
            // Any failure, including timeouts and parse errors, is logged with its full stack
            // trace here.
            logger.error(ExceptionUtils.getStackTrace(e));
            return false;
        } finally {
            // The response and the client are closed on every path, so no connection stays open.
            HttpClientUtils.closeQuietly(response);
            HttpClientUtils.closeQuietly(httpclient);
        }
    }

    /**
     * Reuses one Keyword and serialises it after each pair of sets, so each enqueued entry holds
     * its own id and keyword with the default retry count.
     */
    public static void main(String[] args) throws Exception {
        QueueClient client = QueueManager.getClient("queue-server-01:6379|queue-server-02:6379", "test");

        Keyword key = new Keyword();

        key.setKeywordId("1");
        key.setKeyword("感冒了怎么办");

        client.enqueue("queue_bdc_baidu", key.toBytes());


        key.setKeywordId("2");
        key.setKeyword("为什么会感冒了");

        client.enqueue("queue_bdc_baidu", key.toBytes());

        System.out.println("ok");

    }
}
