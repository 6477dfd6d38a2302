/*
 * Periodically puts crawl URLs that have sat in process too long back into their frontiers'
 * schedules. config reads the cache hosts and the frontier keys to watch. Each runJob opens one
 * cache client, builds a Frontier per key, takes its overtime in-process URLs and schedules them
 * all again, and cleans the client up even on failure.
 */
package com.jk39.crawlingengine.core.spider;

import com.jk39.crawlingengine.booter.Configuration;
import com.jk39.crawlingengine.booter.CrawlingException;
import com.jk39.crawlingengine.booter.CrawlingResultCode;
import com.jk39.crawlingengine.booter.ServiceVar;
import com.jk39.crawlingengine.core.ScheduleProviderBase;
import com.jk39.crawlingengine.spider.CrawlConfig;
import com.jk39.crawlingengine.spider.frontier.Frontier;
import com.jk39.crawlingengine.spider.url.WebURL;
import com.galroren.cache.CacheClient;
import com.galroren.cache.CacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** 
 * Scheduled job that reschedules overtime in-process Frontier WebURLs.
 *
 */
public class WebURLGarbageCollector extends ScheduleProviderBase {
    
    protected String frontierCacheServers;
    
    private List<String> watchList = null;
    
    public WebURLGarbageCollector() {
        this.name = "Frontier WebURL GC";
        this.description = "Collecte Frontier WebURLs.";
        this.version = "20161201";
    }
    
    @Override
    public void config(Properties conf) throws CrawlingException {
        super.config(conf);
        this.frontierCacheServers = Configuration.getCacheHostConf();
        this.watchList = new ArrayList<String>();
        // Keys must match the frontierKey values of the Crawler4jProviderBase deployments to be
        // covered; an empty array leaves runJob only opening and cleaning up the client.
        String frontierKeys = Configuration.getPluginConf(this.deployName, "frontierKeys");
        String[] frontierKeysArray = Configuration.getArrayOne(frontierKeys);
        for(int i = 0; i < frontierKeysArray.length; i++) {
            this.watchList.add(frontierKeysArray[i]);
        }
    }

    @Override
    public void runJob() throws CrawlingException {
        CacheClient client = CacheManager.getClient(this.frontierCacheServers, ServiceVar.serviceName);

        try {
            for (String key : this.watchList) {
                CrawlConfig config = new CrawlConfig();
                config.setFrontierKey(key);
                
                Frontier frontier = new Frontier(client, config);
                List<WebURL> webUrls = frontier.getInProcessPagesOvertime();
                frontier.scheduleAll(webUrls);
            }
        } catch (Exception e) {
            throw new CrawlingException(CrawlingResultCode.LOCAL_ERROR.intValue(), e.getMessage(), e);
        } finally {
            client.cleanup();
        }
    }

}
