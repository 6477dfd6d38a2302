/*
 * Implements QueueClient with each queue stored as a Redis list, spread over a pool of sharded
 * Redis connections. Each method borrows a ShardedJedis and runs one list command. It returns the
 * connection to the pool on success, or as broken on error. Single-name methods route by the queue
 * name's shard. X methods use the first name to pick the node and the second as the key on that
 * node. The enqueue methods rethrow errors, and the rest absorb them and return null, -1 or
 * nothing.
 */
package com.galroren.queue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.BinaryClient;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisShardInfo;
import redis.clients.jedis.ShardedJedis;
import redis.clients.jedis.ShardedJedisPipeline;
import redis.clients.jedis.ShardedJedisPool;
import redis.clients.util.Hashing;

public class RedisQueueClient implements QueueClient {

	private ShardedJedisPool jedisPool;

	private static final int DEFAULT_CO_TIMEOUT = 2000;
	private static final int DEFAULT_SO_TIMEOUT = 4000;

	/**
	 * The pool holds at most 150 connections and keeps 8 idle, and getResource waits up to 100 ms
	 * for a free one. getResource sits outside each try block, so its failure reaches the caller
	 * even in methods that otherwise return null.
	 */
	private static final int MAX_TOTAL = 150;
	private static final int MAX_IDLE = 8;
	private static final int MAX_WAIT = 100;

	public RedisQueueClient(String servers, String name) {
		// Servers are given as host:port entries joined by '|', for example "a:6379|b:6380". An
		// entry without a port fails with ArrayIndexOutOfBoundsException, and a non-numeric port
		// fails with NumberFormatException.
		String[] hosts = servers.trim().split("\\|");
		List<JedisShardInfo> shards = new ArrayList<JedisShardInfo>();
		for (String host : hosts) {
			String[] ss = host.split(":");
			// Uses connect and socket timeouts in milliseconds and a weight of 1, so every shard
			// gets an equal share of keys.
			JedisShardInfo shard = new JedisShardInfo(ss[0], Integer.parseInt(ss[1]), DEFAULT_CO_TIMEOUT,
					DEFAULT_SO_TIMEOUT, 1);
			shards.add(shard);
		}
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		config.setMaxTotal(MAX_TOTAL);
		config.setMaxIdle(MAX_IDLE);
		config.setMaxWaitMillis(MAX_WAIT);
		// Idle connections are validated on eviction runs, which happen every 10 seconds.
		config.setTestWhileIdle(true);
		config.setTimeBetweenEvictionRunsMillis(10000);
		// MurmurHash maps a key to the same shard only while the server list is unchanged. Adding
		// or reordering servers can move queues to other nodes.
		jedisPool = new ShardedJedisPool(config, shards, Hashing.MURMUR_HASH);
	}

	/**
	 * LPUSH adds at the head and the pops take from the tail, so order is FIFO. A Redis error
	 * discards the connection as broken and is rethrown, as in every enqueue method here.
	 */
	@Override
	public void enqueue(String name, final byte[] messageText) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			redis.lpush(name.getBytes(), messageText);
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			throw e;
		}
	}

	@Override
	public void enqueueBatch(String name, final List<byte[]> values) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			// Pipelining sends all the LPUSH commands without waiting for each reply. All of them
			// go to name's shard in list order, so the first value is dequeued first. An empty
			// list sends nothing.
			redis.pipelined(new ShardedJedisPipeline() {
				@Override
				public void execute() {
					for (byte[] value : values) {
						lpush(name.getBytes(), value);
					}
				}
			});
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			throw e;
		}
	}

	@Override
	public byte[] dequeueBlock(String name) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			byte[] arg = name.getBytes();
			Jedis j = redis.getShard(arg);
			// Blocks this connection for up to 1 second, which is below the 4000 ms socket
			// timeout. BRPOP replies [key, value], so index 1 holds the message, and it replies
			// null on timeout.
			List<byte[]> result = j.brpop(1, arg);
			jedisPool.returnResource(redis);
			if (result != null && result.size() > 1) {
				return result.get(1);
			} else {
				return null;
			}
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			// A Redis error returns null, which callers cannot tell apart from an empty queue.
			return null;
		}
	}

	@Override
	public byte[] dequeueNoBlock(String name) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			byte[] result = redis.rpop(name.getBytes());
			jedisPool.returnResource(redis);
			return result;
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			return null;
		}
	}
	@Override
	public Long queueLen(String name) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Long result = redis.llen(name);
			jedisPool.returnResource(redis);
			return result;
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			// Returning -1 distinguishes a failure from an empty queue, which gives 0.
			return -1l;
		}
	}

	@Override
	public byte[] readAndReturn(String name) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			// RPOPLPUSH from a list to itself moves the tail (oldest) message to the head and
			// returns it without removing anything. Repeated calls therefore rotate through the
			// queue, and an empty queue returns null.
			byte[] result = j.rpoplpush(name.getBytes(), name.getBytes());
			jedisPool.returnResource(redis);
			return result;
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			return null;
		}
	}

	@Override
	public void clearQueue(String name) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			redis.del(name.getBytes());
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
		}
	}
	
	@Override
	public void clearQueueX(String name, String namex) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			// X methods store namex on the node chosen by name, not where namex itself would hash.
			// Reaching that key later needs X methods with the same first name.
			Jedis j = redis.getShard(name);
			j.del(namex.getBytes());
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
		}
	}
	
	@Override
	public void expireQueue(String name, int expire) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			// expire is in seconds.
			redis.expire(name.getBytes(), expire);
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
		}
	}
	
	@Override
	public void expireQueueX(String name, String namex, int expire) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			j.expire(namex.getBytes(), expire);
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
		}
	}
	
	@Override
	public void persistQueueX(String name, String namex) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			// Removes an expiry previously set with expireQueueX.
			j.persist(namex.getBytes());
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
		}
	}

	@Override
	public void rename(String oldname, String name) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(oldname);
			// Redis RENAME works within one node, so the new key stays on oldname's node even if
			// name would hash elsewhere. An existing key called name is overwritten, and errors
			// such as a missing oldname are absorbed.
			j.rename(oldname, name);
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
		}
	}

	@Override
	public void renameX(String nameOfNodeX, String namex) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			// The node is chosen by the new name, so nameOfNodeX must already live on namex's node
			// for the rename to find it.
			Jedis j = redis.getShard(namex);
			j.rename(nameOfNodeX, namex);
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
		}
	}
	
	@Override
	public void enqueueX(String name, String namex, byte[] messageText) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			j.lpush(namex.getBytes(), messageText);
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			throw e;
		}
	}

	@Override
	public byte[] dequeueNoBlockX(String name, String namex) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			byte[] result = j.rpop(namex.getBytes());
			jedisPool.returnResource(redis);
			return result;
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			return null;
		}
	}
	
	@Override
	public byte[] queueHeadX(String name, String namex) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			// Index -1 is the tail, the oldest message and the next one RPOP would take. For
			// example, after enqueueX of a, b, c the list is [c, b, a], and this returns a without
			// removing it.
			List<byte[]> result = j.lrange(namex.getBytes(), -1, -1);
			jedisPool.returnResource(redis);
			if(result != null && result.size() > 0) {
				return result.get(0);
			}else {
				return null;
			}
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			return null;
		}
	}
	
	@Override
	public List<byte[]> queueAllX(String name, String namex) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			// The list comes back newest first, which is the reverse of dequeue order.
			List<byte[]> result = j.lrange(namex.getBytes(), 0, -1);
			jedisPool.returnResource(redis);
			return result;
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			return null;
		}
	}
	
	@Override
	public void queueTrimX(String name, String namex, long start, long stop) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			// Keeps only indexes start through stop inclusive, counted from the newest message at
			// 0. For example, start=0 and stop=9 keeps the ten most recent messages, and negative
			// indexes count back from the oldest.
			j.ltrim(namex.getBytes(), start, stop);
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
		}
	}
	
	@Override
	public void queueInsertX(String name, String namex, byte[] orgMessageText, final byte[] messageText) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			// Inserts after the first match scanning from the newest message. For example,
			// inserting x after b in [c, b, a] gives [c, b, x, a], so x is dequeued just before b.
			// If nothing matches, nothing is inserted.
			j.linsert(namex.getBytes(), BinaryClient.LIST_POSITION.AFTER, orgMessageText, messageText);
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
		}
	}
	
	@Override
	public Long queueLenX(String name, String namex) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			Long result = j.llen(namex);
			jedisPool.returnResource(redis);
			return result;
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			return -1l;
		}
	}
	
	@Override
	public List<byte[]> queueAll(String name) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			// Same as queueAllX with name used for both the shard and the key, in the same
			// newest-first order.
			List<byte[]> result = j.lrange(name.getBytes(), 0, -1);
			jedisPool.returnResource(redis);
			return result;
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
			return null;
		}
	}
	
	@Override
	public void queueSet(String name, long index, byte[] messageText) {
		ShardedJedis redis = jedisPool.getResource();
		try {
			Jedis j = redis.getShard(name);
			// Index 0 is the newest message and -1 the oldest. An out-of-range index makes Redis
			// return an error, which is absorbed here.
			j.lset(name.getBytes(), index, messageText);
			jedisPool.returnResource(redis);
		} catch (Exception e) {
			jedisPool.returnBrokenResource(redis);
		}
	}
	
}
