/*
 * Declares the cache calls the rest of the program uses, most of them in both a String and a
 * byte[] overload that take the same arguments. Parameter and return types come from the Jedis
 * client: reads with scores return Jedis Tuple objects, and batches take a ShardedJedisPipeline.
 * Callers get an implementation from CacheManager.getClient. Per the interface's rule, nothing may
 * be called after cleanup().
 */
package com.galroren.cache;

import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.ShardedJedisPipeline;
import redis.clients.jedis.Tuple;

/**
 * Key-value cache over strings and raw bytes, with hashes, lists and sorted sets. A client owns
 * its connections until cleanup().
 */
public interface CacheClient {
	/**
	 * Closes the client's connections. The client cannot be used afterwards.
	 */
	void cleanup();

	void set(String key, String value);

	void set(byte[] key, byte[] value);

	String setex(byte[] key, int seconds, byte[] value);

	Long setnx(byte[] key, byte[] value);

	byte[] get(byte[] key);

	String get(String key);

	Long incr(String key);

	Long incr(byte[] key);

	Long decr(String key);

	void del(String... key);

	Long expire(String key, int ttl);

	Long lpush(String key, String value);

	List<String> lrange(String key, int start, int end);

	Boolean exists(String key);

	String hmset(String key, Map<String, String> hash);

	Map<String, String> hgetAll(String key);

	String hget(String key, String attr);

	Long hlen(byte[] key);

	Long llen(String key);

	Long lpush(byte[] key, byte[] value);

	Long rpush(byte[] key, byte[] value);

	Map<byte[], byte[]> hgetAll(byte[] key);

	String hmset(byte[] key, Map<byte[], byte[]> map);

	List<byte[]> sort(String key, String by);

	List<byte[]> lrange(byte[] key, int start, int end);

	/**
	 * hincrBy, hdel(String, String), setnx(String, String) and zrem return a primitive long, while
	 * the other counts return a boxed Long. By the language, these four can never hand back null.
	 */
	long hincrBy(String key, String field, long value);

	long hdel(String key, String field);

	long setnx(String key, String value);

	Long hset(byte[] key, byte[] field, byte[] value);

	Long hdel(byte[] key, byte[] field);

	void zadd(String key, double score, String member);

	void zadd(byte[] key, double score, byte[] member);

	Long hset(String key, String field, String value);

	byte[] hget(byte[] key, byte[] value);

	List<String> hmget(String key, String... fields);

	List<byte[]> hmget(byte[] key, byte[]... fields);

	Long zcard(String key);

	Long zcard(byte[] key);

	/**
	 * zrangeByScore and zcount take long score bounds, but zremrangeByScore takes double ones.
	 * Through this interface, fractional bounds can only be used to remove members, not to read or
	 * count them.
	 */
	Set<String> zrangeByScore(String key, long min, long max);

	Set<byte[]> zrangeByScore(byte[] key, long min, long max);

	Long zcount(String key, long min, long max);

	Long zcount(byte[] key, long min, long max);

	Set<String> zrange(String key, int start, int end);

	Set<byte[]> zrange(byte[] key, int start, int end);

	Set<Tuple> zrangeWithScores(String key, int start, int end);

	Set<Tuple> zrangeWithScores(byte[] key, int start, int end);

	long zrem(String key, String member);

	long zrem(byte[] key, byte[] member);

	Long zremrangeByScore(String key, double start, double end);

	Long zremrangeByScore(byte[] key, double start, double end);

	/**
	 * eval takes a separate key before the script. keys and args are lists of the same element
	 * type as key and script.
	 */
	Object eval(String key, String script, List<String> keys,
			List<String> args);

	Object eval(byte[] key, byte[] script, List<byte[]> keys,
			List<byte[]> args);

	List<Object> pipelined(ShardedJedisPipeline shardedJedisPipeline);
}
