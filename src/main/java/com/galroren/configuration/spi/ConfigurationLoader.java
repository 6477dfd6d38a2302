/*
 * The two reads a loader supplies: loadText also gets ConfigArgs, while loadTable gets only the
 * path. Both may throw any exception.
 */
package com.galroren.configuration.spi;

import com.galroren.configuration.ConfigArgs;

/**
 * Reads config from wherever the application keeps it. Given to ConfigurationManager.setLoader.
 */
public interface ConfigurationLoader {

	ConfigTextBuffer loadText(String path, ConfigArgs args) throws Exception;

	ConfigTableBuffer loadTable(String path) throws Exception;
}
