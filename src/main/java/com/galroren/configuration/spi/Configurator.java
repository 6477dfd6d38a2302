/*
 * Loads tables and text through a ConfigurationLoader and remembers how to reload them. Each
 * loadTable or loadText call first registers a ConfigUpdater keyed by path and type, rebuilding
 * the search index under syncRoot. It then performs the first load, hands the result to the
 * callback and returns it. updateConfig looks up the updaters matching a path and type and reruns
 * them, which reloads the content and fires the callbacks again. The static helpers turn text into
 * a stream or Properties.
 */
package com.galroren.configuration.spi;

import com.galroren.configuration.ConfigArgs;
import com.galroren.configuration.ConfigTable;
import com.galroren.configuration.ConfigTableItem;
import com.galroren.configuration.ConfigType;
import com.galroren.configuration.ConfigUpdateAction;
import com.galroren.configuration.ConfigurationException;
import com.galroren.utils.SearchIndex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Configurator {
	private static Logger LOGGER = LoggerFactory.getLogger(Configurator.class);

	private Object syncRoot = new Object();
	private List<ConfigUpdater> updaters = new ArrayList<ConfigUpdater>();
	/**
	 * Index over the updaters' path and type fields. It is rebuilt from the whole list after each
	 * registration.
	 */
	private SearchIndex<ConfigUpdater> updaterIndex;

	public Configurator() {
 		String[] params = new String[] { "path", "type" };
		try {
			// If building the index fails, the error is only logged and updaterIndex stays null.
			updaterIndex = new SearchIndex(ConfigUpdater.class, updaters, params); 
		} catch (Exception e) {
			LOGGER.error(e.toString());
		}
	}

	@SuppressWarnings({ "unchecked", "unused" })
	public <K, V extends ConfigTableItem> ConfigTable<K, V> loadTable(final Class<K> keyType,
			final Class<V> valueType, final ConfigurationLoader loader, final String path,
			final ConfigUpdateAction<ConfigTable<K, V>> updateCallback) throws ConfigurationException {

		// The updater captures the loader, path, key and value types and callback, so a later
		// update repeats exactly this load.
		ConfigUpdater<?> updater = new ConfigUpdater<ConfigTable<K, V>>(path, ConfigType.TABLE) {
			@Override
			@SuppressWarnings("unchecked")
			public void update() throws Exception {
				ConfigTableBuffer buffer = null;
				ConfigTable<K, V> table = null;
				try {
					buffer = loader.loadTable(path);
					table = buffer.toTable(keyType, valueType);
					table.runAfterLoad();
				} catch (Exception e) {
					LOGGER.error(e.toString());
					// A failed reload surfaces as RuntimeException, while a failed first load
					// below is wrapped in ConfigurationException.
					throw new RuntimeException("loadTable error", e);
				}

				if (updateCallback != null)
					updateCallback.run(table);
			}
		};
		// Registration comes before the first load, so the updater stays registered even if that
		// load throws. Each call adds a new updater, so loading one path twice makes an update
		// rerun both.
		synchronized (syncRoot) {
			this.updaters.add(updater);
			this.updaterIndex.build(updaters);
		}

		try {

			ConfigTableBuffer buffer = loader.loadTable(path);
			ConfigTable<K, V> table = buffer.toTable(keyType, valueType);

			table.runAfterLoad();

			if (updateCallback != null) {
				updateCallback.run(table);
			}

			return table;

		} catch (Exception e) {
			LOGGER.error(new StringBuilder("load table failed:").append(path).toString(), e);
			throw new ConfigurationException("loadTable error", e);
		}

	}

	@SuppressWarnings({ "unchecked", "unused" })
	public String loadText(final ConfigurationLoader loader, final String path, final ConfigArgs args, final ConfigUpdateAction<String> updateCallback)
			throws Exception {

		ConfigUpdater<String> updater = new ConfigUpdater<String>(path, ConfigType.TEXT) {
			@Override
			public void update() throws Exception {
				ConfigTextBuffer strBuffer = loader.loadText(path, args);
				String str = strBuffer.getText();
				if (updateCallback != null)
					updateCallback.run(str);
			}
		};
		synchronized (this.syncRoot) {
			this.updaters.add(updater);
			updaterIndex.build(updaters);
		}
		ConfigTextBuffer buffer = loader.loadText(path, args);
		String text = buffer.getText();
		if (updateCallback != null)
			updateCallback.run(text);
		return text;
	}

	@SuppressWarnings("unchecked")
	public void updateConfig(String path, ConfigType type) throws Exception {
		// Matching updaters run in turn, and the first exception stops the rest. A null or empty
		// result does nothing.
		List<ConfigUpdater> list = updaterIndex.find(path, type);
		if (list != null && list.size() > 0) {
			for (ConfigUpdater updater : list) {
				updater.update();
			}
		}
	}

	public static InputStream convertToStream(String text) {
		if (text == null)
			return null;

		// getBytes() encodes with the platform default charset.
		return new ByteArrayInputStream(text.getBytes());
	}

	public static Properties convertToProperies(String text) throws IOException {
		if (text == null)
			return null;

		Properties prop = new Properties();
		// Parsed with the standard Properties line format, so '#' comments and '=' or ':'
		// separators apply.
		prop.load(new StringReader(text));
		return prop;
	}

}
