/*
 * execute passes the constant's name to HttpURLConnection.setRequestMethod.
 */
package com.garrara.network.http;

public enum CabHttpMethod {
	GET, POST
}
