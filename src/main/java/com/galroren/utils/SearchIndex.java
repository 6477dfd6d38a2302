/*
 * build reads the chosen fields of every item into a List key and groups items with equal keys in
 * a HashMap; find turns its arguments into a List and looks that key up. Keys compare by List
 * equality, so each value uses its own equals and hashCode, and null matches null.
 */
package com.galroren.utils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Looks items up by the values of some of their fields, read by reflection. For example, with
 * fields {"path", "type"}, find("a.conf", TEXT) returns the items whose path equals "a.conf" and
 * whose type equals TEXT.
 */
public class SearchIndex<T> {

	private final Field[] fields;
	/**
	 * Replaced whole by build, so find never sees a half-built index.
	 */
	private volatile Map<List<Object>, List<T>> index;

	/**
	 * Each name must be a field declared in type or one of its superclasses; otherwise this throws
	 * NoSuchFieldException.
	 */
	public SearchIndex(Class<T> type, List<T> items, String[] fieldNames) throws Exception {
		fields = new Field[fieldNames.length];
		for (int i = 0; i < fieldNames.length; i++) {
			fields[i] = findField(type, fieldNames[i]);
			// Opened once here so every later build can read private fields.
			fields[i].setAccessible(true);
		}
		build(items);
	}

	/**
	 * Rebuilds the index from items, dropping what was indexed before. Field values are read now,
	 * so later changes to an item are not seen until the next build.
	 */
	public void build(List<T> items) {
		Map<List<Object>, List<T>> map = new HashMap<List<Object>, List<T>>();
		for (T item : items) {
			List<Object> key = new ArrayList<Object>(fields.length);
			for (Field field : fields) {
				try {
					// Primitives arrive boxed: an int field holding 3 gives Integer 3, which
					// find(3) matches and find(3L) does not, since a Long never equals an Integer.
					key.add(field.get(item));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
			List<T> list = map.get(key);
			if (list == null) {
				list = new ArrayList<T>();
				map.put(key, list);
			}
			// Items with equal keys keep their input order.
			list.add(item);
		}
		index = map;
	}

	/**
	 * values are given in the order of the field names. Returns the matching items in list order,
	 * or null when none match.
	 */
	public List<T> find(Object... values) {
		// A call with the wrong number of values matches no key and returns null.
		return index.get(Arrays.asList(values));
	}

	private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
		// getDeclaredField sees one class only, hence the walk; a name declared in both subclass
		// and superclass resolves to the subclass's field.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
