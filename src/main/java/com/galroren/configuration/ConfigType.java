/*
 * The two constants a ConfigUpdater stores next to its path.
 */
package com.galroren.configuration;

/**
 * What a config path holds: plain text, or a table of rows.
 */
public enum ConfigType {
	TEXT, TABLE
}
