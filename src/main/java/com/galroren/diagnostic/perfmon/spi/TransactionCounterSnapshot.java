/*
 * Immutable transaction totals. Derived figures are left to readers: fired minus total gives the
 * transactions still running, and totalCost divided by total gives the mean time. For example, 3
 * finished transactions with 9,000,000 ns of cost average 3,000,000 ns. When total is 0, that
 * division needs guarding.
 */
package com.galroren.diagnostic.perfmon.spi;

import com.galroren.diagnostic.observation.ObserverReportSnapshot;

public class TransactionCounterSnapshot implements ObserverReportSnapshot {

	private final long fired;
	private final long total;
	private final long totalCost;
	private final long failed;

	/**
	 * @param fired transactions begun
	 * @param total transactions finished, ended or failed
	 * @param totalCost elapsed nanoseconds summed over the finished ones
	 * @param failed transactions finished by fail
	 */
	public TransactionCounterSnapshot(long fired, long total, long totalCost, long failed) {
		this.fired = fired;
		this.total = total;
		this.totalCost = totalCost;
		this.failed = failed;
	}

	public long getFired() {
		return fired;
	}

	public long getTotal() {
		return total;
	}

	public long getTotalCost() {
		return totalCost;
	}

	public long getFailed() {
		return failed;
	}
}
