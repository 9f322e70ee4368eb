/*
 * Checks percent and plus decoding, encoded separators inside a value, and an empty value.
 */
package com.garrara.parser;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;

public class CabParseTypeQStringTest {
	@Test
	@SuppressWarnings("unchecked")
	public void decodesNamesAndValues() {
		// The value of c holds encoded '=' and ',' that must not split it, and '+' decodes to a
		// space.
		HashMap<String, String> map = (HashMap<String, String>) new CabParseTypeQString().excute("a=1&b=x%20y&c=CN%3DTest%2C+O%3DBank&d=");
		assertEquals("1", map.get("a"));
		assertEquals("x y", map.get("b"));
		assertEquals("CN=Test, O=Bank", map.get("c"));
		assertEquals("", map.get("d"));
		assertEquals(4, map.size());
	}
}
