/*
 * CabTaskModel.execute calls this on the request thread and stores what it returns.
 */
package com.garrara.network.http;

import java.util.HashMap;

/**
 * Gets every result ({"type": "success"|"fail", "data": ...}) before the handler; its return is the result.
 */
public interface ICabReceiveDataFilter {
	HashMap<String, Object> correctRecieveData(HashMap<String, Object> result);
}
