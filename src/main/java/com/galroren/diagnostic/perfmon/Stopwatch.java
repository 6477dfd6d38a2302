/*
 * Records the System.nanoTime value at begin. On end or fail it hands the elapsed time to its
 * SmartCounter; the two differ only in the failed flag.
 */
package com.galroren.diagnostic.perfmon;

/**
 * Times one transaction begun by SmartCounter.begin(). Call end() or fail() once.
 */
public class Stopwatch {

	private final SmartCounter counter;
	private final long start;

	Stopwatch(SmartCounter counter, long start) {
		this.counter = counter;
		this.start = start;
	}

	/**
	 * Nothing blocks a second call, and each call counts the transaction again in total and
	 * totalCost.
	 */
	public void end() {
		counter.finish(System.nanoTime() - start, false);
	}

	/**
	 * Records the transaction as finished and failed. The cause is not kept.
	 */
	public void fail(Throwable cause) {
		counter.finish(System.nanoTime() - start, true);
	}
}
