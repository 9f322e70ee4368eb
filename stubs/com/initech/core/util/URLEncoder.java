/*
 * Stand-in for the closed certificate SDK's URL encoder (com.initech), which no package registry
 * serves; it hands on to java.net.URLEncoder.
 */
package com.initech.core.util;

import java.io.UnsupportedEncodingException;

public class URLEncoder {
	public static String encode(String text, String encoding) throws UnsupportedEncodingException {
		return java.net.URLEncoder.encode(text, encoding);
	}
}
