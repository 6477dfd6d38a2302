/*
 * Reflectively finds the static @Initializer methods of one class and invokes each with no
 * receiver or arguments, unwrapping what they throw.
 */
package com.galroren.initialization;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class InitialUtil {

	/**
	 * Runs every static method of clazz marked @Initializer. A class without one is left alone.
	 * An exception thrown by such a method reaches the caller as it was thrown, and the remaining
	 * methods do not run.
	 */
	public static void init(Class<?> clazz) throws Exception {
		// getDeclaredMethods fixes no order and omits inherited methods, so several initializers
		// in one class run in an unspecified order.
		for (Method method : clazz.getDeclaredMethods()) {
			if (method.isAnnotationPresent(Initializer.class) && Modifier.isStatic(method.getModifiers())) {
				try {
					method.invoke(null);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof Exception) {
						throw (Exception) cause;
					}
					throw e;
				}
			}
		}
	}
}
