/*
 * Base for repeatable loads. Subclasses implement update(), and the path and type fixed at
 * construction say which load is repeated. Nothing here reads those two fields.
 */
package com.galroren.configuration.spi;

import com.galroren.configuration.ConfigType;

/**
 * Repeats one load. The Configurator finds updaters by the fields path and type, so those names
 * must stay as they are.
 */
public abstract class ConfigUpdater<T> {

	private final String path;
	private final ConfigType type;

	public ConfigUpdater(String path, ConfigType type) {
		this.path = path;
		this.type = type;
	}

	public abstract void update() throws Exception;
}
