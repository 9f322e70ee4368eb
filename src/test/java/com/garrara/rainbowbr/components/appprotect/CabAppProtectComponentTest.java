/*
 * Drives the appprotect component's verifyApp through a local CabPage.Server whose replies come
 * from the answers map, keyed by request path, and checks both the callback results and the
 * request bodies the component sends. Each test fills answers before calling verifyApp. It then
 * reads the answers given to the page's app.ap callback in order: the init step first, then the
 * verify step. The dialog cases wait for the dialog to appear, click its positive button and let
 * the page settle before checking the outcome.
 */
package com.garrara.rainbowbr.components.appprotect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.garrara.rainbowbr.CabPage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CabAppProtectComponentTest {
	/**
	 * Canned reply for each request path, such as "/init". Tests fill it before calling verifyApp,
	 * and the server reads it as each request arrives.
	 */
	private final Map<String, String> answers = new HashMap<>();
	private final CabPage.Server server;

	public CabAppProtectComponentTest() throws Exception {
		// The server answers every request with the entry for its path, so a test picks the init
		// and verify replies just by filling answers.
		server = new CabPage.Server() {
			@Override
			protected String answer(CabPage.Request request) {
				return answers.get(request.path);
			}
		};
	}

	@After
	public void tearDown() {
		// Each test gets its own server, so it is stopped here and no server outlives its test.
		server.stop();
	}

	/**
	 * Builds verifyApp's argument from two steps. The init step is a POST to init with param
	 * app=bank and id user1; the verify step is a POST to verify. Both go to host and answer
	 * instance app's callback ap, and callbackType init or verify tells them apart.
	 */
	private static String verifyApp(String host) {
		return "{\"param\":[{\"method\":\"POST\",\"host\":\"" + host + "\",\"path\":\"init\",\"param\":{\"app\":\"bank\"},\"id\":\"user1\","
				+ "\"instanceName\":\"app\",\"callbackName\":\"ap\",\"callbackType\":\"init\"},"
				+ "{\"method\":\"POST\",\"host\":\"" + host + "\",\"path\":\"verify\",\"instanceName\":\"app\",\"callbackName\":\"ap\",\"callbackType\":\"verify\"}]}";
	}

	@Test
	public void verifyAppSendsHashAndAnswersBothSteps() throws Exception {
		answers.put("/init", "{\"succ\":true,\"initKey\":\"K1\"}");
		answers.put("/verify", "{\"succ\":true,\"code\":\"AP0000\"}");
		// the Activity's settings take the place of the page's hosts
		CabPage page = new CabPage("apInitHost", server.host(), "apInitPath", "init", "apVerifyHost", server.host(), "apVerifyPath", "verify");
		page.call("appprotect", "verifyApp", verifyApp("http://127.0.0.1:1"));
		JSONObject init = page.answer("app", "ap");
		assertEquals(0, init.getInt("ret"));
		assertEquals("init", init.getJSONObject("detail").getString("_type"));
		JSONObject verify = page.answer("app", "ap");
		assertEquals(0, verify.getInt("ret"));
		assertEquals("verify", verify.getJSONObject("detail").getString("_type"));

		// The init step posts its param as a form body. The verify step posts hash, which getHash
		// derives from the initKey K1 returned by init and the step's id user1; it is 32 lowercase
		// hex digits.
		assertEquals("app=bank", server.requests.get(0).body);
		String hash = page.component(CabAppProtectComponent.class).getHash("K1", "user1");
		assertTrue(hash.matches("[0-9a-f]{32}"));
		assertEquals("hash=" + hash, server.requests.get(1).body);
	}

	@Test
	public void updateCodeShowsDialogThatOpensStoreAndCloses() {
		answers.put("/init", "{\"succ\":true,\"initKey\":\"K1\"}");
		answers.put("/verify", "{\"succ\":true,\"code\":\"AP6000\",\"urlAndroid\":\"http://127.0.0.1:1/update\",\"msg\":\"update now\"}");
		CabPage page = new CabPage();
		page.call("appprotect", "verifyApp", verifyApp(server.host()));
		// The update dialog appears only after both requests have run, so the test waits for it
		// rather than reading it at once.
		CabPage.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("update now", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CabPage.idle();
		// With code AP6000 and a urlAndroid, the positive button starts an activity for that URL
		// and finishes the page's activity.
		Intent intent = shadowOf(page.activity).getNextStartedActivity();
		assertEquals("http://127.0.0.1:1/update", intent.getDataString());
		assertTrue(page.activity.isFinishing());
	}

	@Test
	public void verifyFailureShowsMessageThenAnswersMinusOne() throws Exception {
		answers.put("/init", "{\"succ\":true,\"initKey\":\"K1\"}");
		answers.put("/verify", "{\"succ\":false,\"msg\":\"forged app\"}");
		CabPage page = new CabPage();
		page.call("appprotect", "verifyApp", verifyApp(server.host()));
		// A failed verify does not undo init, which still answers 0 first.
		assertEquals(0, page.answer("app", "ap").getInt("ret"));
		CabPage.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("forged app", shadowOf(dialog).getMessage().toString());
		// The verify answer of -1 is given only after the message dialog's button has been
		// clicked.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		CabPage.idle();
		JSONObject verify = page.answer("app", "ap");
		assertEquals(-1, verify.getInt("ret"));
		assertEquals("verify", verify.getJSONObject("detail").getString("_type"));
	}

	@Test
	public void initFailureOrNoKeyAnswersMinusOne() throws Exception {
		CabPage page = new CabPage();
		answers.put("/init", "{\"succ\":false}");
		// An init reply of succ false answers -1.
		page.call("appprotect", "verifyApp", verifyApp(server.host()));
		assertEquals(-1, page.answer("app", "ap").getInt("ret"));
		// succ true with no initKey fails the same way.
		answers.put("/init", "{\"succ\":true}");
		page.call("appprotect", "verifyApp", verifyApp(server.host()));
		assertEquals(-1, page.answer("app", "ap").getInt("ret"));
		// Each call makes exactly one init request and no verify request, so both failures stop
		// before the verify step.
		assertEquals(2, server.requests.size());
	}
}
