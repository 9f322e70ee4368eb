/*
 * Collects a request through chained setters and runs it in execute on the calling thread. execute
 * builds the URL from host, path and encoded parameters, and when allowed it sends cookies from
 * and stores cookies in android.webkit.CookieManager. The response becomes a map with "type" and
 * "data" keys. HTTP and I/O failures become a data map with succ, code and msg rather than an
 * exception. Every map passes through the optional filter before getResult returns it.
 */
package com.garrara.network.http;

import android.webkit.CookieManager;

import com.garrara.parser.CabParseTypeJSON;
import com.garrara.parser.ICabParser;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The request that CabTaskDelegate runs: URL host + "/" + path, GET with the parameters in the
 * query, or POST with them form-encoded or as a JSON body.
 */
public class CabTaskModel implements ICabTaskModel {
	private CabHttpMethod mMethod = CabHttpMethod.GET;
	private String mHost = "";
	private String mPath = "";
	/**
	 * getParam returns this map itself, so changes made through it alter the request; repeated
	 * names overwrite earlier values.
	 */
	private final Map<String, Object> mParam = new HashMap<String, Object>();
	private CabEncodingType mEncoding = CabEncodingType.FORM;
	private final Map<String, Object> mUserInfo = new HashMap<String, Object>();
	private boolean mGettableCookie = true;
	private ICabReceiveDataFilter mFilter;
	private CabParserSourceType mSourceType = CabParserSourceType.TEXT;
	private ICabParser mParser;
	/**
	 * Written once, at the very end of execute; null before that.
	 */
	private HashMap<String, Object> mResult;

	@Override
	public ICabTaskModel setHttpMethod(CabHttpMethod method) {
		mMethod = method;
		return this;
	}

	@Override
	public ICabTaskModel setHost(String host) {
		mHost = host;
		return this;
	}

	@Override
	public ICabTaskModel addPath(String path) {
		if (path != null && !path.isEmpty())
			mPath = mPath.isEmpty() ? path : trimSlashes(mPath, false) + "/" + trimSlashes(path, true);
		return this;
	}

	@Override
	public ICabTaskModel setParam(Map<String, ?> params) {
		mParam.putAll(params);
		return this;
	}

	@Override
	public ICabTaskModel setParam(String name, Object value) {
		mParam.put(name, value);
		return this;
	}

	@Override
	public ICabTaskModel setParamEncoding(CabEncodingType encoding) {
		mEncoding = encoding;
		return this;
	}

	@Override
	public ICabTaskModel setUserInfo(Map<String, ?> userInfo) {
		mUserInfo.putAll(userInfo);
		return this;
	}

	@Override
	public ICabTaskModel setUserInfo(String name, Object value) {
		mUserInfo.put(name, value);
		return this;
	}

	@Override
	public ICabTaskModel setGettableCookie(boolean gettable) {
		mGettableCookie = gettable;
		return this;
	}

	@Override
	public ICabTaskModel setReceiveDataFilter(ICabReceiveDataFilter filter) {
		mFilter = filter;
		return this;
	}

	@Override
	public ICabTaskModel setParserSourceType(CabParserSourceType type) {
		mSourceType = type;
		return this;
	}

	@Override
	public ICabTaskModel setParser(ICabParser parser) {
		mParser = parser;
		return this;
	}

	@Override
	public String getHost() {
		return mHost;
	}

	@Override
	public String getPath() {
		return mPath;
	}

	@Override
	public Map<String, Object> getParam() {
		return mParam;
	}

	@Override
	public Object getUserInfo(String name) {
		return mUserInfo.get(name);
	}

	@Override
	public HashMap<String, Object> getResult() {
		return mResult;
	}

	private static String trimSlashes(String text, boolean leading) {
		// Removes the whole run of slashes at one end only; for example "x//" becomes "x" when
		// leading is false.
		return leading ? text.replaceFirst("^/+", "") : text.replaceFirst("/+$", "");
	}

	private String encodeParams() throws UnsupportedEncodingException {
		StringBuilder query = new StringBuilder();
		// Follows HashMap order, so parameter order in the query is not fixed. A null value gives
		// "name=", and other values go through String.valueOf before URLEncoder, which encodes
		// spaces as '+'.
		for (Map.Entry<String, Object> entry : mParam.entrySet()) {
			if (query.length() > 0) query.append('&');
			query.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(entry.getValue() == null ? "" : URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
		}
		return query.toString();
	}

	/** Runs the request on the calling thread and sets the result, passed through the filter. */
	void execute() {
		HashMap<String, Object> result = new HashMap<String, Object>();
		HttpURLConnection connection = null;
		try {
			// Always puts exactly one slash between host and path, whatever either side carries.
			// With an empty path the URL still ends in "/".
			String url = trimSlashes(mHost, false) + "/" + trimSlashes(mPath, true);
			String query = encodeParams();
			// GET appends the query, using '&' when the host or path already holds a '?'. POST
			// keeps the query for the form body instead.
			if (mMethod == CabHttpMethod.GET && !query.isEmpty())
				url += (url.contains("?") ? "&" : "?") + query;
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Allows 15 s to connect and 30 s to read. A timeout arrives as an IOException and
			// becomes a fail result with code -1.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod(mMethod.name());
			if (mGettableCookie) {
				// The cookie is looked up for the full URL, query included, before anything is
				// sent.
				String cookie = CookieManager.getInstance().getCookie(url);
				if (cookie != null) connection.setRequestProperty("Cookie", cookie);
			}
			if (mMethod == CabHttpMethod.POST) {
				byte[] body;
				if (mEncoding == CabEncodingType.JSON) {
					connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					// The JSON body is built from the whole parameter map; the form case reuses
					// the query string built above.
					body = new JSONObject(mParam).toString().getBytes(StandardCharsets.UTF_8);
				} else {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					body = query.getBytes(StandardCharsets.UTF_8);
				}
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}
			// An unreachable host throws here or at getOutputStream, and the catch below turns
			// that into a fail result.
			int status = connection.getResponseCode();
			if (mGettableCookie) {
				// Stores each Set-Cookie value separately for the request URL. Names are compared
				// case-insensitively, and the null key of the status line never matches.
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
					for (String cookie : header.getValue()) CookieManager.getInstance().setCookie(url, cookie);
				}
			}
			// Any status outside 200–299 is a fail and the body is not read; 404, for example,
			// gives data {succ: false, code: 404, msg: the reason phrase}.
			if (status / 100 != 2) {
				result.put("type", "fail");
				result.put("data", failure(status, connection.getResponseMessage()));
			} else {
				InputStream in = connection.getInputStream();
				result.put("type", "success");
				// Only this combination hands the raw stream to mParser. Every other case reads
				// the whole body as UTF-8 and converts it with textOrObject, so a parser set with
				// TEXT is not consulted.
				if (mSourceType == CabParserSourceType.INTPUT_STREAM && mParser != null) {
					result.put("data", mParser.excute(in));
				} else {
					result.put("data", textOrObject(readText(in)));
				}
				in.close();
			}
		} catch (IOException e) {
			result.put("type", "fail");
			// I/O failures use code -1 and the exception's toString as msg, which sets them apart
			// from HTTP statuses.
			result.put("data", failure(-1, e.toString()));
		} finally {
			if (connection != null) connection.disconnect();
		}
		// Both success and fail maps pass through the filter, and the filter's return value, not
		// the original map, becomes the result.
		mResult = mFilter != null ? mFilter.correctRecieveData(result) : result;
	}

	private static HashMap<String, Object> failure(int code, String msg) {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("succ", false);
		data.put("code", code);
		data.put("msg", msg);
		return data;
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Buffers the whole body before decoding, so a multi-byte character split across reads
		// still decodes intact.
		for (int n; (n = in.read(buffer)) != -1;) bytes.write(buffer, 0, n);
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/** A JSON object becomes a HashMap; any other text stays a String. */
	private static Object textOrObject(String text) {
		// Only text that starts with '{' after trimming is tried as JSON. An array such as "[1]",
		// or malformed object text, stays a String.
		if (text.trim().startsWith("{")) {
			try {
				return new CabParseTypeJSON().excute(text);
			} catch (IllegalArgumentException e) {
				return text;
			}
		}
		return text;
	}
}
