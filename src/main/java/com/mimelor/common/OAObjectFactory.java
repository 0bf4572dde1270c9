/*
 * Loads a class by name and instantiates it reflectively, returning null instead of throwing on
 * failure. Each createObject overload ends in the array form, which calls findClass. findClass
 * tries Class.forName first and falls back to the thread's context loader.
 */
package com.mimelor.common;

import org.apache.commons.beanutils.ConstructorUtils;

public class OAObjectFactory {
	
	private static final Object EMPTY_ARGS[] = new Object[0];

	/**
	 * Passes true so the class is initialized, and returns null when the context loader cannot
	 * find it.
	 */
	private static Class loadClassWithContextLoader(String name) {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class loadedClass = null;
		try {
			loadedClass = Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
		}
		return loadedClass;
	}

	/**
	 * Every public method is synchronized on the class, so concurrent calls run one at a time.
	 */
	public static synchronized Object createObject(String className) {
		
		return createObject(className, EMPTY_ARGS);
	}

	public static synchronized Object createObject(String className, Object param) {
		
		Object params[] = new Object[] { param };
		return createObject(className, params);
	}

	/**
	 * ConstructorUtils picks the constructor that matches the argument types, so EMPTY_ARGS
	 * selects the no-argument one. Any constructor failure prints a stack trace and yields null.
	 */
	public static synchronized Object createObject(String className, Object params[]) {
		
		Class factoryClass = findClass(className);
		if (factoryClass == null)
			return null;
		try {
			return ConstructorUtils.invokeConstructor(factoryClass, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static synchronized Class findClass(String className) {
		
		Class factoryClass;
		try {
			factoryClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			// The trace is printed even when the fallback below then finds the class.
			e.printStackTrace();
			// Fall back to the thread's context class loader
			factoryClass = loadClassWithContextLoader(className);
		}
		return factoryClass;
	}
}
