/*
 * Checks the nfilter keypad component through a CabPage. It covers setting the public key directly
 * or from a configured URL, and opening the text, number and serial pads as NFilterKeypadActivity.
 * It also checks that a keypad result is both answered to the page as JSON and kept by ID for Java
 * callers. Input goes in through page.keypad, and answers are read back under the instance and
 * callback names in PAD.
 */
package com.garrara.rainbowbr.components.nfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.garrara.rainbowbr.CabPage;
import com.nshc.nfilter.NFilterKeypadActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CabNFilterComponentTest {
	private static final String PAD = "{\"instanceName\":\"app\",\"callbackName\":\"typed\",\"maxLen\":6,\"desc\":\"PIN\",\"masking\":1,\"ID\":\"pin\"}";

	@Test
	public void setPublicKeyFromUrlTakesOnlyAGoodKey() throws Exception {
		CabPage.Server server = new CabPage.Server();
		try {
			// The page is configured with the key server's host and path, which
			// setPublicKeyFromURL posts to.
			CabPage page = new CabPage("publicKeyHost", server.host(), "publicKeyPath", "key");
			page.call("nfilter", "setPublicKey", "{\"publicKey\":\"PK1\"}");
			assertEquals("PK1", page.component(CabNFilterComponent.class).getPublishKey());

			server.body = "{\"succ\":true,\"publicKey\":\"PK2\"}";
			page.call("nfilter", "setPublicKeyFromURL", "{}");
			// The fetch completes asynchronously, so the test waits for the key to change.
			CabPage.await(() -> "PK2".equals(page.component(CabNFilterComponent.class).getPublishKey()));
			assertEquals("POST", server.requests.get(0).method);
			assertEquals("/key", server.requests.get(0).path);

			// Neither a reply with succ false nor one without publicKey may replace the key.
			server.body = "{\"succ\":false,\"publicKey\":\"PK3\"}";
			page.call("nfilter", "setPublicKeyFromURL", "{}");
			server.body = "{\"succ\":true}";
			page.call("nfilter", "setPublicKeyFromURL", "{}");
			CabPage.await(() -> server.requests.size() == 3);
			// Gives the last reply time to be handled before checking that PK2 is still in place.
			Thread.sleep(200);
			CabPage.idle();
			assertEquals("PK2", page.component(CabNFilterComponent.class).getPublishKey());
		} finally {
			server.stop();
		}
	}

	@Test
	public void textPadAnswersEncryptedDataAndKeepsItForJavaCallers() throws Exception {
		CabPage page = new CabPage();
		page.call("nfilter", "setPublicKey", "{\"publicKey\":\"PK1\"}");
		page.call("nfilter", "showTextPad", PAD);
		// Seven characters are typed into a pad with maxLen 6, and the test expects six stars and
		// abc123.
		Intent result = page.keypad("abc1234");
		JSONObject answer = page.answer("app", "typed");
		assertEquals(0, answer.getInt("ret"));
		assertEquals("******", answer.getJSONObject("detail").getString("dummyData"));
		assertEquals(result.getStringExtra("encdata"), answer.getJSONObject("detail").getString("encData"));

		CabNFilterComponent nfilter = page.component(CabNFilterComponent.class);
		assertEquals("abc123", nfilter.decryptStringForId("pin"));
		assertEquals(result.getStringExtra("encdata"), nfilter.encDataForId("pin"));
		assertEquals(result.getStringExtra("aesencdata"), nfilter.aesencDataForId("pin"));
		// An ID that was never typed gives null.
		assertNull(nfilter.decryptStringForId("other"));
	}

	@Test
	public void eachPadOpensItsKeypadTypeAndCancelAnswersNothing() {
		CabPage page = new CabPage();
		String[] methods = {"showTextPad", "showNumberPad", "showSerialPad"};
		// Expected nfilter.type extras, in the same order as methods.
		long[] types = {6868156910171058480L, -2516352365369848050L, -2515736638855147762L};
		for (int i = 0; i < methods.length; i++) {
			page.call("nfilter", methods[i], PAD);
			ShadowActivity.IntentForResult opened = shadowOf(page.activity).getNextStartedActivityForResult();
			assertEquals(NFilterKeypadActivity.class.getName(), opened.intent.getComponent().getClassName());
			assertEquals(types[i], opened.intent.getLongExtra("nfilter.type", 0));
			// A cancelled pad sends no callback to the page, so lastUrl stays null.
			shadowOf(page.activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
			CabPage.idle();
			assertNull(page.lastUrl());
		}
	}
}
