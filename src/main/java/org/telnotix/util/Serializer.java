package org.telnotix.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes objects' simple fields (text and numbers) as CSV lines and reads them back by
 * reflection. Null is written as an empty field. A text is quoted when it is empty, has a comma,
 * quote, backslash or line break, or starts or ends with white space; inside the quotes a quote is
 * doubled and a line feed, carriage return and backslash are written \n, \r and \\, so every
 * record stays on one line. CSVHandler reads this back.
 */
public class Serializer {

	private static final List<Class<?>> SIMPLE_TYPES = Arrays.<Class<?>>asList(String.class,
			Integer.class, Long.class, Float.class, Double.class, Short.class, Byte.class,
			Boolean.class, int.class, long.class, float.class, double.class, short.class,
			byte.class, boolean.class);

	/**
	 * Names of the class's own non-static fields of simple types, in the order getDeclaredFields
	 * gives them (declaration order on the JVM).
	 */
	public static List<String> header(Class<?> type) {
		List<String> names = new ArrayList<String>();
		for (Field field : type.getDeclaredFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()
					&& SIMPLE_TYPES.contains(field.getType())) {
				names.add(field.getName());
			}
		}
		return names;
	}

	/**
	 * The names as one CSV line.
	 */
	public static String header(List<String> names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			sb.append(i > 0 ? "," : "").append(quote(names.get(i)));
		}
		return sb.toString();
	}

	/**
	 * The values of the named fields of obj as one CSV line; an unknown name gives an empty field.
	 */
	public static String encode(Object obj, List<String> names) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			sb.append(i > 0 ? "," : "");
			Field field = field(obj.getClass(), names.get(i));
			Object value = field == null ? null : field.get(obj);
			if (value != null) {
				sb.append(quote(value.toString()));
			}
		}
		return sb.toString();
	}

	/**
	 * A new instance of type, made with its no-argument constructor, whose fields named in the
	 * header are set from the line's fields; empty fields leave them null, and unknown names are
	 * skipped.
	 */
	public static <T> T decode(String line, List<String> header, Class<T> type) throws Exception {
		List<String> tokens = new CSVHandler().splitToTokens(line);
		Constructor<T> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		T obj = constructor.newInstance();
		for (int i = 0; i < header.size() && i < tokens.size(); i++) {
			Field field = field(type, header.get(i));
			if (field == null) {
				continue;
			}
			Object value = convert(tokens.get(i), field.getType());
			if (value != null || !field.getType().isPrimitive()) {
				field.set(obj, value);
			}
		}
		return obj;
	}

	private static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				if (Modifier.isStatic(field.getModifiers())
						|| !SIMPLE_TYPES.contains(field.getType())) {
					return null;
				}
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	private static Object convert(String text, Class<?> type) {
		if (type == String.class || text == null) {
			return text;
		}
		if (text.length() == 0) {
			return null;
		}
		if (type == Integer.class || type == int.class) {
			return Integer.valueOf(text);
		} else if (type == Long.class || type == long.class) {
			return Long.valueOf(text);
		} else if (type == Float.class || type == float.class) {
			return Float.valueOf(text);
		} else if (type == Double.class || type == double.class) {
			return Double.valueOf(text);
		} else if (type == Short.class || type == short.class) {
			return Short.valueOf(text);
		} else if (type == Byte.class || type == byte.class) {
			return Byte.valueOf(text);
		}
		return Boolean.valueOf(text);
	}

	private static String quote(String text) {
		boolean plain = text.length() > 0 && text.trim().length() == text.length();
		for (int i = 0; plain && i < text.length(); i++) {
			plain = ",\"\\\r\n".indexOf(text.charAt(i)) < 0;
		}
		if (plain) {
			return text;
		}
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '"') {
				sb.append("\"\"");
			} else if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else {
				sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
