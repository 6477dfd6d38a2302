/*
 * Holds five atomic totals. Depending on the type fixed at construction, it reports either the
 * plain count or the transaction totals. begin counts a transaction in fired, and finish, called
 * from its Stopwatch, adds to total, totalCost and failed.
 */
package com.galroren.diagnostic.perfmon;

import com.galroren.diagnostic.observation.ObserverReportSnapshot;
import com.galroren.diagnostic.perfmon.spi.NumberCounterSnapshot;
import com.galroren.diagnostic.perfmon.spi.TransactionCounterSnapshot;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One live counter. A NUMBER counter is driven by increase/increaseBy, a TRANSACTION counter by
 * begin and the returned Stopwatch. All updates are thread-safe.
 */
public class SmartCounter {

	private final PerformanceCounterType type;

	private final AtomicLong count = new AtomicLong();
	private final AtomicLong fired = new AtomicLong();
	private final AtomicLong total = new AtomicLong();
	private final AtomicLong totalCost = new AtomicLong();
	private final AtomicLong failed = new AtomicLong();

	SmartCounter(PerformanceCounterType type) {
		this.type = type;
	}

	public void increase() {
		count.incrementAndGet();
	}

	public void increaseBy(long n) {
		count.addAndGet(n);
	}

	/**
	 * Counts one transaction as begun; it is finished by end() or fail() on the result.
	 */
	public Stopwatch begin() {
		fired.incrementAndGet();
		return new Stopwatch(this, System.nanoTime());
	}

	/**
	 * finish is package-private, so it is reached through Stopwatch. cost is in System.nanoTime
	 * nanoseconds. For example, a begin at 1000 and an end at 4500 add 3500 to totalCost and 1 to
	 * total.
	 */
	void finish(long cost, boolean fail) {
		totalCost.addAndGet(cost);
		if (fail) {
			failed.incrementAndGet();
		}
		total.incrementAndGet();
	}

	ObserverReportSnapshot snapshot() {
		// Any type other than NUMBER is reported as a transaction.
		if (type == PerformanceCounterType.NUMBER) {
			return new NumberCounterSnapshot(count.get());
		}
		// total is read before fired, so a transaction finishing meanwhile never makes
		// fired - total negative.
		long finished = total.get();
		return new TransactionCounterSnapshot(fired.get(), finished, totalCost.get(), failed.get());
	}
}
