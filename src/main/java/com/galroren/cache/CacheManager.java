/*
 * getClient builds a new RedisCacheClient from the shard list and name on every call, and keeps
 * nothing between calls.
 */
package com.galroren.cache;

/**
 * Hands out cache clients. Each call builds a new client with its own connection pool, so a
 * caller may cleanup() what it got without affecting other callers.
 */
public class CacheManager {

	/**
	 * servers is a '|'-separated list of host:port shards, e.g. "h1:6379|h2:6379".
	 */
	public static CacheClient getClient(String servers, String name) {
		return new RedisCacheClient(servers, name);
	}
}
