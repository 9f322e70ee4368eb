/*
 * Base for components that a WebView page drives. The back-key and activity-result hooks return
 * false and changeWebPageUrl does nothing unless a subclass overrides them. Subclasses set
 * mActivity, which the resource helpers pass to CabR, and call postLoadUrl to send a result to a
 * JavaScript function in the page.
 */
package com.garrara.rainbowbr.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.webkit.WebView;

import com.garrara.convenience.CabR;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class CabBankXComponent {
	/**
	 * Set by each subclass constructor; getString and getDrawable resolve resources against it, so
	 * it must be non-null before they run.
	 */
	protected Activity mActivity;


	/**
	 * CabBasicComponent overrides this to forward the key to the page and return true.
	 */
	public Boolean onBackPressed(WebView webview) {
		return false;
	}

	public Boolean onActivityResult(int requestCode, int resultCode, Intent data, WebView webview) {
		return false;
	}

	public void changeWebPageUrl(String url){

	}

	protected String getString(String resourceName) {
		return CabR.getString(mActivity, resourceName);
	}

	protected Drawable getDrawable(String resourceName) {
		return CabR.getDrawable(mActivity, resourceName);
	}
	
	/**
	 * Runs on the WebView's message queue so that loadUrl happens on the view's thread from any
	 * caller. For example, insName "app", callName "done", ret 0 and detail {a=1} load
	 * "javascript:app.done({"ret":0,"detail":{"a":1}});", though key order follows the HashMap.
	 */
	protected void postLoadUrl(final WebView webView, final String insName, final String callName, final int ret, final Map<String, Object> detail){
		webView.post(new Runnable() {
			@Override
			public void run() {
				String format = new StringBuilder()
						.append("javascript:")
						.append(insName).append(".").append(callName).append("(%s);")
						.toString();
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("ret", ret);
				// When detail is null the page object carries only ret.
				if(detail != null)
					data.put("detail", detail);
				webView.loadUrl(String.format(format, new Gson().toJson(data)));
			}
		});
	}
}
