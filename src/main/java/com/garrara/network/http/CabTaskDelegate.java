/*
 * Runs each request on a new thread, then sends the finished model to the given Handler as a
 * Message with what 0. It casts the model, so it must come from getModelInstance.
 */
package com.garrara.network.http;

import android.os.Handler;

public class CabTaskDelegate implements ICabTaskDelegate {
	@Override
	public ICabTaskModel getModelInstance() {
		return new CabTaskModel();
	}

	@Override
	public void sendRequest(final ICabTaskModel model, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				((CabTaskModel) model).execute();
				handler.sendMessage(handler.obtainMessage(0, model));
			}
		}).start();
	}
}
