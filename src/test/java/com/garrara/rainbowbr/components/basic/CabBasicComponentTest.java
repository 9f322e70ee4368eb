/*
 * Checks the basic component's page commands. Each command is sent with page.call under the name
 * basic and judged by the shadowed dialogs, toasts, logs, intents and web view URLs it leaves
 * behind. Most tests need only a fresh CabPage. The sendRequest tests also start a local
 * CabPage.Server, then read the answer passed to the page's app.done callback together with the
 * request the server recorded.
 */
package com.garrara.rainbowbr.components.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.garrara.convenience.CabR;
import com.garrara.rainbowbr.CabPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CabBasicComponentTest {
	/**
	 * Set only by the sendRequest tests, so tearDown stops it only when a test created one.
	 */
	private CabPage.Server server;

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	@Test
	public void startLoadsHomeAndGoIntroPageLoadsItAgain() {
		// The homeURL setting is the page loaded at start.
		CabPage page = new CabPage("homeURL", "http://127.0.0.1:1/home");
		assertEquals("http://127.0.0.1:1/home", page.lastUrl());
		// Loading another page first shows that goIntroPage really loads the home URL again,
		// rather than the first load simply remaining the last one.
		page.webView.loadUrl("about:blank");
		page.call("basic", "goIntroPage", null);
		assertEquals("http://127.0.0.1:1/home", page.lastUrl());
	}

	@Test
	public void showProgressUsesMessageOrDefaultAndStyle() {
		CabPage page = new CabPage();
		// msg gives the text, and options.isSpinner picks the spinner style.
		page.call("basic", "showProgress", "{\"msg\":\"loading\",\"options\":{\"isSpinner\":true}}");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("loading", shadowOf(dialog).getMessage().toString());
		assertEquals(ProgressDialog.STYLE_SPINNER, shadowOf(dialog).getProgressStyle());

		// With no argument, the dialog falls back to the default Korean wait message and the
		// horizontal style.
		page.call("basic", "showProgress", null);
		ProgressDialog second = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("잠시만 기다려 주세요…", shadowOf(second).getMessage().toString());
		assertEquals(ProgressDialog.STYLE_HORIZONTAL, shadowOf(second).getProgressStyle());
		page.call("basic", "hideProgress", null);
		assertFalse(second.isShowing());
		// hideProgress both dismisses the dialog and clears mProgress.
		assertNull(page.component(CabBasicComponent.class).mProgress);
	}

	@Test
	public void customProgressShowsTurningImageAndHides() {
		CabPage page = new CabPage();
		page.call("basic", "showCustomProgress", null);
		CabLoadingDialog loading = page.component(CabBasicComponent.class).mLoadingDialog;
		assertTrue(loading.isShowing());
		// The loading_img view carries an animation while the dialog shows.
		assertNotNull(loading.getContentView().findViewById(CabR.getId(page.activity, "loading_img")).getAnimation());
		page.call("basic", "hideCustomProgress", null);
		assertFalse(loading.isShowing());
		// hidden before the posted show has run
		shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, CabPage.url("basic", "showCustomProgress", null));
		page.call("basic", "hideCustomProgress", null);
		assertFalse(loading.isShowing());
	}

	@Test
	public void showToastShortLongOrNone() {
		CabPage page = new CabPage();
		// Without options, the toast is short.
		page.call("basic", "showToast", "{\"msg\":\"hi\"}");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		page.call("basic", "showToast", "{\"msg\":\"long\",\"options\":{\"isLengthLong\":true}}");
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		// An argument with no msg shows no toast, so only the two earlier toasts are counted.
		page.call("basic", "showToast", "{}");
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void putLogUsesTagAndLevel() {
		CabPage page = new CabPage();
		// options.tag becomes the log tag, and level w maps to Log.WARN.
		page.call("basic", "putLog", "{\"msg\":\"m1\",\"options\":{\"tag\":\"bank\",\"level\":\"w\"}}");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("bank");
		assertEquals(1, logs.size());
		assertEquals(Log.WARN, logs.get(0).type);
		assertEquals("m1", logs.get(0).msg);
	}

	@Test
	public void backKeyCallsPageInstanceAndActivityStays() {
		CabPage page = new CabPage();
		// The back key is handed to the page under the instance name set here. It runs
		// app._backKeyPress() in the web view instead of closing the activity.
		page.call("basic", "setInstanceName", "{\"instanceName\":\"app\"}");
		page.activity.onBackPressed();
		CabPage.idle();
		assertEquals("javascript:app._backKeyPress();", page.lastUrl());
		assertFalse(page.activity.isFinishing());
	}

	@Test
	public void finishClosesActivity() {
		CabPage page = new CabPage();
		page.call("basic", "finish", null);
		assertTrue(page.activity.isFinishing());
	}

	@Test
	public void createShortcutBroadcastsInstall() {
		CabPage page = new CabPage();
		// shortcutName becomes the shortcut's name, appType becomes an extra of the launch intent,
		// and iconName becomes the drawable icon of the install broadcast.
		page.call("basic", "createShortcut", "{\"shortcutName\":\"Bank\",\"appType\":\"A\",\"iconName\":\"ic_launcher\"}");
		List<Intent> sent = shadowOf(page.activity.getApplication()).getBroadcastIntents();
		Intent add = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
		assertEquals("Bank", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("A", ((Intent) add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("appType"));
		Intent.ShortcutIconResource icon = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		// iconName is resolved as a drawable in the app's own package.
		assertEquals("com.garrara.rainbowbr:drawable/ic_launcher", icon.resourceName);
	}

	@Test
	public void externOpenURLAddsHttp() {
		CabPage page = new CabPage();
		page.call("basic", "externOpenURL", "{\"url\":\"example.test/a\"}");
		Intent intent = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.test/a", intent.getDataString());
		page.call("basic", "externOpenURL", "{\"url\":\"https://example.test\"}");
		assertEquals("https://example.test", shadowOf(page.activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void sendRequestGetAndPostAnswerWithCallbackId() throws Exception {
		server = new CabPage.Server();
		// The server returns this body to every request, and its fields come back as the answer's
		// detail.
		server.body = "{\"name\":\"kim\",\"n\":3}";
		CabPage page = new CabPage();
		// With no method the request is a GET, and param is sent as the query string, here a=1.
		page.call("basic", "sendRequest", "{\"host\":\"" + server.host() + "\",\"path\":\"api/get\",\"param\":{\"a\":1},"
				+ "\"instanceName\":\"app\",\"callback\":\"done\",\"callbackID\":\"c1\"}");
		JSONObject answer = page.answer("app", "done");
		assertEquals(0, answer.getInt("ret"));
		assertEquals("kim", answer.getJSONObject("detail").getString("name"));
		assertEquals(3, answer.getJSONObject("detail").getInt("n"));
		// The callbackID comes back in the detail as _callbackID, so answers to different requests
		// can be told apart.
		assertEquals("c1", answer.getJSONObject("detail").getString("_callbackID"));
		assertEquals("GET", server.requests.get(0).method);
		assertEquals("/api/get", server.requests.get(0).path);
		assertEquals("a=1", server.requests.get(0).query);

		// method "post" in lower case still gives a POST. With no contentType, param is sent
		// form-encoded, so the space in "x y" becomes +.
		page.call("basic", "sendRequest", "{\"method\":\"post\",\"host\":\"" + server.host() + "\",\"path\":\"form\",\"param\":{\"a\":\"x y\"},"
				+ "\"instanceName\":\"app\",\"callback\":\"done\",\"callbackID\":\"c2\"}");
		assertEquals("c2", page.answer("app", "done").getJSONObject("detail").getString("_callbackID"));
		assertEquals("POST", server.requests.get(1).method);
		assertEquals("a=x+y", server.requests.get(1).body);

		// A contentType of application/JSON, upper case letters included, sends param as a JSON
		// body that keeps null values and nested objects.
		page.call("basic", "sendRequest", "{\"method\":\"POST\",\"host\":\"" + server.host() + "\",\"path\":\"json\",\"param\":{\"a\":2,\"b\":null,\"c\":{\"d\":1}},"
				+ "\"contentType\":\"application/JSON\",\"instanceName\":\"app\",\"callback\":\"done\",\"callbackID\":\"c3\"}");
		page.answer("app", "done");
		assertTrue(server.requests.get(2).contentType.startsWith("application/json"));
		JSONObject sent = new JSONObject(server.requests.get(2).body);
		assertEquals(2, sent.get("a"));
		assertTrue(sent.isNull("b"));
		assertEquals(1, sent.getJSONObject("c").get("d"));
	}

	@Test
	public void sendRequestFailuresAnswerMinusOne() throws Exception {
		server = new CabPage.Server();
		// Every reply is a 404. That answers ret -1, with the status as code and succ false.
		server.status = 404;
		CabPage page = new CabPage();
		page.call("basic", "sendRequest", "{\"host\":\"" + server.host() + "\",\"path\":\"none\",\"instanceName\":\"app\",\"callback\":\"done\",\"callbackID\":\"c1\"}");
		JSONObject answer = page.answer("app", "done");
		assertEquals(-1, answer.getInt("ret"));
		assertEquals(404, answer.getJSONObject("detail").getInt("code"));
		assertFalse(answer.getJSONObject("detail").getBoolean("succ"));

		// With the server stopped, the connection fails and code becomes -1, yet _callbackID is
		// still returned. This request also has no path.
		server.stop();
		page.call("basic", "sendRequest", "{\"host\":\"" + server.host() + "\",\"instanceName\":\"app\",\"callback\":\"done\",\"callbackID\":\"c2\"}");
		answer = page.answer("app", "done");
		assertEquals(-1, answer.getInt("ret"));
		assertEquals(-1, answer.getJSONObject("detail").getInt("code"));
		assertEquals("c2", answer.getJSONObject("detail").getString("_callbackID"));
	}
}
