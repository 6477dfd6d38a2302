/*
 * Decides which of SmartCounter's totals snapshot() reports for a counter.
 */
package com.galroren.diagnostic.perfmon;

public enum PerformanceCounterType {
	/** a plain running total */
	NUMBER,
	/** begun, finished and failed operations with their elapsed time */
	TRANSACTION
}
