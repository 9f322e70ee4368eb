/*
 * Runs real requests against a local CabPage.Server and checks cookie handling, path joining,
 * plain-text results and the receive filter.
 */
package com.garrara.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.garrara.rainbowbr.CabPage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CabTaskDelegateTest {
	private final CabPage.Server server;

	public CabTaskDelegateTest() throws Exception {
		server = new CabPage.Server();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The handler runs on the main looper, which Robolectric advances only when told, so
	 * CabPage.await pumps the looper until the message arrives.
	 */
	private ICabTaskModel send(ICabTaskModel model) {
		AtomicReference<ICabTaskModel> done = new AtomicReference<>();
		new CabTaskDelegate().sendRequest(model, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				done.set((ICabTaskModel) msg.obj);
			}
		});
		CabPage.await(() -> done.get() != null);
		return done.get();
	}

	@Test
	public void cookiesGoBothWaysOnlyWhenGettable() {
		String url = server.host() + "/a/b";
		CookieManager.getInstance().setCookie(url, "sid=one");
		server.setCookie = "next=two";
		// A host with a trailing slash plus "/a" and "b" must reach the server as "/a/b". The
		// stored sid cookie goes out, and the server's Set-Cookie comes back into CookieManager.
		ICabTaskModel model = send(new CabTaskDelegate().getModelInstance().setHost(server.host() + "/").addPath("/a").addPath("b"));
		assertEquals("/a/b", server.requests.get(0).path);
		assertEquals("sid=one", server.requests.get(0).cookie);
		assertTrue(CookieManager.getInstance().getCookie(url).contains("next=two"));
		assertEquals("success", model.getResult().get("type"));

		server.setCookie = "third=3";
		// With cookies turned off, no Cookie header is sent and the new Set-Cookie is not stored.
		send(new CabTaskDelegate().getModelInstance().setHost(server.host()).addPath("a/b").setGettableCookie(false));
		assertNull(server.requests.get(1).cookie);
		assertFalse(CookieManager.getInstance().getCookie(url).contains("third"));
	}

	@Test
	public void textStaysTextAndFilterSeesEveryResult() {
		server.body = "OK$data";
		AtomicReference<String> seen = new AtomicReference<>();
		// The filter sees the original "success" and rewrites it, and the result keeps the
		// rewrite. The body does not start with '{', so it stays a String.
		ICabTaskModel model = send(new CabTaskDelegate().getModelInstance().setHost(server.host())
				.setReceiveDataFilter(result -> {
					seen.set((String) result.get("type"));
					result.put("type", "fail");
					return result;
				}));
		assertEquals("success", seen.get());
		assertEquals("fail", model.getResult().get("type"));
		assertEquals("OK$data", model.getResult().get("data"));
	}
}
