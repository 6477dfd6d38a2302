/*
 * Keeps a static two-level registry: category name to CounterCategory, then instance name to
 * instance. getCounters reads the category name from the class annotation and adds the category
 * with putIfAbsent. It then builds the instance with double-checked locking on the category
 * object. newInstance calls the no-argument constructor and puts a fresh SmartCounter into each
 * annotated field, so repeated calls with the same names return the same object.
 */
package com.galroren.diagnostic.perfmon;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Hands out counters objects: classes annotated with @PerformanceCounterCategory whose
 * @PerformanceCounter fields are filled with live counters. One object per category and
 * instance name.
 */
public class PerformanceCounterFactory {

	private static final ConcurrentMap<String, CounterCategory> CATEGORIES = new ConcurrentHashMap<String, CounterCategory>();

	public static <T> T getCounters(Class<T> type, String instanceName) {
		// A class without @PerformanceCounterCategory makes getAnnotation return null, and this
		// line throws NullPointerException.
		String categoryName = type.getAnnotation(PerformanceCounterCategory.class).value();
		CounterCategory category = CATEGORIES.get(categoryName);
		if (category == null) {
			// putIfAbsent keeps whichever category was stored first, and re-reading the map makes
			// every thread use that one.
			CATEGORIES.putIfAbsent(categoryName, new CounterCategory());
			category = CATEGORIES.get(categoryName);
		}

		CounterCategoryInstance instance = category.instances.get(instanceName);
		if (instance == null) {
			// Built under the category lock so concurrent first calls share one object.
			synchronized (category) {
				instance = category.instances.get(instanceName);
				if (instance == null) {
					instance = newInstance(type, instanceName);
					category.instances.put(instanceName, instance);
				}
			}
		}
		// Two classes with the same category name and instance name share the object built for the
		// first class, and this cast throws ClassCastException for the second.
		return type.cast(instance.getCounters());
	}

	/**
	 * The category of that name, or an empty one when no counters were created for it.
	 */
	public static CounterCategory getCategory(String name) {
		// The empty category returned for an unknown name is not stored.
		CounterCategory category = name == null ? null : CATEGORIES.get(name);
		return category == null ? new CounterCategory() : category;
	}

	private static CounterCategoryInstance newInstance(Class<?> type, String instanceName) {
		try {
			Constructor<?> constructor = type.getDeclaredConstructor();
			// setAccessible lets a private constructor be used.
			constructor.setAccessible(true);
			Object counters = constructor.newInstance();

			List<SmartCounter> smartCounters = new ArrayList<SmartCounter>();
			// getDeclaredFields sees only the fields declared on type itself, not inherited ones.
			for (Field field : type.getDeclaredFields()) {
				PerformanceCounter annotation = field.getAnnotation(PerformanceCounter.class);
				if (annotation != null) {
					SmartCounter counter = new SmartCounter(annotation.type());
					field.setAccessible(true);
					field.set(counters, counter);
					smartCounters.add(counter);
				}
			}
			return new CounterCategoryInstance(instanceName, counters, smartCounters);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create counters of " + type.getName(), e);
		}
	}
}
