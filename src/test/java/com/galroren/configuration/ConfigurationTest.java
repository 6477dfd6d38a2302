/*
 * Checks ConfigurationManager against a loader that serves text from an in-memory map and every
 * table from one shared row list, so each test controls its input by editing them. The tests check
 * that updateConfig reloads only entries registered under the given path and type, and that it
 * calls their update actions. They also check that table rows fill Site fields by column name,
 * including type conversion and afterLoad. A last test covers how ConfigArgs parses "k=v;..."
 * strings and merges them.
 */
package com.galroren.configuration;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.galroren.configuration.spi.ConfigTableBuffer;
import com.galroren.configuration.spi.ConfigTextBuffer;
import com.galroren.configuration.spi.ConfigurationLoader;

public class ConfigurationTest {

	/**
	 * Static and shared with the loader: changes made here are what the next load or update reads.
	 */
	private static Map<String, String> texts = new HashMap<String, String>();
	private static List<String[]> rows = new ArrayList<String[]>();

	/**
	 * Row type whose fields are filled from the columns of the same name. getKey makes name the
	 * table key.
	 */
	public static class Site extends ConfigTableItem {
		String name;
		int port;
		Double ratio;
		boolean on;
		String label;

		@Override
		public Object getKey() {
			return name;
		}

		@Override
		public void afterLoad() {
			// Runs after the fields are set, so label can use both name and port.
			label = name + ":" + port;
		}
	}

	@BeforeClass
	public static void setUp() {
		ConfigurationManager.setLoader(new ConfigurationLoader() {
			public ConfigTextBuffer loadText(String path, ConfigArgs args) {
				return new ConfigTextBuffer(texts.get(path));
			}

			public ConfigTableBuffer loadTable(String path) {
				// Every table path gets these columns. "extra" has no Site field.
				return new ConfigTableBuffer(new String[] { "name", "port", "ratio", "on", "extra" }, rows);
			}
		});
	}

	@Test
	public void updateConfigReloadsOnlyThatPathAndType() throws Exception {
		texts.put("fw/a", "k=1");
		texts.put("fw/b", "x");
		final List<Object> seen = new ArrayList<Object>();
		ConfigUpdateAction<Properties> onA = new ConfigUpdateAction<Properties>() {
			public void run(Properties e) {
				seen.add(e.getProperty("k"));
			}
		};
		assertEquals("1", ConfigurationManager.loadProperties("fw/a", new ConfigArgs(), onA).getProperty("k"));
		ConfigurationManager.loadText("fw/b", new ConfigArgs(), new ConfigUpdateAction<String>() {
			public void run(String e) {
				seen.add(e);
			}
		});
		// Drops whatever the first loads added, so only the updates below are counted.
		seen.clear();
		texts.put("fw/a", "k=2");
		ConfigurationManager.updateConfig("fw/a", ConfigType.TEXT);
		// fw/a was loaded as text, so the TABLE update reaches nothing. The TEXT update reloads
		// only fw/a, not fw/b, which leaves exactly "2".
		ConfigurationManager.updateConfig("fw/a", ConfigType.TABLE);
		assertEquals(Arrays.<Object>asList("2"), seen);

		// Non-ASCII keys and values must come through the properties load unchanged.
		texts.put("fw/u", "\u540d=\u503c");
		assertEquals("\u503c", ConfigurationManager.loadProperties("fw/u", new ConfigArgs(), null).getProperty("\u540d"));
	}

	@Test
	public void loadTableBuildsItemsAndReloads() throws Exception {
		rows.add(new String[] { "s1", "80", "0.5", "true", "?" });
		final List<ConfigTable<String, Site>> seen = new ArrayList<ConfigTable<String, Site>>();
		ConfigTable<String, Site> table = ConfigurationManager.loadTable(String.class, Site.class, "fw/t",
				new ConfigUpdateAction<ConfigTable<String, Site>>() {
					public void run(ConfigTable<String, Site> e) {
						seen.add(e);
					}
				});
		Site s = table.get("s1");
		assertEquals(80, s.port);
		assertEquals(0.5, s.ratio, 0);
		assertTrue(s.on);
		assertEquals("s1:80", s.label);

		// A null cell leaves the Double ratio null.
		rows.add(new String[] { "s2", "81", null, "false", null });
		ConfigurationManager.updateConfig("fw/t", ConfigType.TABLE);
		// Two entries after one update: one for the first load, one for the reload that now has
		// both rows.
		assertEquals(2, seen.size());
		assertNull(seen.get(1).get("s2").ratio);
		assertEquals("s2:81", seen.get(1).get("s2").label);
	}

	@Test
	public void argsParseAndMerge() {
		// Spaces are trimmed. "b=2=3" and the empty "c=" are dropped, and the later "a=4" replaces
		// "a=1" in its first position.
		ConfigArgs args = new ConfigArgs(" a = 1 ;b=2=3;c=;a=4;d=5");
		assertEquals("a=4;d=5", args.toString());
		ConfigArgs other = new ConfigArgs("d=6;e=7");
		assertEquals("a=4;d=5;e=7", args.merge(other, false).toString());
		assertEquals("a=4;d=6;e=7", args.merge(other, true).toString());
		// merge returns a new ConfigArgs and leaves args unchanged.
		assertEquals("a=4;d=5", args.toString());
	}
}
