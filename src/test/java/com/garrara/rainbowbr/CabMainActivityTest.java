package com.garrara.rainbowbr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garrara.rainbowbr.schememgr.CabParserURLAdapter;
import com.garrara.rainbowbr.views.webview.ObservableWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CabMainActivityTest {
	@Test
	public void startLoadsHomeAndRoutesCabUrls() {
		// The shadow WebView only records the home URL it was asked to load, so nothing needs to
		// answer it.
		CabPage page = new CabPage("homeURL", "http://127.0.0.1:1/index.html");
		assertTrue(page.root() instanceof RelativeLayout);
		assertTrue(page.webView instanceof ObservableWebView);
		assertTrue(page.webView.getSettings().getJavaScriptEnabled());
		assertEquals("http://127.0.0.1:1/index.html", page.lastUrl());

		WebViewClient client = shadowOf(page.webView).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(page.webView, CabPage.url("basic", "showToast", "{\"msg\":\"routed\"}")));
		assertEquals("routed", ShadowToast.getTextOfLatestToast());
		// A non-cab URL returns false, so the WebView would load it itself.
		assertFalse(client.shouldOverrideUrlLoading(page.webView, "http://127.0.0.1:1/next.html"));
		// callURL reports true for an existing method, and false for an unknown method or an
		// unknown component key.
		assertTrue(page.activity.getSchemeManager().callURL(CabPage.url("basic", "hideProgress", null), page.webView));
		assertFalse(page.activity.getSchemeManager().callURL(CabPage.url("basic", "noSuchMethod", null), page.webView));
		assertFalse(page.activity.getSchemeManager().callURL(CabPage.url("nosuch", "showToast", null), page.webView));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void urlAdapterGivesJavaTypes() {
		CabParserURLAdapter adapter = new CabParserURLAdapter();
		// Covers each JSON type: 3 becomes Integer, 1.5 Double, nested object and array HashMap
		// and ArrayList, and null a present key with a null value. "a+b &c" must survive encoding
		// and decoding.
		adapter.parseURL(CabPage.url("basic", "putLog", "{\"i\":3,\"d\":1.5,\"b\":true,\"s\":\"a+b &c\",\"o\":{\"k\":[1,\"x\"]},\"n\":null}"));
		assertEquals("basic", adapter.getComponentKey());
		assertEquals("putLog", adapter.getMethodName());
		HashMap<String, Object> param = adapter.getParam();
		assertEquals(3, param.get("i"));
		assertEquals(1.5, param.get("d"));
		assertEquals(true, param.get("b"));
		assertEquals("a+b &c", param.get("s"));
		ArrayList<Object> list = (ArrayList<Object>) ((Map<String, Object>) param.get("o")).get("k");
		assertEquals(1, list.get(0));
		assertEquals("x", list.get(1));
		assertTrue(param.containsKey("n"));
		assertNull(param.get("n"));

		// A URL without a query gives an empty map.
		adapter.parseURL("cab://basic/finish");
		assertEquals("finish", adapter.getMethodName());
		assertTrue(adapter.getParam().isEmpty());
	}
}
