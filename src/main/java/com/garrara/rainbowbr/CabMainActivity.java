package com.garrara.rainbowbr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garrara.rainbowbr.components.CabBankXComponent;
import com.garrara.rainbowbr.components.appprotect.CabAppProtectComponent;
import com.garrara.rainbowbr.components.basic.CabBasicComponent;
import com.garrara.rainbowbr.components.draftcontract.CabDContractComponent;
import com.garrara.rainbowbr.components.droidx.CabDroidXComponent;
import com.garrara.rainbowbr.components.inisafilter.CabInisaFilterComponents;
import com.garrara.rainbowbr.components.nfilter.CabNFilterComponent;
import com.garrara.rainbowbr.components.photoswipe.CabPhotoSwipeComponent;
import com.garrara.rainbowbr.schememgr.CabSchemeManager;
import com.garrara.rainbowbr.views.webview.ObservableWebView;

import java.util.HashMap;

/**
 * Hosts the bank's web page and routes its cab:// calls to the native components. Settings come
 * from the launching Intent's extras: homeURL and the hosts and paths of the bank's APIs.
 */
public class CabMainActivity extends Activity {
	/**
	 * Each key is read as a String extra; an absent one is stored as null rather than left out of
	 * the map.
	 */
	static final String[] URL_INFO_KEYS = {"apInitHost", "apInitPath", "apVerifyHost", "apVerifyPath", "publicKeyHost", "publicKeyPath"};

	private final CabSchemeManager mSchemeManager = new CabSchemeManager();
	private ObservableWebView mWebView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RelativeLayout root = new RelativeLayout(this);
		mWebView = new ObservableWebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		root.addView(mWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(root);

		String homeURL = getIntent().getStringExtra("homeURL");
		HashMap<String, String> urlInfo = new HashMap<String, String>();
		for (String key : URL_INFO_KEYS) {
			urlInfo.put(key, getIntent().getStringExtra(key));
		}
		// Kept in a variable because the same instance is both registered and handed to
		// CabInisaFilterComponents, so the two share it.
		CabNFilterComponent nfilter = new CabNFilterComponent(this, urlInfo);
		mSchemeManager.registerComponent(CabBasicComponent.COMPONENT_KEY, new CabBasicComponent(this, homeURL));
		mSchemeManager.registerComponent(CabAppProtectComponent.COMPONENT_KEY, new CabAppProtectComponent(this, urlInfo));
		mSchemeManager.registerComponent(CabPhotoSwipeComponent.COMPONENT_KEY, new CabPhotoSwipeComponent(this));
		mSchemeManager.registerComponent(CabDroidXComponent.COMPONENT_KEY, new CabDroidXComponent(this));
		mSchemeManager.registerComponent(CabNFilterComponent.COMPONENT_KEY, nfilter);
		mSchemeManager.registerComponent(CabInisaFilterComponents.COMPONENT_KEY, new CabInisaFilterComponents(this, nfilter));
		mSchemeManager.registerComponent(CabDContractComponent.COMPONENT_KEY, new CabDContractComponent(this));

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(CabSchemeManager.SCHEME)) {
					mSchemeManager.callURL(url, view);
					return true;
				}
				// Every other URL is announced to all components and then left for the WebView to
				// load.
				for (CabBankXComponent component : mSchemeManager.getComponents()) {
					component.changeWebPageUrl(url);
				}
				return false;
			}
		});
		// Without homeURL the WebView stays empty, though the components are still registered.
		if (homeURL != null) mWebView.loadUrl(homeURL);
	}

	public CabSchemeManager getSchemeManager() {
		return mSchemeManager;
	}

	@Override
	public void onBackPressed() {
		boolean handled = false;
		for (CabBankXComponent component : mSchemeManager.getComponents()) {
			// The |= operator calls every component even after one has handled the press. Only
			// when none did does the default Back run, which finishes the Activity.
			handled |= component.onBackPressed(mWebView);
		}
		if (!handled) super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every component receives every result, whatever the requestCode, and must pick out its
		// own.
		for (CabBankXComponent component : mSchemeManager.getComponents()) {
			component.onActivityResult(requestCode, resultCode, data, mWebView);
		}
	}
}
