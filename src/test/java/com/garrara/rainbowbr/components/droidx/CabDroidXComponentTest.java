package com.garrara.rainbowbr.components.droidx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.garrara.convenience.CabR;
import com.garrara.rainbowbr.CabPage;

import net.nshc.droidx3.engine.ScanResult;
import net.nshc.droidx3.manager.library.DroidXLibraryManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CabDroidXComponentTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private void install(String packageName, String content) throws Exception {
		File apk = folder.newFile(packageName + ".apk");
		Files.write(apk.toPath(), ("PK\u0003\u0004" + content + "\n").getBytes(StandardCharsets.ISO_8859_1));
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = apk.getPath();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	private static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void startRunsStepsWithProgressThenCloses() throws Exception {
		install("com.example.clean", "nothing to see");
		CabPage page = new CabPage();
		page.call("droidx", "start", null);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		CabPage.await(() -> !dialog.isShowing());
		assertEquals(CabR.getString(page.activity, "droidx_step_3"), shadowOf(dialog).getMessage().toString());
		assertEquals(100, dialog.getProgress());
		assertFalse(page.activity.isFinishing());

		// a second start before end does nothing; end stops the engine and a start runs again
		page.call("droidx", "start", null);
		assertFalse(dialog.isShowing());
		page.call("droidx", "end", null);
		assertFalse(DroidXLibraryManager.getInstance(page.activity).chkProc());
		page.call("droidx", "start", null);
		assertTrue(dialog.isShowing());
		assertTrue(DroidXLibraryManager.getInstance(page.activity).chkProc());
		CabPage.await(() -> !dialog.isShowing());
	}

	@Test
	public void detectionOpensListThatRemovesAndClosesPage() throws Exception {
		install("com.example.clean", "nothing to see");
		install("com.example.bad", DroidXLibraryManager.EICAR);
		CabPage page = new CabPage();
		page.call("droidx", "start", null);
		Application app = RuntimeEnvironment.getApplication();
		CabPage.await(page.activity::isFinishing);
		Intent list = shadowOf(app).getNextStartedActivity();
		assertEquals(DroidXServiceListDel.class.getName(), list.getComponent().getClassName());
		assertEquals(1, list.getIntExtra("DX_TotalSize", 0));
		ScanResult found = (ScanResult) list.getBundleExtra("DX_Malwares").getSerializable("com.example.bad");
		assertEquals("com.example.bad", found.packageName);

		DroidXServiceListDel screen = Robolectric.buildActivity(DroidXServiceListDel.class, list).setup().get();
		ViewGroup items = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(3, items.getChildCount());
		((View) items.getChildAt(2)).performClick();
		Intent delete = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.example.bad", delete.getDataString());
	}

	@Test
	public void javaListenerGetsStepsPercentsAndFinish() throws Exception {
		install("com.example.clean", "nothing to see");
		CabPage page = new CabPage();
		List<String> messages = new ArrayList<>();
		List<Integer> percents = new ArrayList<>();
		int[] finished = {0};
		CabDroidXComponent droidx = new CabDroidXComponent(page.activity, new CabDroidXComponent.CabDroidXListener() {
			public void setProgress(int progress) {
				percents.add(progress);
			}

			public void setMessage(String message) {
				messages.add(message);
			}

			public void finishedDroidX() {
				finished[0]++;
			}
		});
		droidx.start(new HashMap<>(), page.webView);
		CabPage.await(() -> finished[0] > 0);
		settle();
		assertEquals(List.of(CabR.getString(page.activity, "droidx_step_1"), CabR.getString(page.activity, "droidx_step_2"),
				CabR.getString(page.activity, "droidx_step_3")), messages);
		assertEquals(100, (int) percents.get(percents.size() - 1));
	}
}
