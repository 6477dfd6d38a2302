package com.galroren.configuration;

/**
 * Base of one table row. A subclass needs a no-argument constructor, and fields named like the
 * columns they are filled from.
 */
public abstract class ConfigTableItem {

	/**
	 * The key this row is stored under in its table.
	 */
	public abstract Object getKey();

	/**
	 * Called once all rows of the table are loaded. Does nothing unless overridden.
	 */
	public void afterLoad() {
	}
}
