/*
 * Immutable reading that holds a count and a precomputed throughput. Both are stored as given,
 * with no check that they agree.
 */
package com.galroren.diagnostic.perfmon.spi;

import com.galroren.diagnostic.observation.ObserverReportSnapshot;

public class ThroughputCounterSnapshot implements ObserverReportSnapshot {

	private final long times;
	private final double throughput;

	public ThroughputCounterSnapshot(long times, double throughput) {
		this.times = times;
		this.throughput = throughput;
	}

	public long getTimes() {
		return times;
	}

	public double getThroughput() {
		return throughput;
	}
}
