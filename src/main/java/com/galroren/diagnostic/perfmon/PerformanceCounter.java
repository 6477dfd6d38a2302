/*
 * Kept at runtime so PerformanceCounterFactory can read the annotation by reflection. Its type
 * decides whether the counter in the field reports as NUMBER or TRANSACTION.
 */
package com.galroren.diagnostic.perfmon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a SmartCounter field that PerformanceCounterFactory fills with a live counter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PerformanceCounter {
	String name();

	PerformanceCounterType type();
}
