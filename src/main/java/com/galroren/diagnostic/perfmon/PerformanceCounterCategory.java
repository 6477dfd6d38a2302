/*
 * A class-level annotation kept at runtime. Its value is the key PerformanceCounterFactory groups
 * instances under.
 */
package com.galroren.diagnostic.perfmon;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the category a counters class reports into.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PerformanceCounterCategory {
	String value();
}
