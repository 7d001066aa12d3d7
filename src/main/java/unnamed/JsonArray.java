package unnamed;

import java.util.Vector;

/**
 * A JSON array. Its values are of the kinds that JsonObject holds.
 */
public final class JsonArray {

	public final int length() {
		return values.size();
	}

	public final Object get(int i) {
		return values.elementAt(i);
	}

	public final JsonObject getObject(int i) {
		return (JsonObject) values.elementAt(i);
	}

	public final void add(Object value) {
		values.addElement(value);
	}

	private final Vector values = new Vector();
}
