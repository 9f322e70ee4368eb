/*
 * Tests the draftcontract component: a contract image viewer laid over the web view, a tap
 * listener, zooming, and a sign pad whose confirmed strokes are drawn onto the contract. A local
 * CabPage.Server returns one 400 by 200 white PNG for every request. showViewer opens the viewer
 * and waits for that image, while touch and tap send raw motion events. The viewer is the root's
 * second child and the sign pad its third, so child counts show which overlays are still open.
 */
package com.garrara.rainbowbr.components.draftcontract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrara.convenience.CabR;
import com.garrara.rainbowbr.CabPage;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CabDContractComponentTest {
	/**
	 * Serves the same PNG bytes to every request.
	 */
	private final CabPage.Server server;

	public CabDContractComponentTest() throws Exception {
		server = new CabPage.Server();
		// The image is 400 by 200, so a 200 by 100 viewer shows it at half size and a tap maps to
		// doubled pixel coordinates.
		BufferedImage image = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 400, 200);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		server.raw = png.toByteArray();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Opens the viewer at x 10, y 300, sized 200 by 100, for contract.png with param doc=7. It
	 * then waits until the image has loaded and advances the main looper one second, so any
	 * pending layout or scaling has run.
	 */
	private CabDContractImageView showViewer(CabPage page) throws Exception {
		page.call("draftcontract", "showViewer", "{\"instanceName\":\"app\",\"callbackName\":\"viewer\",\"x\":10,\"y\":300,\"width\":200,\"height\":100,"
				+ "\"host\":\"" + server.host() + "\",\"path\":\"contract.png\",\"param\":{\"doc\":\"7\"}}");
		assertEquals(0, page.answer("app", "viewer").getInt("ret"));
		// Child 1 of the root is the viewer overlay, and its first child is the image view.
		RelativeLayout overlay = (RelativeLayout) page.root().getChildAt(1);
		CabDContractImageView image = (CabDContractImageView) overlay.getChildAt(0);
		CabPage.await(() -> image.getDrawable() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return image;
	}

	/**
	 * Builds one event at view coordinates, with equal down and event times.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		// Advances the clock so that any tap handling waiting on a delay has run before the test
		// checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void viewerLoadsImageFollowsScrollAndLeavesOnPageChange() throws Exception {
		CabPage page = new CabPage();
		// No viewer has been shown yet, so there is no image to return and the answer is -1.
		page.call("draftcontract", "getSingedImage", "{\"instanceName\":\"app\",\"callbackName\":\"image\"}");
		assertEquals(-1, page.answer("app", "image").getInt("ret"));

		CabDContractImageView image = showViewer(page);
		assertEquals("doc=7", server.requests.get(0).query);
		assertEquals(400, ((IBitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		View overlay = (View) image.getParent();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) overlay.getLayoutParams();
		assertEquals(10, lp.leftMargin);
		assertEquals(300, lp.topMargin);
		// The overlay follows the web view's scroll: a top margin of 300 minus a scroll of 120
		// gives 180.
		page.webView.scrollTo(0, 120);
		assertEquals(180, ((RelativeLayout.LayoutParams) overlay.getLayoutParams()).topMargin);

		// type png returns base64 PNG data. With no type the data is JPEG, whose base64 starts
		// with /9j/.
		page.call("draftcontract", "getSingedImage", "{\"instanceName\":\"app\",\"callbackName\":\"image\",\"type\":\"png\"}");
		assertTrue(page.answer("app", "image").getJSONObject("detail").getString("imageData").startsWith("iVBORw0KGgo"));
		page.call("draftcontract", "getSingedImage", "{\"instanceName\":\"app\",\"callbackName\":\"image\"}");
		assertTrue(page.answer("app", "image").getJSONObject("detail").getString("imageData").startsWith("/9j/"));

		// Loading another URL removes the viewer, leaving the root with its one original child.
		shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://127.0.0.1:1/other.html");
		assertEquals(1, page.root().getChildCount());
	}

	@Test
	public void tapReportsImagePixelsUntilRemovedAndZoomChangesScale() throws Exception {
		CabPage page = new CabPage();
		CabDContractImageView image = showViewer(page);
		page.call("draftcontract", "addListener", "{\"instanceName\":\"app\",\"callbackName\":\"tap\"}");
		// Tapping the 200 by 100 view at (100, 50) reports (200, 100) in the 400 by 200 image,
		// because the view shows it at half size.
		tap(image, 100, 50);
		JSONObject pos = page.answer("app", "tap").getJSONObject("detail").getJSONObject("posInContent");
		assertEquals(200, pos.getDouble("x"), 1);
		assertEquals(100, pos.getDouble("y"), 1);

		// After the singleTap listener is removed, a tap sends nothing to the page, so its last
		// URL stays about:blank.
		page.call("draftcontract", "removeListener", "{\"type\":\"singleTap\"}");
		tap(image, 100, 50);
		assertEquals("about:blank", page.lastUrl());

		// Zooming animates, so the looper is advanced two seconds before the scale is read. The
		// maximum scale is above 1.
		page.call("draftcontract", "zoomToMaxScale", "{}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(image.getMaxScale(), image.getScale(), 0.01);
		assertTrue(image.getScale() > 1);
		page.call("draftcontract", "zoomToMinScale", "{}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(image.getMinScale(), image.getScale(), 0.01);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void signPadDrawsSlidesClearsCancelsAndConfirms() throws Exception {
		CabPage page = new CabPage();
		CabDContractImageView image = showViewer(page);
		// No signature has been confirmed yet, so getSignedIds answers -1.
		page.call("draftcontract", "getSignedIds", "{\"instanceName\":\"app\",\"callbackName\":\"ids\"}");
		assertEquals(-1, page.answer("app", "ids").getInt("ret"));

		// The sign area spans x 20 to 380 and y 20 to 40. That is 360 by 20 image pixels, which
		// gives the 18 to 1 width the slider check relies on. The empty content hides the content
		// text.
		String signInfo = "{\"signInfo\":{\"id\":\"s1\",\"title\":\"Sign here\",\"content\":\"\",\"desc\":\"Both names\",\"x1\":20,\"y1\":20,\"x2\":380,\"y2\":40}}";
		page.call("draftcontract", "showSignPad", signInfo);
		// The pad is added above the viewer as the root's third child.
		View pad = page.root().getChildAt(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Sign here", ((TextView) pad.findViewById(id(page, "txv_dcontract_title"))).getText().toString());
		assertEquals(View.GONE, pad.findViewById(id(page, "txv_dcontract_content")).getVisibility());
		assertEquals("Both names", ((TextView) pad.findViewById(id(page, "txv_dcontract_description"))).getText().toString());
		CabDContractSignAreaView area = pad.findViewById(id(page, "view_dcontract_sign_pad"));

		// the slider dragged through the window from its middle to its end scrolls the wide area
		// (18 times as wide as high) all the way, so a stroke lands that much further right
		View slider = pad.findViewById(id(page, "lay_dcontract_slider_touch_area"));
		// Events go to the decor view at window coordinates, so they reach the slider through
		// normal touch dispatch.
		View window = page.activity.getWindow().getDecorView();
		int[] at = new int[2];
		slider.getLocationInWindow(at);
		float y = at[1] + slider.getHeight() / 2f;
		touch(window, MotionEvent.ACTION_DOWN, at[0] + slider.getWidth() / 2f, y);
		// The drag moves from the slider's middle toward its end in steps of a tenth of its width.
		for (int i = 6; i <= 10; i++) touch(window, MotionEvent.ACTION_MOVE, at[0] + slider.getWidth() * i / 10f, y);
		touch(window, MotionEvent.ACTION_UP, at[0] + slider.getWidth(), y);
		touch(area, MotionEvent.ACTION_DOWN, 10, 10);
		touch(area, MotionEvent.ACTION_MOVE, 30, 20);
		touch(area, MotionEvent.ACTION_UP, 40, 20);
		List<List<PointF>> vertexes = (List<List<PointF>>) area.getDrawInfo().get("vertexes");
		assertEquals(1, vertexes.size());
		// A full scroll shifts the visible part by the area's whole width (18 times its height h)
		// less the visible width w. The stroke that starts at x 10 therefore lands at 10 + 18h -
		// w.
		assertEquals(10 + 18 * area.getHeight() - area.getWidth(), vertexes.get(0).get(0).x, 1);

		// Clear drops all paths. Cancel then removes the pad without confirming, leaving the root
		// with two children.
		pad.findViewById(id(page, "btn_dcontract_sign_clear")).performClick();
		assertTrue(((List<Object>) area.getDrawInfo().get("paths")).isEmpty());
		pad.findViewById(id(page, "btn_dcontract_sign_cancel")).performClick();
		assertEquals(2, page.root().getChildCount());

		page.call("draftcontract", "showSignPad", signInfo);
		pad = page.root().getChildAt(2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		area = pad.findViewById(id(page, "view_dcontract_sign_pad"));
		touch(area, MotionEvent.ACTION_DOWN, area.getWidth() / 2f, area.getHeight() / 2f);
		touch(area, MotionEvent.ACTION_MOVE, area.getWidth() / 2f + 30, area.getHeight() / 2f);
		touch(area, MotionEvent.ACTION_UP, area.getWidth() / 2f + 60, area.getHeight() / 2f);
		// Confirming after a stroke closes the pad and records the sign id.
		pad.findViewById(id(page, "btn_dcontract_sign_confirm")).performClick();
		assertEquals(2, page.root().getChildCount());

		page.call("draftcontract", "getSignedIds", "{\"instanceName\":\"app\",\"callbackName\":\"ids\"}");
		JSONObject ids = page.answer("app", "ids");
		assertEquals(0, ids.getInt("ret"));
		assertEquals("s1", ids.getJSONObject("detail").getJSONArray("list").getString(0));
		// the image shown is the contract with the stroke drawn on it
		Bitmap merged = ((IBitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(400, merged.getWidth());
		// The image keeps its 400 pixel width, and its bitmap now records a drawn Path, meaning
		// the stroke has been merged in.
		assertTrue(shadowOf(merged).getDescription().contains("Path"));

		// the dividers of a centred area start at its left edge
		area.setOuterLine(new RectF(0, 0, 1, 1), 3);
		Canvas canvas = new Canvas();
		area.onDraw(canvas);
		RectF dividers = new RectF();
		shadowOf(canvas).getDrawnPath(0).computeBounds(dividers, true);
		// A 1 by 1 outer line gives a square area of side h centred in the view, starting at (w -
		// h) / 2. The first drawn path begins a third of h inside it; for w 300 and h 100 that is
		// 100 + 33.3 = 133.3.
		assertEquals((area.getWidth() - area.getHeight()) / 2f + area.getHeight() / 3f, dividers.left, 1);
	}

	/**
	 * Resolves a view id by its resource name through CabR.
	 */
	private static int id(CabPage page, String name) {
		return CabR.getId(page.activity, name);
	}
}
