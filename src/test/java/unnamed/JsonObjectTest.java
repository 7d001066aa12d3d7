package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JsonObjectTest {

	private static final String TEXT = "{ \"resourceevents\" : [ {\"id\": 1, \"body\": {\"text\": \"a \\\"q\\\" \\\\ \\/ \\n\\u00e9\"}},"
			+ " {\"id\": -2.5e1, \"body\": null, \"seen\": true, \"gone\": false} ], \"empty\": {}, \"none\": [] }";

	@Test
	public void parsesNestedValuesEscapesAndNull() {
		JsonObject object = new JsonObject(TEXT);
		JsonArray events = object.getArray("resourceevents");
		assertEquals(2, events.length());
		assertEquals(new Long(1), events.getObject(0).get("id"));
		assertEquals("a \"q\" \\ / \n\u00e9", ((JsonObject) events.getObject(0).get("body")).get("text"));
		assertEquals(new Double(-25), events.getObject(1).get("id"));
		assertSame(JsonObject.NULL, events.getObject(1).get("body"));
		assertSame(JsonObject.NULL, events.getObject(1).opt("body", null));
		assertEquals(Boolean.TRUE, events.getObject(1).get("seen"));
		assertEquals(Boolean.FALSE, events.getObject(1).get("gone"));
		assertEquals(0, object.getArray("none").length());
	}

	@Test
	public void missingKeyGivesNullOrTheFallback() {
		JsonObject object = new JsonObject(TEXT);
		assertNull(object.get("missing"));
		assertNull(object.getArray("missing"));
		assertEquals("fallback", object.opt("missing", "fallback"));
	}

	@Test
	public void toBytesParsesBackToTheSameValues() throws Exception {
		JsonObject object = new JsonObject(TEXT);
		object.getArray("resourceevents").add("tab\there \u0001");
		String written = new String(object.toBytes(), "UTF-8");
		assertEquals(written, new String(new JsonObject(written).toBytes(), "UTF-8"));
		JsonObject back = new JsonObject(written);
		assertEquals("tab\there \u0001", back.getArray("resourceevents").get(2));
		assertSame(JsonObject.NULL, back.getArray("resourceevents").getObject(1).get("body"));
		assertEquals("a \"q\" \\ / \n\u00e9", ((JsonObject) back.getArray("resourceevents").getObject(0).get("body")).get("text"));
	}

	@Test
	public void malformedTextIsRefused() {
		String[] bad = { "", "[1]", "{\"a\":1", "{\"a\" 1}", "{\"a\":\"x}", "{\"a\":\"\\q\"}", "{\"a\":nope}", "{\"a\":1} x" };
		for (int i = 0; i < bad.length; i++) {
			try {
				new JsonObject(bad[i]);
				fail("parsed " + bad[i]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
