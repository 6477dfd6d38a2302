package com.galroren.diagnostic.observation;

/**
 * A point-in-time reading of one observer. Readers tell the kinds apart with instanceof.
 */
public interface ObserverReportSnapshot {
}
