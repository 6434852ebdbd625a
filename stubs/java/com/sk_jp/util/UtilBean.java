/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.util.UtilBean): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * Reads and writes a property given by a dotted path, e.g. "userAttributes.selected" or
 * "values.sbp.value": each step goes through the getter (getX / isX) or, on a Map, through the key.
 */
public class UtilBean {

	/**
	 * @return the value at the path; null when a step on the way is null.
	 * @throws IllegalArgumentException when a step names no readable property
	 */
	public static Object get(Object bean, String path) {
		Object o = bean;
		for (String name : path.split("\\.")) {
			if (o == null) {
				return null;
			}
			o = getProperty(o, name);
		}
		return o;
	}

	/**
	 * Sets the value at the path through the last step's setter (setX) or Map key; the value must
	 * fit the setter's parameter (a boxed value fits its primitive).
	 *
	 * @throws IllegalArgumentException when a step names no such property, a step on the way is
	 *         null, or the value does not fit the setter
	 */
	public static void set(Object bean, String path, Object value) {
		int dot = path.lastIndexOf('.');
		Object target = (dot < 0) ? bean : get(bean, path.substring(0, dot));
		String name = path.substring(dot + 1);
		if (target == null) {
			throw new IllegalArgumentException("null on the way to " + path);
		}
		if (target instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<Object, Object> map = (Map<Object, Object>) target;
			map.put(name, value);
			return;
		}
		String setter = "set" + capitalize(name);
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				invoke(m, target, value);
				return;
			}
		}
		throw new IllegalArgumentException("no property " + name + " in " + target.getClass().getName());
	}

	private static Object getProperty(Object o, String name) {
		if (o instanceof Map) {
			return ((Map<?, ?>) o).get(name);
		}
		String cap = capitalize(name);
		for (String prefix : new String[] { "get", "is" }) {
			try {
				Method m = o.getClass().getMethod(prefix + cap);
				return invoke(m, o);
			} catch (NoSuchMethodException e) {
				// try the next form
			}
		}
		throw new IllegalArgumentException("no property " + name + " in " + o.getClass().getName());
	}

	private static Object invoke(Method m, Object target, Object... args) {
		try {
			m.trySetAccessible();
			return m.invoke(target, args);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(m.toString(), e);
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException) {
				throw (RuntimeException) t;
			}
			throw new IllegalArgumentException(m.toString(), t);
		}
	}

	private static String capitalize(String name) {
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
