/*
 * Forwards every scroll change, after WebView's own handling, to at most one callback. Setting
 * another callback replaces it, and null stops the reports.
 */
package com.garrara.rainbowbr.views.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that reports its scroll position to one callback.
 */
public class ObservableWebView extends WebView {
	public interface OnScrollChangedCallback {
		void onScroll(int left, int top);
	}

	private OnScrollChangedCallback mOnScrollChangedCallback;

	public ObservableWebView(Context context) {
		super(context);
	}

	/**
	 * This constructor is used when the view is inflated from an XML layout.
	 */
	public ObservableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
		mOnScrollChangedCallback = callback;
	}

	@Override
	protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
		super.onScrollChanged(left, top, oldLeft, oldTop);
		if (mOnScrollChangedCallback != null) mOnScrollChangedCallback.onScroll(left, top);
	}
}
