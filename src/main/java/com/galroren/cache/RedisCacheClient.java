/*
 * Wraps a ShardedJedisPool built from a pipe-separated host:port list and exposes Redis string,
 * hash, list, sorted-set, script and pipeline commands through CacheClient. Each command method
 * borrows a ShardedJedis from the pool and runs one call, which picks a shard by hashing the key.
 * It then returns the connection to the pool. On any exception during the call, the connection
 * goes back as broken and the exception is swallowed, so the caller gets a default value instead
 * (null, -1 or false, depending on the method). The pool is the only shared state, and cleanup
 * destroys it, so cleanup belongs after the last command.
 */
package com.galroren.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.jedis.SortingParams;
import redis.clients.jedis.Tuple;
import redis.clients.util.Hashing;

public class RedisCacheClient implements CacheClient {

	/**
	 * Connect timeout in milliseconds, applied to every shard connection.
	 */
	private static final int DEFAULT_CO_TIMEOUT = 2000;

	/**
	 * Socket read timeout in milliseconds; a slower reply fails the call, which then returns its
	 * default value.
	 */
	private static final int DEFAULT_SO_TIMEOUT = 4000;
	/**
	 * Each pooled ShardedJedis holds one connection per shard, so with three shards this allows up
	 * to 60 x 3 open sockets.
	 */
	private static final int MAX_TOTAL = 60;
	private static final int MAX_IDLE = 8;
	/**
	 * Milliseconds a borrower waits when all MAX_TOTAL objects are out before getResource throws.
	 */
	private static final int MAX_WAIT = 100;

	private ShardedJedisPool pool;
	private String name;

	/**
	 * servers looks like "hostA:6379|hostB:6380", giving two shards in that order. Only the whole
	 * string is trimmed, so in " hostA:6379 | hostB:6380 " the port text "6379 " fails
	 * Integer.parseInt. An entry without a colon fails the [1] index. Both exceptions escape the
	 * constructor.
	 */
	public RedisCacheClient(String servers, String name) {
		// The pipe is escaped because split takes a regex, where a bare | would mean alternation.
		String ss[] = servers.trim().split("\\|");
		List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();

		for (String s : ss) {
			JedisShardInfo shard;

			// The host is the text before the first colon and the port the text after it. The
			// final argument gives every shard weight 1, so keys spread evenly by hash.
			shard = new JedisShardInfo(s.split(":")[0], Integer.parseInt(s
					.split(":")[1]), DEFAULT_CO_TIMEOUT, DEFAULT_SO_TIMEOUT, 1);
			shards.add(shard);
		}

		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setMaxTotal(MAX_TOTAL);
		config.setMaxIdle(MAX_IDLE);
		config.setMaxWaitMillis(MAX_WAIT);
		// The evictor runs every 10 seconds and tests idle connections, so sockets the server has
		// closed are dropped before they are borrowed.
		config.setTestWhileIdle(true);
		config.setTimeBetweenEvictionRunsMillis(1000 * 10);
		// Jedis names unnamed shards by their position, so changing the hash function, the server
		// list or its order maps existing keys to different shards.
		this.pool = new ShardedJedisPool(config, shards, Hashing.MURMUR_HASH);

		this.name = name;
	}

	@Override
	public void cleanup() {
		this.pool.destroy();

	}

	/**
	 * getResource sits outside the try, so a failed borrow (for example, no object free within
	 * MAX_WAIT) reaches the caller as an exception. Failures inside the try only mark the
	 * connection broken. Every method below follows this same pattern.
	 */
	@Override
	public void set(String key, String value) {
		ShardedJedis jedis = pool.getResource();
		try {
			jedis.set(key, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

	}

	@Override
	public void set(byte[] key, byte[] value) {
		ShardedJedis jedis = pool.getResource();
		try {
			jedis.set(key, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

	}

	/**
	 * Redis replies "OK" on success; null means the call failed.
	 */
	@Override
	public String setex(byte[] key, int seconds, byte[] value) {
		String res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.setex(key, seconds, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * 1 means the key was set, 0 that it already existed, and -1 that the call failed.
	 */
	@Override
	public Long setnx(byte[] key, byte[] value) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.setnx(key, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * A missing key and a failed call both give null, so callers cannot tell them apart.
	 */
	@Override
	public byte[] get(byte[] key) {
		byte[] res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.get(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public String get(String key) {
		String res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.get(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * A failure returns -1, which is indistinguishable from a counter whose real value is -1.
	 */
	@Override
	public Long incr(String key) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.incr(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public Long incr(byte[] key) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.incr(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * Unlike incr, a failure returns null, so callers that unbox the result must check for null
	 * first.
	 */
	@Override
	public Long decr(String key) {
		Long res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.decr(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * Each key is routed to its own shard and deleted with a separate DEL, costing one round trip
	 * per key. If one delete fails, earlier keys stay deleted and later ones are skipped. An empty
	 * argument list still borrows and returns a connection.
	 */
	@Override
	public void del(String... key) {
		ShardedJedis jedis = pool.getResource();
		try {
			for (int i = 0; i < key.length; i++) {
				Jedis j = jedis.getShard(key[i]);
				j.del(key[i]);
			}
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}
	}

	/**
	 * 1 means the timeout was set, 0 that the key does not exist, and -1 that the call failed.
	 */
	@Override
	public Long expire(String key, int ttl) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.expire(key, ttl);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public Long lpush(String key, String value) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.lpush(key, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * end is inclusive and negative indexes count from the tail, so (0, -1) returns the whole
	 * list. A missing key yields an empty list; a failure yields null.
	 */
	@Override
	public List<String> lrange(String key, int start, int end) {
		List<String> listString = null;
		ShardedJedis jedis = pool.getResource();
		try {
			listString = jedis.lrange(key, start, end);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return listString;
	}

	/**
	 * A failed call returns false, the same as an absent key.
	 */
	@Override
	public Boolean exists(String key) {
		Boolean res = false;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.exists(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * All fields land in one hash on the shard chosen by key.
	 */
	@Override
	public String hmset(String key, Map<String, String> hash) {
		String res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hmset(key, hash);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * A missing key gives an empty map, while a failure gives null.
	 */
	@Override
	public Map<String, String> hgetAll(String key) {
		Map<String, String> res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hgetAll(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}
		return res;
	}

	@Override
	public String hget(String key, String attr) {
		String res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hget(key, attr);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public Long hlen(byte[] key) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hlen(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * A missing key gives 0, and a failure gives -1.
	 */
	@Override
	public Long llen(String key) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.llen(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public Long lpush(byte[] key, byte[] value) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.lpush(key, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * The result is the list length after the push.
	 */
	@Override
	public Long rpush(byte[] key, byte[] value) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.rpush(key, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * byte[] keys compare by identity, so get() with a freshly built array finds nothing; iterate
	 * the entries instead.
	 */
	@Override
	public Map<byte[], byte[]> hgetAll(byte[] key) {
		Map<byte[], byte[]> res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hgetAll(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public String hmset(byte[] key, Map<byte[], byte[]> map) {
		String res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hmset(key, map);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * No ALPHA option is set, so Redis compares the weights as numbers; non-numeric weights make
	 * the call fail and return null.
	 */
	@Override
	public List<byte[]> sort(String key, String by) {
		List<byte[]> res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			// The key bytes come from the platform default charset. The BY pattern is resolved on
			// the shard that holds the key, so any keys it names must hash to that same shard to
			// be found.
			res = jedis.sort(key.getBytes(), new SortingParams().by(by));
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public List<byte[]> lrange(byte[] key, int start, int end) {
		List<byte[]> listString = null;
		ShardedJedis jedis = pool.getResource();
		try {
			listString = jedis.lrange(key, start, end);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return listString;
	}

	/**
	 * Returns the field's value after the increment, with a missing field starting at 0. For
	 * example, hincrBy(k, f, 5) on a new field gives 5.
	 */
	@Override
	public long hincrBy(String key, String field, long value) {
		long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hincrBy(key, field, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public long hdel(String key, String field) {
		long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hdel(key, field);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * Returns a primitive long, while the byte[] overload returns Long; both report -1 on failure.
	 */
	@Override
	public long setnx(String key, String value) {
		long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.setnx(key, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * 1 means a new field was created, 0 that an existing field was overwritten, and -1 that the
	 * call failed.
	 */
	@Override
	public Long hset(byte[] key, byte[] field, byte[] value) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hset(key, field, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public Long hdel(byte[] key, byte[] field) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hdel(key, field);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * Nothing is returned, so a failed add is silently lost.
	 */
	@Override
	public void zadd(String key, double score, String member) {
		ShardedJedis jedis = pool.getResource();
		try {
			jedis.zadd(key, score, member);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

	}

	@Override
	public void zadd(byte[] key, double score, byte[] member) {
		ShardedJedis jedis = pool.getResource();
		try {
			jedis.zadd(key, score, member);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}
	}

	@Override
	public Long hset(String key, String field, String value) {
		Long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hset(key, field, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * The second argument is used as the hash field name.
	 */
	@Override
	public byte[] hget(byte[] key, byte[] value) {
		byte[] res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hget(key, value);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * Replies follow the order of fields, with null for each absent field; the whole list is null
	 * on failure.
	 */
	@Override
	public List<String> hmget(String key, String... fields) {
		List<String> res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hmget(key, fields);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public List<byte[]> hmget(byte[] key, byte[]... fields) {
		List<byte[]> res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.hmget(key, fields);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * The count is held in a primitive and boxed on return, so this never returns null.
	 */
	@Override
	public Long zcard(String key) {
		long score = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			score = jedis.zcard(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return score;
	}

	@Override
	public Long zcard(byte[] key) {
		long score = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			score = jedis.zcard(key);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return score;
	}

	/**
	 * Both bounds are inclusive and widened to double. With min 10 and max 20, members scored
	 * exactly 10 or 20 are included.
	 */
	@Override
	public Set<String> zrangeByScore(String key, long min, long max) {
		Set<String> set = null;
		ShardedJedis jedis = pool.getResource();
		try {
			set = jedis.zrangeByScore(key, min, max);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return set;
	}

	@Override
	public Set<byte[]> zrangeByScore(byte[] key, long min, long max) {
		Set<byte[]> set = null;
		ShardedJedis jedis = pool.getResource();
		try {
			set = jedis.zrangeByScore(key, min, max);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return set;
	}

	/**
	 * Uses the same inclusive bounds as zrangeByScore; a missing key counts 0.
	 */
	@Override
	public Long zcount(String key, long min, long max) {
		long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.zcount(key, min, max);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public Long zcount(byte[] key, long min, long max) {
		long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.zcount(key, min, max);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * start and end are inclusive ranks in ascending score order; (0, -1) covers the whole set.
	 */
	@Override
	public Set<String> zrange(String key, int start, int end) {
		Set<String> set = null;
		ShardedJedis jedis = pool.getResource();
		try {
			set = jedis.zrange(key, start, end);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return set;
	}

	@Override
	public Set<byte[]> zrange(byte[] key, int start, int end) {
		Set<byte[]> set = null;
		ShardedJedis jedis = pool.getResource();
		try {
			set = jedis.zrange(key, start, end);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return set;
	}

	/**
	 * Each Tuple pairs a member with its score.
	 */
	@Override
	public Set<Tuple> zrangeWithScores(String key, int start, int end) {
		Set<Tuple> set = null;
		ShardedJedis jedis = pool.getResource();
		try {
			set = jedis.zrangeWithScores(key, start, end);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return set;
	}

	@Override
	public Set<Tuple> zrangeWithScores(byte[] key, int start, int end) {
		Set<Tuple> set = null;
		ShardedJedis jedis = pool.getResource();
		try {
			set = jedis.zrangeWithScores(key, start, end);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return set;
	}

	/**
	 * 1 means the member was removed, 0 that it was not present, and -1 that the call failed.
	 */
	@Override
	public long zrem(String key, String member) {
		long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.zrem(key, member);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public long zrem(byte[] key, byte[] member) {
		long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.zrem(key, member);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * The bounds are inclusive; the result is the number of members removed.
	 */
	@Override
	public Long zremrangeByScore(String key, double start, double end) {
		long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.zremrangeByScore(key, start, end);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	@Override
	public Long zremrangeByScore(byte[] key, double start, double end) {
		long res = -1L;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.zremrangeByScore(key, start, end);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * key is used only to choose the shard and is not passed to the script unless it also appears
	 * in keys. The script runs on that single node, so every key in keys must hash to the same
	 * shard to be visible.
	 */
	@Override
	public Object eval(String key, String script, List<String> keys,
			List<String> args) {
		Object res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			Jedis j = jedis.getShard(key);
			res = j.eval(script, keys, args);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * Shard selection hashes the byte form of key, so the rule from the String overload holds: all
	 * script keys must live on that shard.
	 */
	@Override
	public Object eval(byte[] key, byte[] script, List<byte[]> keys,
			List<byte[]> args) {
		Object res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			Jedis j = jedis.getShard(key);
			res = j.eval(script, keys, args);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}

		return res;
	}

	/**
	 * Runs the caller's pipeline against the borrowed connection and returns the replies it
	 * collects, or null if any step fails.
	 */
	@Override
	public List<Object> pipelined(ShardedJedisPipeline shardedJedisPipeline) {
		List<Object> res = null;
		ShardedJedis jedis = pool.getResource();
		try {
			res = jedis.pipelined(shardedJedisPipeline);
			pool.returnResource(jedis);
		} catch (Exception e) {
			pool.returnBrokenResource(jedis);
		}
		return res;
	}

}
