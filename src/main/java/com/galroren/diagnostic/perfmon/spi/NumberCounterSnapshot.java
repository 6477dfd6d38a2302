/*
 * Immutable reading of a NUMBER counter: the running count at the moment the snapshot was taken.
 */
package com.galroren.diagnostic.perfmon.spi;

import com.galroren.diagnostic.observation.ObserverReportSnapshot;

public class NumberCounterSnapshot implements ObserverReportSnapshot {

	private final long count;

	public NumberCounterSnapshot(long count) {
		this.count = count;
	}

	public long getCount() {
		return count;
	}
}
