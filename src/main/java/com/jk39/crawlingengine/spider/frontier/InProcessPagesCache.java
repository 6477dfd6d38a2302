/*
 * Tracks handed-out URLs in one cache hash whose fields are serialized WebURL bytes and whose
 * values are the put time in milliseconds. Instead of listing everything, get returns and deletes
 * only entries older than five minutes, while remove deletes one entry when its URL is done.
 */
package com.jk39.crawlingengine.spider.frontier;

import com.jk39.crawlingengine.spider.url.WebURL;
import com.jk39.crawlingengine.spider.util.Util;
import com.galroren.cache.CacheClient;
import com.galroren.serialization.protobuf.ProtoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InProcessPagesCache extends FrontierCacheBase {

    private static final String INPROC_PAGES_KEY_FMT = "ce_crawler4j_%s_inprocess";

    public InProcessPagesCache(String cacheKey) {
        super(null, cacheKey);
    }

    public InProcessPagesCache(CacheClient cacheClient, String cacheKey) {
        super(cacheClient, cacheKey);
    }

    @Override
    public List<WebURL> get(int max) throws Exception {
        List<WebURL> result = new ArrayList<>();

        String key = String.format(INPROC_PAGES_KEY_FMT, cacheKey);
        Map<byte[], byte[]> value = cacheClient.hgetAll(key.getBytes());

        if (value != null) {
            for (byte[] k : value.keySet()) {
                // The limit max is ignored; the cut-off is 300,000 ms, so a URL put at t=1,000,000
                // is returned from t=1,300,001 on.
                if (System.currentTimeMillis() > Util.byteArray2Long(value.get(k))
                        + (1000 * 60 * 5)) {
                    WebURL webUrl = new WebURL();
                    ProtoEntity.parseFrom(webUrl, k);
                    result.add(webUrl);
                }
            }
        }

        // Deletion follows the scan, so returned URLs leave the hash and a later setProcessed for
        // them finds nothing to remove.
        for (WebURL url : result) {
            remove(url);
        }
        return result;
    }

    @Override
    public void put(WebURL webUrl) {
        String key = String.format(INPROC_PAGES_KEY_FMT, cacheKey);
        cacheClient.hset(key.getBytes(), webUrl.toByteArray(),
                Util.long2ByteArray(System.currentTimeMillis()));
    }

    @Override
    public boolean remove(WebURL webUrl) {
        String key = String.format(INPROC_PAGES_KEY_FMT, cacheKey);
        Long returnValue = cacheClient.hdel(key.getBytes(), webUrl.toByteArray());

        // Since the field is the whole serialized URL, a match needs toByteArray to give the same
        // bytes as at put; true only when exactly one field was deleted.
        if (returnValue == 1L) {
            return true;
        }
        return false;
    }

    @Override
    public long getLength() {
        String key = String.format(INPROC_PAGES_KEY_FMT, cacheKey);
        return cacheClient.hlen(key.getBytes());
    }

    @Override
    public void close() {
        cacheClient.cleanup();
    }

}
