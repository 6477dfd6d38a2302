/*
 * Runs the cache client against a local Redis through CacheManager, once with two shard entries
 * and once with one. The tests cover strings, counters, byte keys, hashes, lists, sorted sets, Lua
 * eval, pipelining and sort. Every key shares a prefix, and the keys are deleted before and after
 * the class so a failed run leaves nothing behind. Each test has a timeout so that an unreachable
 * server fails instead of hanging.
 */
package com.galroren.cache;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.ShardedJedisPipeline;

public class CacheTest {

	/**
	 * Prefix keeping the test keys apart from other data in the same Redis.
	 */
	private static final String K = "t_fw_cache_";
	private static CacheClient c;

	@BeforeClass
	public static void setUp() {
		// Two shards on one server: keys still hash over two shard connections.
		c = CacheManager.getClient("127.0.0.1:6379|127.0.0.1:6379", "test");
		// Clears leftovers of an earlier aborted run before any test reads counters.
		tearDownKeys();
	}

	@AfterClass
	public static void tearDown() {
		tearDownKeys();
		c.cleanup();
	}

	private static void tearDownKeys() {
		c.del(K + "s", K + "n", K + "b", K + "h", K + "l", K + "z", K + "e");
	}

	@Test(timeout = 10000)
	public void stringsAndCounters() {
		c.set(K + "s", "v");
		assertEquals("v", c.get(K + "s"));
		// setnx returns 0 because the key already exists, and the value stays "v".
		assertEquals(0L, c.setnx(K + "s", "w"));
		// incr on an absent key starts from 0, giving 1.
		assertEquals(Long.valueOf(1), c.incr(K + "n"));
		assertEquals(Long.valueOf(0), c.decr(K + "n"));
		assertEquals("OK", c.setex((K + "b").getBytes(), 60, new byte[] { 1, 2 }));
		assertArrayEquals(new byte[] { 1, 2 }, c.get((K + "b").getBytes()));
		c.del(K + "s", K + "n");
		assertFalse(c.exists(K + "s") || c.exists(K + "n"));
		assertNull(c.get(K + "s"));
	}

	@Test(timeout = 10000)
	public void hashesListsAndSortedSets() {
		c.hset(K + "h", "f", "1");
		assertEquals(3L, c.hincrBy(K + "h", "f", 2));
		// A missing field yields null in its position of the list.
		assertEquals(Arrays.asList("3", null), c.hmget(K + "h", "f", "g"));
		assertEquals(1L, c.hdel(K + "h", "f"));
		c.lpush(K + "l", "a");
		c.rpush((K + "l").getBytes(), "b".getBytes());
		// "a" pushed on the left and then "b" on the right gives the order a, b. The string and
		// byte overloads reach the same key.
		assertEquals(Arrays.asList("a", "b"), c.lrange(K + "l", 0, -1));
		c.zadd(K + "z", 1, "x");
		c.zadd(K + "z", 5, "y");
		assertEquals(Collections.singleton("x"), c.zrangeByScore(K + "z", 0, 2));
		// Only "y" with score 5 lies in the range 4 to 6.
		assertEquals(Long.valueOf(1), c.zremrangeByScore(K + "z", 4, 6));
		assertEquals(Long.valueOf(1), c.zcard(K + "z"));
	}

	@Test(timeout = 10000)
	public void evalAndPipeline() {
		List<String> keys = Collections.singletonList(K + "e");
		// The key is given separately so the client can pick the shard that also holds KEYS[1].
		assertEquals(5L, c.eval(K + "e", "return redis.call('incrby', KEYS[1], ARGV[1])", keys,
				Collections.singletonList("5")));
		List<Object> replies = c.pipelined(new ShardedJedisPipeline() {
			@Override
			public void execute() {
				incr(K + "e");
				incr(K + "e");
			}
		});
		// eval left the counter at 5, so the two pipelined increments reply 6 and 7, in call
		// order.
		assertEquals(Arrays.<Object>asList(6L, 7L), replies);
	}

	@Test(timeout = 10000)
	public void sortOrdersByPatternKeys() {
		// One shard, so the weight keys sit beside the list.
		CacheClient one = CacheManager.getClient("127.0.0.1:6379", "test");
		String w = K + "w_";
		one.del(K + "sl", w + "a", w + "b", w + "c");
		for (String e : new String[] { "c", "b", "a" }) {
			one.lpush(K + "sl", e);
		}
		one.set(w + "a", "3");
		one.set(w + "b", "1");
		one.set(w + "c", "2");
		// Sorted by the weight keys w_a=3, w_b=1 and w_c=2, which gives b, c, a.
		List<byte[]> sorted = one.sort(K + "sl", w + "*");
		one.del(K + "sl", w + "a", w + "b", w + "c");
		one.cleanup();
		assertEquals("bca", new String(sorted.get(0)) + new String(sorted.get(1)) + new String(sorted.get(2)));
	}
}
