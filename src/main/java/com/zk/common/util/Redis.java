package com.zk.common.util;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Redis access; the server is set by the system properties redis.host and
 * redis.port (localhost:6379 by default).
 */
public class Redis {

	private static Redis instance;

	private JedisPool pool;

	private Redis() {
		pool = new JedisPool(System.getProperty("redis.host", "localhost"),
				Integer.getInteger("redis.port", 6379));
	}

	public static synchronized Redis getInstance() {
		if (instance == null)
			instance = new Redis();
		return instance;
	}

	public String getFromHash(String key, String field) {
		Jedis jedis = pool.getResource();
		try {
			return jedis.hget(key, field);
		} finally {
			jedis.close();
		}
	}
}
