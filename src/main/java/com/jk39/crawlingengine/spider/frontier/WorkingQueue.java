/*
 * Keeps pending URLs in a cache sorted set, each scored by a value packed from its priority, depth
 * and doc id, and serves them lowest score first. get pulls a batch through a server-side script,
 * and remove is a no-op that returns false.
 */
package com.jk39.crawlingengine.spider.frontier;

import com.jk39.crawlingengine.spider.url.WebURL;
import com.jk39.crawlingengine.spider.util.Util;
import com.galroren.cache.CacheClient;
import com.galroren.protobuf.InvalidProtocolBufferException;
import com.galroren.serialization.protobuf.ProtoEntity;

import java.util.ArrayList;
import java.util.List;

public class WorkingQueue extends FrontierCacheBase {

    private static final String PENDING_URLS_KEY_FMT = "ce_crawler4j_%s_pendingurls";

    public WorkingQueue(String cacheKey) {
        super(null, cacheKey);
    }

    public WorkingQueue(CacheClient cacheClient, String cacheKey) {
        super(cacheClient, cacheKey);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<WebURL> get(int max)
            throws InvalidProtocolBufferException, InstantiationException, IllegalAccessException {
        List<WebURL> results = new ArrayList<>(max);

        String key = String.format(PENDING_URLS_KEY_FMT, cacheKey);
        // Reading ranks 0..max-1 and deleting the same ranks in one script keeps the batch from
        // reaching another caller between the two steps; with max 50 the index sent is "49",
        // covering 50 entries.
        String script =
                "local result = redis.call('ZRANGE', KEYS[1], 0, ARGV[1]);" +
                        "redis.call('ZREMRANGEBYRANK', KEYS[1], 0, ARGV[1]);" +
                        "return result;";

        List<byte[]> keys = new ArrayList<>();
        keys.add(key.getBytes());
        List<byte[]> args = new ArrayList<>();
        byte[] index = String.valueOf(max - 1).getBytes();
        args.add(index);

        List<byte[]> value = (List<byte[]>) cacheClient.eval(key.getBytes(), script.getBytes(), keys, args);

        // A missing or empty reply gives an empty list; each entry is parsed back from the bytes
        // written by put.
        if (value != null && value.size() > 0) {
            for (byte[] v : value) {
                WebURL url = new WebURL();
                ProtoEntity.parseFrom(url, v);
                results.add(url);
            }

            return results;
        }
        return results;
    }

    private static int getOrderKey(WebURL url) {
        // Byte 0 holds the priority, byte 1 the depth capped at 127 (depth 200 is stored as 127),
        // and bytes 2 onward the doc id; the score is what Util.byteArray2Int reads from this
        // array.
        byte[] keyData = new byte[6];
        keyData[0] = url.getPriority();

        keyData[1] = (url.getDepth() > Byte.MAX_VALUE) ? Byte.MAX_VALUE : (byte) url.getDepth();
        Util.putIntInByteArray(url.getDocId(), keyData, 2);

        return Util.byteArray2Int(keyData);
    }

    @Override
    public void put(WebURL url) {

        String key = String.format(PENDING_URLS_KEY_FMT, cacheKey);
        // The member is the full serialized URL, so putting identical bytes again updates its
        // score instead of adding a second entry.
        cacheClient.zadd(key.getBytes(), WorkingQueue.getOrderKey(url), url.toByteArray());
    }

    @Override
    public boolean remove(WebURL webUrl) {
        return false;
    }

    @Override
    public long getLength() {
        String key = String.format(PENDING_URLS_KEY_FMT, cacheKey);
        // getOrderKey yields an int, so the full int range counts every member.
        return cacheClient.zcount(key.getBytes(), Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @Override
    public void close() {
        cacheClient.cleanup();
    }

}
