/*
 * Wraps one Robolectric-started CabMainActivity and its WebView. Calls go in through the client's
 * shouldOverrideUrlLoading, as a page navigation would, and answers come out as the last URL the
 * shadow WebView was asked to load. await and idle drive the main looper in between. Server
 * records what each request carried and answers with a settable status, body and cookie.
 */
package com.garrara.rainbowbr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.nshc.nfilter.NFilterKeypadActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the bank's web page and servers in tests: starts CabMainActivity, hands cab:// URLs to its
 * WebView's client, waits for the answer and serves the bank's APIs on 127.0.0.1.
 */
public class CabPage {
	public final ActivityController<CabMainActivity> controller;
	public final CabMainActivity activity;
	public final WebView webView;

	public CabPage(String... extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Extras come as name and value pairs, and a trailing odd element is ignored; ("homeURL",
		// "u", "x") puts only homeURL.
		for (int i = 0; i + 1 < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		// setup runs create, start and resume, so homeURL has been loaded and every component
		// registered by the time the constructor returns.
		controller = Robolectric.buildActivity(CabMainActivity.class, intent).setup();
		activity = controller.get();
		// Relies on CabMainActivity adding the WebView as the first child of its root layout.
		webView = (WebView) root().getChildAt(0);
	}

	/** The content root's child 0, which components add views to. */
	public ViewGroup root() {
		// android.R.id.content is the frame that setContentView fills, and its child 0 is the
		// RelativeLayout built in onCreate.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The registered component of this type. */
	public <T> T component(Class<T> type) {
		for (Object component : activity.getSchemeManager().getComponents()) {
			// Returns the first match in registration order; a missing type fails the test with
			// the class as message.
			if (type.isInstance(component)) return type.cast(component);
		}
		throw new AssertionError(type);
	}

	public static String url(String component, String method, String json) {
		return "cab://" + component + "/" + method + (json == null ? "" : "?" + Uri.encode(json));
	}

	/** The page calls a component, as the web page would. */
	public void call(String component, String method, String json) {
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url(component, method, json));
		// Runs only the tasks already due on the main looper; work posted later from other threads
		// needs await.
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (its clock too) until the condition holds, for at most ten seconds. */
	public static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// Advancing the looper clock by 10 ms fires delayed posts, and the 5 ms real sleep
			// lets other threads make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Types into the keypad that the page's Activity opened last, presses OK, and hands the result
	 * back to the page's Activity; gives the keypad's result. With null, the keypad is cancelled.
	 */
	public Intent keypad(String typed) {
		ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
		// Cancelling reports RESULT_CANCELED with no data and never builds the keypad Activity.
		if (typed == null) {
			shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
			return null;
		}
		NFilterKeypadActivity keypad = Robolectric.buildActivity(NFilterKeypadActivity.class, opened.intent).setup().get();
		// Reaches the input as child 1 and the OK button as child 2 of the keypad's root layout,
		// so this depends on that view order.
		EditText input = (EditText) ((ViewGroup) ((ViewGroup) keypad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		input.setText(typed);
		((ViewGroup) input.getParent()).getChildAt(2).performClick();
		Intent result = shadowOf(keypad).getResultIntent();
		// The keypad's own result code and Intent go back to the page Activity's onActivityResult,
		// which passes them to every component.
		shadowOf(activity).receiveResult(opened.intent, shadowOf(keypad).getResultCode(), result);
		idle();
		return result;
	}

	public String lastUrl() {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** Waits for javascript:<instance>.<callback>({...}); and gives its argument. */
	public JSONObject answer(String instance, String callback) throws Exception {
		String prefix = "javascript:" + instance + "." + callback + "(";
		// Matches on the prefix only, so an earlier answer to another callback does not end the
		// wait.
		await(() -> lastUrl() != null && lastUrl().startsWith(prefix));
		String js = lastUrl();
		// Loading about:blank replaces the answer as the last URL, so a later call cannot match it
		// again.
		webView.loadUrl("about:blank");
		// Strips the prefix and the trailing ");", so javascript:o.cb({"a":1}); yields {"a":1}.
		return new JSONObject(js.substring(prefix.length(), js.length() - 2));
	}

	/** One request as the server saw it. */
	public static class Request {
		/**
		 * The server thread fills these fields; a null query, contentType or cookie means the
		 * request had none.
		 */
		public String method, path, query, body, contentType, cookie;
	}

	/** A server on 127.0.0.1 that answers every path with a status and body and records requests. */
	public static class Server {
		public final HttpServer http;
		/**
		 * Uses copy-on-write and volatile fields because the HttpServer handler thread reads and
		 * writes them while the test thread does too.
		 */
		public final List<Request> requests = new CopyOnWriteArrayList<>();
		public volatile int status = 200;
		public volatile String body = "{}";
		public volatile String setCookie;
		/** When set, the body for every request instead of the text. */
		public volatile byte[] raw;

		public Server() throws IOException {
			// Port 0 lets the system pick a free port, and host() reads it back.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", exchange -> {
				Request request = new Request();
				request.method = exchange.getRequestMethod();
				request.path = exchange.getRequestURI().getPath();
				request.query = exchange.getRequestURI().getRawQuery();
				request.contentType = exchange.getRequestHeaders().getFirst("Content-Type");
				request.cookie = exchange.getRequestHeaders().getFirst("Cookie");
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				// The request body is read fully before the response is sent.
				exchange.getRequestBody().transferTo(in);
				request.body = in.toString(StandardCharsets.UTF_8.name());
				requests.add(request);
				// raw takes priority over answer(), and the length given to sendResponseHeaders is
				// the exact byte count.
				byte[] bytes = raw != null ? raw : answer(request).getBytes(StandardCharsets.UTF_8);
				// Response headers must be added before sendResponseHeaders sends them.
				if (setCookie != null) exchange.getResponseHeaders().add("Set-Cookie", setCookie);
				exchange.sendResponseHeaders(status, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			});
			http.start();
		}

		/** The body for a request; tests override it to answer by path. */
		protected String answer(Request request) {
			return body;
		}

		public String host() {
			return "http://127.0.0.1:" + http.getAddress().getPort();
		}

		public void stop() {
			// A delay of 0 stops the server at once, without waiting for exchanges in progress.
			http.stop(0);
		}
	}
}
