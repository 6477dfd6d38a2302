/*
 * Bridges each crawler worker to the plugin that owns its controller. Crawler4jProviderBase
 * registers itself as the controller's custom data and starts workers of this class, and each
 * callback here looks that provider up and forwards to it. visit first adds to the per-deployment
 * page, link and text-size counters in EnginePerfmon.
 */
package com.jk39.crawlingengine.core.spider;

import com.jk39.crawlingengine.core.EnginePerfmon;
import com.jk39.crawlingengine.spider.Page;
import com.jk39.crawlingengine.spider.WebCrawler;
import com.jk39.crawlingengine.spider.parser.HtmlParseData;
import com.jk39.crawlingengine.spider.url.WebURL;

import java.io.UnsupportedEncodingException;
import java.util.Set;

/**
 * Crawler4j Adapter
 *
 */
public class Crawler4jAdapter extends WebCrawler {
    
    @Override
    public boolean shouldVisit(Page referringPage, WebURL url) {
        // The cast relies on initCrawler4jVars having set the controller's custom data to the
        // provider.
        Crawler4jProviderBase provider = (Crawler4jProviderBase)myController.getCustomData();
        return provider.shouldVisit(referringPage, url);
    }

    @Override
    public void visit(Page page) {
        Crawler4jProviderBase provider = (Crawler4jProviderBase)myController.getCustomData();
        provider.logger.info("Visited: {}", page.getWebURL().getUrl());
        EnginePerfmon.getCrawler4jPagesCounter(provider.getDeployName()).increase();
        // Every visited page adds one to the page counter, but only HTML parse results add to the
        // link and byte counters.
        if (page.getParseData() instanceof HtmlParseData) {
            HtmlParseData parseData = (HtmlParseData) page.getParseData();
            Set<WebURL> links = parseData.getOutgoingUrls();
            EnginePerfmon.getCrawler4jLinksCounter(provider.getDeployName()).increaseBy(links.size());
            try {
                // The size counted is the UTF-8 byte length of the extracted text, not the raw
                // response.
                EnginePerfmon.getCrawler4jSizeCounter(provider.getDeployName()).increaseBy(parseData.getText().getBytes("UTF-8").length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        provider.visit(page);
    }

}
