/*
 * Tests the photoswipe component, which puts a fullscreen WebView over the page and reports the
 * shown index when it closes. open checks that fullscreenMode adds exactly one child to the root
 * view and loads the given URL with the index appended as a query parameter. The tests then close
 * the fullscreen view either from its own page or with the back key.
 */
package com.garrara.rainbowbr.components.photoswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.garrara.rainbowbr.CabPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CabPhotoSwipeComponentTest {
	private static final String OPEN = "{\"instanceName\":\"app\",\"callbackName\":\"closed\",\"url\":\"http://127.0.0.1:1/photos.html\",\"index\":2}";

	private WebView open(CabPage page) {
		int before = page.root().getChildCount();
		page.call("photoswipe", "fullscreenMode", OPEN);
		assertEquals(before + 1, page.root().getChildCount());
		WebView fullscreen = (WebView) page.root().getChildAt(before);
		assertEquals("http://127.0.0.1:1/photos.html?index=2", shadowOf(fullscreen).getLastLoadedUrl());
		return fullscreen;
	}

	@Test
	public void fullscreenPageSetsIndexAndCloseAnswersIt() throws Exception {
		CabPage page = new CabPage();
		WebView fullscreen = open(page);
		// Calls from the fullscreen page go through that WebView's own client, so the test feeds
		// them to it directly.
		shadowOf(fullscreen).getWebViewClient().shouldOverrideUrlLoading(fullscreen, CabPage.url("photoswipe", "setFSModeIndex", "{\"index\":5}"));
		shadowOf(fullscreen).getWebViewClient().shouldOverrideUrlLoading(fullscreen, CabPage.url("photoswipe", "fullscreenModeClose", "{}"));
		assertEquals(1, page.root().getChildCount());
		JSONObject answer = page.answer("app", "closed");
		assertEquals(0, answer.getInt("ret"));
		assertEquals(5, answer.getJSONObject("detail").getInt("index"));
	}

	@Test
	public void backKeyClosesFullscreen() throws Exception {
		CabPage page = new CabPage();
		open(page);
		page.activity.onBackPressed();
		assertEquals(1, page.root().getChildCount());
		// Closed by the back key, the answer's index is 0 rather than the opening index 2, and the
		// activity itself stays open.
		assertEquals(0, page.answer("app", "closed").getJSONObject("detail").getInt("index"));
		assertFalse(page.activity.isFinishing());
	}
}
