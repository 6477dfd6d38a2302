/*
 * A factory that returns RedisQueueClient behind the QueueClient type, so callers depend on the
 * interface alone.
 */
package com.galroren.queue;

/**
 * Hands out queue clients. Each call builds a new client with its own connection pool.
 */
public class QueueManager {

	/**
	 * servers is a '|'-separated list of host:port shards, e.g. "h1:6379|h2:6379".
	 */
	public static QueueClient getClient(String servers, String name) {
		return new RedisQueueClient(servers, name);
	}
}
