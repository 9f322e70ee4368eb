/*
 * CabTaskModel.execute reads this only for POST; GET always puts parameters in the query.
 */
package com.garrara.network.http;

/**
 * How POST parameters are sent: form-encoded (the default) or as a JSON body.
 */
public enum CabEncodingType {
	FORM, JSON
}
