/*
 * Immutable pair of hit and miss counts. The class computes no ratio, so for example 3 hits and 1
 * miss giving 0.75 is left to the reader.
 */
package com.galroren.diagnostic.perfmon.spi;

import com.galroren.diagnostic.observation.ObserverReportSnapshot;

public class RatioCounterSnapshot implements ObserverReportSnapshot {

	private final long hitted;
	private final long missed;

	public RatioCounterSnapshot(long hitted, long missed) {
		this.hitted = hitted;
		this.missed = missed;
	}

	public long getHitted() {
		return hitted;
	}

	public long getMissed() {
		return missed;
	}
}
