/*
 * Creates request models and runs them off the main thread, reporting back through an Android
 * Handler.
 */
package com.garrara.network.http;

import android.os.Handler;

public interface ICabTaskDelegate {
	ICabTaskModel getModelInstance();

	/** Runs the request off the main thread, then hands the handler a Message whose obj is the model. */
	void sendRequest(ICabTaskModel model, Handler handler);
}
