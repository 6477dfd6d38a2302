/*
 * Static entry point that routes every load through one shared Configurator, using the loader set
 * beforehand with setLoader. Each load method registers a change callback and returns the current
 * content; updateConfig later reruns the callbacks registered for a path and type. Text is handed
 * out as a string, a byte stream or Properties. The same conversion is applied to the first result
 * and to each later update. Failures are logged and rethrown as ConfigurationException, with the
 * path and arguments in the message.
 */
package com.galroren.configuration;

import com.galroren.configuration.spi.ConfigurationLoader;
import com.galroren.configuration.spi.Configurator;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationManager {
	
	/**
	 * Stays null until setLoader is called. It is passed in on each load call, so replacing it
	 * affects only loads made afterwards.
	 */
	private static ConfigurationLoader loader = null;
	private static Configurator configurator = new Configurator();
	private static Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class);

	public static void setLoader(ConfigurationLoader loader) {
		ConfigurationManager.loader = loader;
	}

	public static <K, V extends ConfigTableItem> ConfigTable<K, V> loadTable(Class<K> keyType, Class<V> valueType,
			final String path, final ConfigUpdateAction<ConfigTable<K, V>> updateCallback) throws ConfigurationException {

		return configurator.loadTable(keyType, valueType, loader, path, updateCallback);
	}

	public static String loadText(final String path, final ConfigArgs args, final ConfigUpdateAction<String> updateCallback) throws ConfigurationException {
		String text = null;
		try {

			// The wrapper passed down is never null, so the check on the caller's callback happens
			// here, on the first load and on every reload.
			text = configurator.loadText(loader, path, args, new ConfigUpdateAction<String>() {

				@Override
				public void run(String e) throws Exception {
					if (updateCallback != null)
						updateCallback.run(e);
				}
			});

		} catch (Exception e) {
			String msg = String.format("loadText(%1$s),args=%2$s FAILED!", path, args.toString());
			LOGGER.error(msg, e);
			throw new ConfigurationException(msg, e);
		}
		return text;
	}

	public static void updateConfig(String path, ConfigType type) throws ConfigurationException {

		try {
			configurator.updateConfig(path, type);
		} catch (Exception e) {
			String msg = String.format("updateConfig(%1$s, %2$s) FAILED!", path, type.toString());
			LOGGER.error(msg, e);
			throw new ConfigurationException(msg, e);
		}
	}

	public static InputStream loadTextStream(final String path, final ConfigArgs args,
			final ConfigUpdateAction<InputStream> updateCallback) throws ConfigurationException {
		String text = null;
		try {

			// On every change the callback gets a fresh stream built from the new text, separate
			// from the stream this method returns.
			text = configurator.loadText(loader, path, args, new ConfigUpdateAction<String>() {
				@Override
				public void run(String text) throws Exception {
					if (updateCallback != null) {
						updateCallback.run(Configurator.convertToStream(text));
					}
				}
			});
			// A null text gives a null stream rather than an empty one.
			return Configurator.convertToStream(text);

		} catch (Exception e) {
			String msg = String.format("loadTextStream(%1$s),args=%2$s FAILED!", path, args.toString());
			LOGGER.error(msg, e);
			throw new ConfigurationException(msg, e);
		}

	}

	public static Properties loadProperties(final String path, final ConfigArgs args,
			final ConfigUpdateAction<Properties> updateCallback) throws ConfigurationException {

		try {
			String text = null;

			text = configurator.loadText(loader, path, args, new ConfigUpdateAction<String>() {
				@Override
				public void run(String e) throws Exception {
					if (updateCallback != null)
						updateCallback.run(Configurator.convertToProperies(e));
				}
			});
			// A null text gives null rather than empty Properties.
			return Configurator.convertToProperies(text);

		} catch (Exception e) {
			String msg = String.format("loadProperties(%1$s),args=%2$s FAILED!", path, args.toString());
			LOGGER.error(msg, e);
			throw new ConfigurationException(msg, e);
		}
	}

}
