/*
 * Holds one category's instances in a concurrent map that PerformanceCounterFactory fills
 * directly. getAllInstances returns a fresh copy in no fixed order, and later additions do not
 * change that copy.
 */
package com.galroren.diagnostic.perfmon;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The instances of one category, keyed by instance name.
 */
public class CounterCategory {

	final ConcurrentMap<String, CounterCategoryInstance> instances = new ConcurrentHashMap<String, CounterCategoryInstance>();

	public List<CounterCategoryInstance> getAllInstances() {
		return new ArrayList<CounterCategoryInstance>(instances.values());
	}
}
