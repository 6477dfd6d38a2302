/*
 * Common shape of the cache-backed URL collections used by Frontier: each holds a cache client and
 * a key that subclasses format into their own cache key names.
 */
package com.jk39.crawlingengine.spider.frontier;

import com.jk39.crawlingengine.spider.url.WebURL;
import com.galroren.cache.CacheClient;

import java.util.List;

public abstract class FrontierCacheBase {

    protected CacheClient cacheClient;

    protected String cacheKey;

    public FrontierCacheBase(CacheClient client, String cacheKey) {
        this.cacheKey = cacheKey;
        this.cacheClient = client;
    }

    public abstract List<WebURL> get(int max) throws Exception;

    public abstract void put(WebURL url);

    public abstract boolean remove(WebURL url);

    public abstract long getLength();

    public abstract void close();
}
