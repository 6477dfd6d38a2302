/*
 * Turns a loader's text table into typed row objects by reflection. toTable looks up one field per
 * column once. Then, for each row, it makes a fresh item through the no-argument constructor,
 * fills the matched fields through convert, and stores the item under its key. Each row needs at
 * least as many cells as there are columns, or reading row[i] throws.
 */
package com.galroren.configuration.spi;

import com.galroren.configuration.ConfigTable;
import com.galroren.configuration.ConfigTableItem;

import java.lang.reflect.Field;
import java.util.List;

/**
 * A table as a loader read it: column names, and the text values of each row in column order.
 */
public class ConfigTableBuffer {

	private String[] columns;
	private List<String[]> rows;

	public ConfigTableBuffer(String[] columns, List<String[]> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	/**
	 * Builds one valueType item per row and stores it under its getKey(). Each column goes to the
	 * item's field of the same name, converted to String, int, long, boolean, double or their
	 * boxes. Columns without such a field are skipped, and a null value leaves the field as it is.
	 */
	public <K, V extends ConfigTableItem> ConfigTable<K, V> toTable(Class<K> keyType, Class<V> valueType)
			throws Exception {
		// A null entry marks a column with no matching field, so every row skips that column.
		Field[] fields = new Field[columns.length];
		for (int i = 0; i < columns.length; i++) {
			fields[i] = findField(valueType, columns[i]);
		}

		ConfigTable<K, V> table = new ConfigTable<K, V>();
		for (String[] row : rows) {
			// If the constructor cannot be reached from this class, newInstance throws, because
			// the constructor is not made accessible here.
			V item = valueType.getDeclaredConstructor().newInstance();
			for (int i = 0; i < columns.length; i++) {
				if (fields[i] != null && row[i] != null) {
					fields[i].set(item, convert(row[i], fields[i].getType()));
				}
			}
			// When two rows have the same key, the later row replaces the earlier one. If getKey
			// returns some other type, keyType.cast throws ClassCastException.
			table.put(keyType.cast(item.getKey()), item);
		}
		return table;
	}

	/**
	 * Looks in the class and its superclasses.
	 */
	private static Field findField(Class<?> type, String name) {
		// If several classes declare a field with the same name, the match nearest the subclass
		// wins. setAccessible lets private fields be set.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					field.setAccessible(true);
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Other field types get the text unchanged, which Field.set rejects unless it takes a String.
	 */
	private static Object convert(String text, Class<?> type) {
		// The text is trimmed first, so " 12 " gives 12. A bad number throws
		// NumberFormatException. Boolean.valueOf gives true only for "true" in any case, so "yes"
		// loads as false.
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text.trim());
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text.trim());
		} else if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text.trim());
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(text.trim());
		}
		return text;
	}
}
