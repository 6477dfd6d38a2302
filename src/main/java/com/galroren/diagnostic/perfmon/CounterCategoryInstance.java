/*
 * Pairs an instance name with the counters object built for it and with the SmartCounters injected
 * into that object's fields. PerformanceCounterFactory creates it and returns getCounters to its
 * callers. getObserverSnapshots gives the current readings.
 */
package com.galroren.diagnostic.perfmon;

import com.galroren.diagnostic.observation.ObserverReportSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * One named instance of a category: the counters object handed to callers and its live counters.
 */
public class CounterCategoryInstance {

	private final String instanceName;
	private final Object counters;
	private final List<SmartCounter> smartCounters;

	CounterCategoryInstance(String instanceName, Object counters, List<SmartCounter> smartCounters) {
		this.instanceName = instanceName;
		this.counters = counters;
		this.smartCounters = smartCounters;
	}

	public String getInstanceName() {
		return instanceName;
	}

	Object getCounters() {
		return counters;
	}

	/**
	 * One snapshot per counter, in field order.
	 */
	public List<ObserverReportSnapshot> getObserverSnapshots() {
		List<ObserverReportSnapshot> snapshots = new ArrayList<ObserverReportSnapshot>();
		for (SmartCounter counter : smartCounters) {
			// Every call takes fresh readings into a new list. The counters keep running, so two
			// calls can give different values.
			snapshots.add(counter.snapshot());
		}
		return snapshots;
	}
}
