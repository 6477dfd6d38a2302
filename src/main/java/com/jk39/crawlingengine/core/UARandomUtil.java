/*
 * Picks user-agent strings uniformly at random from two fixed arrays through one shared Random.
 */
package com.jk39.crawlingengine.core;

import java.util.Random;

/**
 * Random browser user-agent strings, desktop or mobile.
 */
public class UARandomUtil {
	/**
	 * One agent per entry; adding a line widens the choice with no other change.
	 */
	private static final String[] PC_UA = {
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
		"Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0",
		"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Safari/605.1.15",
		"Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
	};

	private static final String[] WAP_UA = {
		"Mozilla/5.0 (iPhone; CPU iPhone OS 17_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Mobile/15E148 Safari/604.1",
		"Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
		"Mozilla/5.0 (Linux; Android 13; SM-S918B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
		"Mozilla/5.0 (iPad; CPU OS 17_2 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Mobile/15E148 Safari/604.1"
	};

	/**
	 * java.util.Random is thread-safe, so crawler threads may share this one, at the cost of
	 * contending on its seed.
	 */
	private static final Random RANDOM = new Random();

	public static String getPCUA() {
		// nextInt(length) yields 0 to length - 1, so every entry can come up and the index stays
		// in range.
		return PC_UA[RANDOM.nextInt(PC_UA.length)];
	}

	public static String getWAPUA() {
		return WAP_UA[RANDOM.nextInt(WAP_UA.length)];
	}
}
