/*
 * Configures and owns one CrawlController per deployment, with its frontier kept in a cache
 * cluster under a configurable key. config reads the plugin settings and falls back to defaults
 * for missing or unparsable ones. It then builds the controller with this provider registered as
 * its custom data, and it has to run before start, which launches Crawler4jAdapter workers without
 * blocking. Subclasses choose the URLs to follow and handle fetched pages through shouldVisit and
 * visit, which the adapter calls on the worker threads.
 */
package com.jk39.crawlingengine.core.spider;

import com.jk39.crawlingengine.booter.Configuration;
import com.jk39.crawlingengine.booter.CrawlingException;
import com.jk39.crawlingengine.booter.CrawlingResultCode;
import com.jk39.crawlingengine.booter.ServiceVar;
import com.jk39.crawlingengine.core.HttpProxyCrawlingProviderBase;
import com.jk39.crawlingengine.core.HttpProxySetting;
import com.jk39.crawlingengine.core.PluginAbst;
import com.jk39.crawlingengine.core.UARandomUtil;
import com.jk39.crawlingengine.resource.QueueHelper;
import com.jk39.crawlingengine.spider.CrawlConfig;
import com.jk39.crawlingengine.spider.CrawlController;
import com.jk39.crawlingengine.spider.Page;
import com.jk39.crawlingengine.spider.fetcher.PageFetcher;
import com.jk39.crawlingengine.spider.robotstxt.RobotstxtConfig;
import com.jk39.crawlingengine.spider.robotstxt.RobotstxtServer;
import com.jk39.crawlingengine.spider.url.WebURL;
import com.galroren.cache.CacheClient;
import com.galroren.cache.CacheManager;
import com.galroren.utils.StringUtils;

import java.util.Properties;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Crawler4jProviderBase extends PluginAbst {
    
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    
    /**
     * A limit of -1 is passed unchanged to CrawlConfig for depth and page count when the setting
     * is absent or not an integer.
     */
    private static final int CRAWLER4J_INIT_THREADS_DEFUALT = 2;
    private static final int CRAWLER4J_NO_MAX_LIMIT = -1;
    /**
     * Special userAgent values, compared ignoring case, that make getUserAgent return a random
     * desktop or mobile agent instead of the literal string.
     */
    private static final String CRAWLER4J_USER_AGENT_RANDOM_PC = "RandomPC";
    private static final String CRAWLER4J_USER_AGENT_RANDOM_WAP = "RandomWAP";
    
    protected int initCrawlingThreads = CRAWLER4J_INIT_THREADS_DEFUALT;
    
    /**
     * Names the frontier in the cache, and an empty setting falls back to the deploy name;
     * WebURLGarbageCollector must list this same key to reclaim its stalled URLs.
     */
    protected String frontierKey = "";
    
    protected int maxDepthOfCrawling = CRAWLER4J_NO_MAX_LIMIT;
    protected int maxPagesToFetch = CRAWLER4J_NO_MAX_LIMIT;
    
    protected boolean useProxy;
    /**
     * When set, proxies come from the exclusive HTTP proxy queue, and this takes precedence over
     * the HTTPS choice.
     */
    protected boolean exclusiveProxy = false;
    protected String userAgent = CRAWLER4J_USER_AGENT_RANDOM_PC;
    protected boolean isHttps = false;
    
    protected String frontierCacheServers;
    
    protected CrawlController controller;
    
    public Crawler4jProviderBase() {
        this.name = "Crawler4j";
        this.description = "Crawler4j Adapter.";
        this.version = "20161127";
    }
    
    @Override
    public void config(Properties conf) throws CrawlingException {
        this.localConfig = conf;
        
        // If getInteger can't parse the setting, its NumberFormatException resets the thread count
        // to 2 rather than failing the plugin.
        try {
            this.initCrawlingThreads = Configuration.getInteger(Configuration.getPluginConf(deployName, "initCrawlingThreads"));
        } catch (NumberFormatException e) {
            this.initCrawlingThreads = CRAWLER4J_INIT_THREADS_DEFUALT;
        }
        this.frontierKey = Configuration.getPluginConf(deployName, "frontierKey");
        if (StringUtils.isEmpty(this.frontierKey)) {
            this.frontierKey = this.deployName;
        }
        try {
            this.maxDepthOfCrawling = Configuration.getInteger(Configuration.getPluginConf(deployName, "maxDepthOfCrawling"));
        } catch (NumberFormatException e) {
            this.maxDepthOfCrawling = CRAWLER4J_NO_MAX_LIMIT;
        }
        try {
            this.maxPagesToFetch = Configuration.getInteger(Configuration.getPluginConf(deployName, "maxPagesToFetch"));
        } catch (NumberFormatException e) {
            this.maxPagesToFetch = CRAWLER4J_NO_MAX_LIMIT;
        }
        try {
            this.useProxy = Boolean.parseBoolean(Configuration.getPluginConf(deployName, "useProxy"));
        } catch (Exception e) {

        }
        try {
            this.exclusiveProxy = Boolean.parseBoolean(Configuration.getPluginConf(deployName, "exclusiveProxy"));
        } catch (Exception e) {

        }
        String ua = Configuration.getPluginConf(deployName, "userAgent");
        if (StringUtils.isNotEmpty(ua)) {
            this.userAgent = ua;
        }
        // WebURLGarbageCollector reads the same cache host list, so both work on the same frontier
        // data.
        this.frontierCacheServers = Configuration.getCacheHostConf();
        
        initCrawler4jVars();
    }
    
    private void initCrawler4jVars() throws CrawlingException {
        CacheClient client = CacheManager.getClient(this.frontierCacheServers, ServiceVar.serviceName);
        
        CrawlConfig config = new CrawlConfig(new CrawlingEngineDynamicConfig());
        config.setFrontierKey(this.frontierKey);
        config.setMaxDepthOfCrawling(this.maxDepthOfCrawling);
        config.setMaxPagesToFetch(this.maxPagesToFetch);
        // The frontier is shared, so other jobs such as WebURLGarbageCollector can add to it after
        // the controller's queue has run empty.
        config.setShutdownOnEmptyQueue(false);
        config.setPolitenessDelay(100);
        /*
         * Instantiate the controller for this crawl.
         */
        PageFetcher pageFetcher = new PageFetcher(config);
        RobotstxtConfig robotstxtConfig = new RobotstxtConfig();
        RobotstxtServer robotstxtServer = new RobotstxtServer(robotstxtConfig, pageFetcher);
        
        try {
            this.controller = new CrawlController(config, client, pageFetcher, robotstxtServer);
            // This registration is what lets Crawler4jAdapter find this provider. If construction
            // throws, config fails with that error.
            this.controller.setCustomData(this);
        } catch (Exception e) {
            throw new CrawlingException(CrawlingResultCode.LOCAL_ERROR.intValue(), e.getMessage(), e);
        }
    }
    
    /**
     * Reads the enclosing provider's fields at each call rather than copying them, so later
     * changes to userAgent or the proxy flags show in its answers.
     */
    class CrawlingEngineDynamicConfig implements CrawlConfig.DynamicConfig {

        @Override
        public String getUserAgent() {
            if (userAgent.equalsIgnoreCase(CRAWLER4J_USER_AGENT_RANDOM_PC)) {
                return UARandomUtil.getPCUA();
            } else if (userAgent.equalsIgnoreCase(CRAWLER4J_USER_AGENT_RANDOM_WAP)) {
                return UARandomUtil.getWAPUA();
            } else {
                return userAgent;
            }
        }

        @Override
        public HttpHost getProxyHost() {
            // A null result from popAndPushEntity means no proxy for this call, the same as when
            // useProxy is off.
            HttpProxySetting setting = new HttpProxySetting();
            if (useProxy) {
                if (exclusiveProxy) {
                    setting = QueueHelper.popAndPushEntity(setting, HttpProxyCrawlingProviderBase.HTTP_PROXY_SETTING_QUEUE_EX_NAME);
                } else if (isHttps) {
                    setting = QueueHelper.popAndPushEntity(setting, HttpProxyCrawlingProviderBase.HTTPS_PROXY_SETTING_QUEUE_NAME);
                } else {
                    setting = QueueHelper.popAndPushEntity(setting, HttpProxyCrawlingProviderBase.HTTP_PROXY_SETTING_QUEUE_NAME);
                }
                if (setting != null) {
                    return new HttpHost(setting.getIp(), setting.getPort());
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        
    }
    
    /**
     * Launches initCrawlingThreads workers of Crawler4jAdapter and returns at once; config must
     * already have built the controller.
     */
    @Override
    public void start() throws CrawlingException {
        this.controller.startNonBlocking(Crawler4jAdapter.class, this.initCrawlingThreads);
    }
    
    @Override
    public void stop() throws CrawlingException {
        this.controller.shutdown();
    }
    
    /**
     * Called by Crawler4jAdapter on the worker threads to decide whether a discovered URL is
     * crawled, so several calls may run at once.
     */
    public abstract boolean shouldVisit(Page referringPage, WebURL url);

    /**
     * Receives each page after the adapter has counted it; like shouldVisit it runs on the worker
     * threads, so any shared state in a subclass needs its own guarding.
     */
    public abstract void visit(Page page);

}
