/*
 * Splits on '&' and decodes each side with URLDecoder. Empty segments are skipped, and a later
 * duplicate name replaces an earlier one.
 */
package com.garrara.parser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Turns a query string such as "a=1&b=x%20y" (or "b=x+y") into a HashMap of decoded names and values.
 */
public class CabParseTypeQString implements ICabParser {
	@Override
	public Object excute(Object rawData) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (String pair : ((String) rawData).split("&")) {
			if (pair.isEmpty()) continue;
			// Only the first '=' splits the pair, so "k=a=b" gives the value "a=b". A segment
			// without '=' maps to an empty value.
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
		return map;
	}
}
