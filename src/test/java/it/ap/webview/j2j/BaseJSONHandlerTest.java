package it.ap.webview.j2j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BaseJSONHandlerTest {

	static class Point {
		int x = 1;
		String name = "p";
		static int ignored = 2;
	}

	@Test
	public void encodesValuesListsMapsAndObjects() {
		assertEquals("\"q\\\"b\\\\c\\u0001\\n\\u00E9\\u20AC'\"", BaseJSONHandler.encode("q\"b\\c\u0001\n\u00e9\u20ac'"));
		final Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		map.put("list", Arrays.asList(1, "x", null, true, 2.5));
		map.put(7, Collections.singletonMap("in", 3L));
		assertEquals("{\"list\":[1,\"x\",null,true,2.5],\"7\":{\"in\":3}}", BaseJSONHandler.encode((Object) map));
		assertEquals("null", BaseJSONHandler.encode((Object) null));
		assertEquals("{\"x\":1,\"name\":\"p\"}", BaseJSONHandler.encode(new Point()));
	}

	@Test
	public void parsesNestedMapsAndLists() throws Exception {
		final Map<String, Object> map = BaseJSONHandler.parseMap(
			"{ \"a\": [1, 2.5, \"x\\ny\\u00e9\", true, null], \"b\": {\"c\": false}, 'd': -3, \"e\": []}");
		assertEquals(Arrays.asList(1, 2.5, "x\ny\u00e9", true, null), map.get("a"));
		assertEquals(Collections.singletonMap("c", false), map.get("b"));
		assertEquals(-3, map.get("d"));
		assertEquals(Collections.emptyList(), map.get("e"));
		final List<Object> list = BaseJSONHandler.parseArray("[\"s\", {}]");
		assertEquals(Arrays.asList("s", Collections.emptyMap()), list);
	}

	@Test
	public void decodesNumbersAndDates() throws Exception {
		final Map<String, Object> map = BaseJSONHandler.parseMap(
			"{\"neg\": -1.5, \"ms\": 1700000000123, \"lat\": 45.123456789, \"n\": 3, \"cents\": 0.1}");
		assertEquals(-1.5, map.get("neg"));
		assertEquals(1700000000123L, map.get("ms"));
		assertEquals(45.123456789, map.get("lat"));
		assertEquals(Double.valueOf(3), BaseJSONHandler.decodeDouble(map.get("n")));
		assertEquals(Float.valueOf(3), BaseJSONHandler.decodeFloat(map.get("n")));
		assertEquals(Long.valueOf(3), BaseJSONHandler.decodeLong(map.get("n")));
		assertEquals(new BigDecimal("0.1"), BaseJSONHandler.decodeBigDecimal(map.get("cents")));

		// dates go as javascript's toISOString gives them, and come back with their zone
		final Date date = new Date((Long) map.get("ms"));
		assertEquals("\"2023-11-14T22:13:20.123Z\"", BaseJSONHandler.encode(date));
		assertEquals(date, BaseJSONHandler.decodeDate(BaseJSONHandler.parse(BaseJSONHandler.encode(date))));
		assertEquals(date, BaseJSONHandler.decodeDate("2023-11-14T23:13:20.123+01:00"));
	}

	@Test
	public void malformedTextThrows() {
		for (String bad: new String[] { "{\"a\" 1}", "[1 2]", "\"open", "{\"a\":1 \"b\":2}" }) {
			try {
				BaseJSONHandler.parse(bad);
				fail(bad);
			} catch (BaseJSONHandler.JSONException e) {
				// expected
			}
		}
	}
}
