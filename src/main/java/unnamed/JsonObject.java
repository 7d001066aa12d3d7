package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A JSON object, parsed from JSON text and written back as UTF-8 JSON text. Values are String,
 * Boolean, Long, Double, JsonObject, JsonArray or NULL. Malformed text throws
 * IllegalArgumentException.
 */
public final class JsonObject {

	/**
	 * Stands for a JSON null, so that a key holding null differs from a missing key.
	 */
	public static final Object NULL = new Object();

	public JsonObject(String s) {
		int at[] = { 0 };
		parseObject(s, at, this);
		if (skipSpace(s, at) < s.length())
			throw new IllegalArgumentException((new StringBuffer("JSON: text after the object at ")).append(at[0]).toString());
	}

	private JsonObject() {
	}

	/**
	 * Returns the value of the key, or null when the key is missing.
	 */
	public final Object get(String key) {
		return values.get(key);
	}

	public final Object opt(String key, Object fallback) {
		Object obj = values.get(key);
		return obj == null ? fallback : obj;
	}

	/**
	 * Returns null when the key is missing.
	 */
	public final JsonArray getArray(String key) {
		return (JsonArray) values.get(key);
	}

	/**
	 * Sets the key's value; a new key goes after the others.
	 */
	public final void put(String key, Object value) {
		if (values.put(key, value) == null)
			keys.addElement(key);
	}

	public final byte[] toBytes() throws UnsupportedEncodingException {
		StringBuffer stringBuffer = new StringBuffer();
		write(this, stringBuffer);
		return stringBuffer.toString().getBytes("UTF-8");
	}

	private static void write(Object value, StringBuffer out) {
		if (value instanceof JsonObject) {
			JsonObject jsonobject = (JsonObject) value;
			out.append('{');
			for (int i = 0; i < jsonobject.keys.size(); i++) {
				if (i > 0)
					out.append(',');
				write(jsonobject.keys.elementAt(i), out);
				out.append(':');
				write(jsonobject.values.get(jsonobject.keys.elementAt(i)), out);
			}
			out.append('}');
		} else if (value instanceof JsonArray) {
			JsonArray jsonarray = (JsonArray) value;
			out.append('[');
			for (int i = 0; i < jsonarray.length(); i++) {
				if (i > 0)
					out.append(',');
				write(jsonarray.get(i), out);
			}
			out.append(']');
		} else if (value instanceof String) {
			String s = (String) value;
			out.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < ' ') {
					String hex = Integer.toHexString(c);
					out.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
				} else {
					out.append(c);
				}
			}
			out.append('"');
		} else if (value == NULL) {
			out.append("null");
		} else {
			out.append(value);
		}
	}

	private static void parseObject(String s, int at[], JsonObject into) {
		expect(s, at, '{');
		if (peek(s, at) == '}') {
			at[0]++;
			return;
		}
		do {
			String key = parseString(s, at);
			expect(s, at, ':');
			into.put(key, parseValue(s, at));
		} while (more(s, at, '}'));
	}

	private static Object parseValue(String s, int at[]) {
		char c = peek(s, at);
		if (c == '{') {
			JsonObject jsonobject = new JsonObject();
			parseObject(s, at, jsonobject);
			return jsonobject;
		}
		if (c == '[') {
			JsonArray jsonarray = new JsonArray();
			at[0]++;
			if (peek(s, at) == ']') {
				at[0]++;
				return jsonarray;
			}
			do
				jsonarray.add(parseValue(s, at));
			while (more(s, at, ']'));
			return jsonarray;
		}
		if (c == '"')
			return parseString(s, at);
		if (s.startsWith("true", at[0])) {
			at[0] += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", at[0])) {
			at[0] += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", at[0])) {
			at[0] += 4;
			return NULL;
		}
		int start = at[0];
		while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) != -1)
			at[0]++;
		String number = s.substring(start, at[0]);
		try {
			if (number.indexOf('.') == -1 && number.indexOf('e') == -1 && number.indexOf('E') == -1)
				return new Long(Long.parseLong(number));
		} catch (NumberFormatException numberformatexception) {
			// Too long for a long: read as a double below.
		}
		try {
			return new Double(Double.parseDouble(number));
		} catch (NumberFormatException numberformatexception) {
			throw new IllegalArgumentException((new StringBuffer("JSON: bad value at ")).append(start).toString());
		}
	}

	private static String parseString(String s, int at[]) {
		expect(s, at, '"');
		StringBuffer stringBuffer = new StringBuffer();
		while (at[0] < s.length()) {
			char c = s.charAt(at[0]++);
			if (c == '"')
				return stringBuffer.toString();
			if (c != '\\') {
				stringBuffer.append(c);
			} else if (at[0] < s.length() && s.charAt(at[0]) == 'u' && at[0] + 5 <= s.length()) {
				stringBuffer.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16));
				at[0] += 5;
			} else if (at[0] < s.length() && "\"\\/bfnrt".indexOf(s.charAt(at[0])) != -1) {
				stringBuffer.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(s.charAt(at[0]++))));
			} else {
				throw new IllegalArgumentException((new StringBuffer("JSON: bad escape at ")).append(at[0]).toString());
			}
		}
		throw new IllegalArgumentException("JSON: unterminated string");
	}

	/**
	 * Reads the separator after a member: true for a comma, false for the closing character.
	 */
	private static boolean more(String s, int at[], char close) {
		char c = peek(s, at);
		if (c != ',' && c != close)
			throw new IllegalArgumentException((new StringBuffer("JSON: expected , or ")).append(close).append(" at ").append(at[0]).toString());
		at[0]++;
		return c == ',';
	}

	private static void expect(String s, int at[], char c) {
		if (peek(s, at) != c)
			throw new IllegalArgumentException((new StringBuffer("JSON: expected ")).append(c).append(" at ").append(at[0]).toString());
		at[0]++;
	}

	private static char peek(String s, int at[]) {
		if (skipSpace(s, at) >= s.length())
			throw new IllegalArgumentException("JSON: text ends early");
		return s.charAt(at[0]);
	}

	private static int skipSpace(String s, int at[]) {
		while (at[0] < s.length() && " \t\r\n".indexOf(s.charAt(at[0])) != -1)
			at[0]++;
		return at[0];
	}

	private final Hashtable values = new Hashtable();
	private final Vector keys = new Vector();
}
