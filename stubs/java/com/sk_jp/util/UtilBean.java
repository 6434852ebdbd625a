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
	 * Sets the value at the path through the last step's setter (setX) or Map key. The value is
	 * converted to the setter's parameter type where simple: anything to String, a String to a
	 * number or boolean, a Number to another number type (primitive or boxed).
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
		Method found = null;
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(setter) && m.getParameterCount() == 1) {
				if (value != null && wrap(m.getParameterTypes()[0]).isInstance(value)) {
					found = m;
					break;
				}
				if (found == null) {
					found = m;
				}
			}
		}
		if (found == null) {
			throw new IllegalArgumentException("no property " + name + " in " + target.getClass().getName());
		}
		invoke(found, target, convert(value, found.getParameterTypes()[0]));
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

	private static Object convert(Object value, Class<?> type) {
		Class<?> t = wrap(type);
		if (value == null) {
			if (type.isPrimitive()) {
				throw new IllegalArgumentException("null for " + type);
			}
			return null;
		}
		if (t.isInstance(value)) {
			return value;
		}
		if (t == String.class) {
			return String.valueOf(value);
		}
		if (t == Boolean.class && value instanceof String) {
			return Boolean.valueOf(((String) value).trim());
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			if (t == Double.class) {
				return Double.valueOf(s);
			}
			if (t == Float.class) {
				return Float.valueOf(s);
			}
			if (t == Long.class) {
				return Long.valueOf(s);
			}
			if (t == Integer.class) {
				return Integer.valueOf(s);
			}
			if (t == Short.class) {
				return Short.valueOf(s);
			}
			if (t == Byte.class) {
				return Byte.valueOf(s);
			}
		}
		if (value instanceof Number) {
			Number n = (Number) value;
			if (t == Double.class) {
				return n.doubleValue();
			}
			if (t == Float.class) {
				return n.floatValue();
			}
			if (t == Long.class) {
				return n.longValue();
			}
			if (t == Integer.class) {
				return n.intValue();
			}
			if (t == Short.class) {
				return n.shortValue();
			}
			if (t == Byte.class) {
				return n.byteValue();
			}
		}
		throw new IllegalArgumentException("cannot convert " + value.getClass().getName() + " to " + type.getName());
	}

	private static Class<?> wrap(Class<?> type) {
		if (!type.isPrimitive()) {
			return type;
		}
		if (type == boolean.class) {
			return Boolean.class;
		}
		if (type == int.class) {
			return Integer.class;
		}
		if (type == long.class) {
			return Long.class;
		}
		if (type == double.class) {
			return Double.class;
		}
		if (type == float.class) {
			return Float.class;
		}
		if (type == short.class) {
			return Short.class;
		}
		if (type == byte.class) {
			return Byte.class;
		}
		if (type == char.class) {
			return Character.class;
		}
		return Void.class;
	}

	private static String capitalize(String name) {
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
}
