package com.garrara.rainbowbr.schememgr;

import android.net.Uri;

import com.garrara.parser.CabParseTypeJSON;

import java.util.HashMap;

/**
 * Reads a cab://&lt;component&gt;/&lt;method&gt;?&lt;URL-encoded JSON object&gt; URL.
 */
public class CabParserURLAdapter {
	private String mComponentKey;
	private String mMethodName;
	private HashMap<String, Object> mParam;

	@SuppressWarnings("unchecked")
	public void parseURL(String url) {
		Uri uri = Uri.parse(url);
		mComponentKey = uri.getHost();
		String path = uri.getPath();
		// Every slash is removed, so "/putLog" gives "putLog" and "/a/b" gives "ab".
		mMethodName = path == null ? "" : path.replace("/", "");
		String query = uri.getEncodedQuery();
		if (query == null || query.isEmpty()) {
			mParam = new HashMap<String, Object>();
		} else {
			// Uri.decode leaves '+' alone, so "a+b" survives decoding. With no query the map is
			// empty, never null.
			mParam = (HashMap<String, Object>) new CabParseTypeJSON().excute(Uri.decode(query));
		}
	}

	public String getComponentKey() {
		return mComponentKey;
	}

	public String getMethodName() {
		return mMethodName;
	}

	public HashMap<String, Object> getParam() {
		return mParam;
	}
}
