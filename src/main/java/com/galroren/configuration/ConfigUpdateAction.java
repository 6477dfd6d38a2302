/*
 * A single-method callback, and run may throw any checked exception.
 */
package com.galroren.configuration;

/**
 * Called with the loaded value, on the first load and again on each reload.
 */
public interface ConfigUpdateAction<T> {

	void run(T e) throws Exception;
}
