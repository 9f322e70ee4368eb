/*
 * In CabTaskModel every setter returns the model itself, so a request can be built in one chained
 * expression and then given to ICabTaskDelegate.sendRequest.
 */
package com.garrara.network.http;

import com.garrara.parser.ICabParser;

import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP request and, once it has run, its result.
 */
public interface ICabTaskModel {
	ICabTaskModel setHttpMethod(CabHttpMethod method);

	ICabTaskModel setHost(String host);

	ICabTaskModel addPath(String path);

	ICabTaskModel setParam(Map<String, ?> params);

	ICabTaskModel setParam(String name, Object value);

	ICabTaskModel setParamEncoding(CabEncodingType encoding);

	ICabTaskModel setUserInfo(Map<String, ?> userInfo);

	ICabTaskModel setUserInfo(String name, Object value);

	ICabTaskModel setGettableCookie(boolean gettable);

	ICabTaskModel setReceiveDataFilter(ICabReceiveDataFilter filter);

	ICabTaskModel setParserSourceType(CabParserSourceType type);

	ICabTaskModel setParser(ICabParser parser);

	String getHost();

	String getPath();

	/**
	 * CabTaskModel returns its live map, so changes made through it affect the request.
	 */
	Map<String, Object> getParam();

	Object getUserInfo(String name);

	/** {"type": "success"|"fail", "data": ...}; null until the request has run. */
	HashMap<String, Object> getResult();
}
