/*
 * Parses with org.json and rebuilds the result recursively, so callers receive only java.util and
 * boxed types, never JSONObject, JSONArray or JSONObject.NULL.
 */
package com.garrara.parser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Turns JSON text into plain Java values: objects as HashMap, arrays as ArrayList, integral numbers
 * as Integer, other numbers as Double, booleans as Boolean, null as null.
 * Text that is not JSON raises an IllegalArgumentException.
 */
public class CabParseTypeJSON implements ICabParser {
	@Override
	public Object excute(Object rawData) {
		try {
			// nextValue reads one value of any kind, so "3" gives Integer 3 and a quoted text
			// gives a String. Input that is not a String fails the cast with ClassCastException.
			return toJava(new JSONTokener((String) rawData).nextValue());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static Object toJava(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, toJava(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toJava(array.get(i)));
			}
			return list;
		}
		// Integral values that fit in an int become Integer. Larger ones, such as 3000000000, fail
		// the intValue check and fall through to Double 3.0E9.
		if ((value instanceof Integer || value instanceof Long) && ((Number) value).intValue() == ((Number) value).longValue()) {
			return ((Number) value).intValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		// Only JSONObject.NULL maps to null; strings and booleans pass through unchanged.
		return value == JSONObject.NULL ? null : value;
	}
}
