package com.garrara.rainbowbr;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts CabMainActivity under Robolectric, its host here, and does the host's part only: the
 * Activity gets the extras of -Dcab.extras ("name=value" separated by spaces), each cab:// URL of
 * the file -Dcab.urls goes to the WebView's client as the page would send it, the main looper runs
 * until the page receives an answer (at most -Dcab.wait milliseconds, 3000 by default), and every
 * URL that the page receives is printed.
 * Run: mvn -B -q test -Dtest=CabRun -Dcab.extras="homeURL=..." -Dcab.urls=examples/urls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class CabRun {
	@Test
	public void run() throws Exception {
		List<String> extras = new ArrayList<>();
		for (String pair : System.getProperty("cab.extras", "").trim().split("\\s+")) {
			if (pair.contains("=")) extras.addAll(List.of(pair.split("=", 2)));
		}
		CabPage page = new CabPage(extras.toArray(new String[0]));
		long wait = Long.getLong("cab.wait", 3000);
		// Starts from the URL loaded at launch, so only later loads count as answers.
		String seen = page.lastUrl();
		System.out.println("page loaded: " + seen);
		for (String line : Files.readAllLines(Paths.get(System.getProperty("cab.urls")), StandardCharsets.UTF_8)) {
			if (!line.startsWith("cab://")) continue;
			System.out.println("> " + line);
			shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, line);
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			boolean answered = false;
			// Runs queued tasks one at a time. When the looper is idle, it advances the clock by
			// 10 ms and sleeps 5 ms of real time so that other threads can post back.
			for (long end = System.currentTimeMillis() + wait; !answered && System.currentTimeMillis() < end;) {
				if (!looper.isIdle()) looper.runOneTask();
				else {
					looper.idleFor(Duration.ofMillis(10));
					Thread.sleep(5);
				}
				if (page.lastUrl() != null && !page.lastUrl().equals(seen)) {
					seen = page.lastUrl();
					System.out.println("< " + seen);
					// Loads that are not javascript: URLs are printed but keep the loop waiting.
					answered = seen.startsWith("javascript:");
				}
			}
			if (!answered) System.out.println("  (no answer)");
		}
		System.out.println(page.activity.isFinishing() ? "activity finished" : "activity running");
	}
}
