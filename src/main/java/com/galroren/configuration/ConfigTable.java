/*
 * A HashMap of rows keyed by each row's own key, with one pass that runs every row's afterLoad
 * hook.
 */
package com.galroren.configuration;

import java.util.HashMap;

/**
 * The rows of a loaded table, by key.
 */
public class ConfigTable<K, V extends ConfigTableItem> extends HashMap<K, V> {

	private static final long serialVersionUID = -2201734519431207461L;

	/**
	 * Calls afterLoad() on every row.
	 */
	public void runAfterLoad() {
		for (V item : this.values()) {
			item.afterLoad();
		}
	}
}
