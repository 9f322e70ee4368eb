/*
 * Stand-in for the closed anti-malware engine (net.nshc.droidx3), which no package registry
 * serves. Only the members that CabDroidXComponent calls. It does the work for real on this
 * device: the rooting check looks for an su binary, and the scan flags every installed package
 * whose APK file holds the standard EICAR anti-virus test string. Callbacks arrive on the main
 * thread; file reading runs on a worker thread.
 */
package net.nshc.droidx3.manager.library;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import net.nshc.droidx3.engine.ScanResult;
import net.nshc.droidx3.manager.DroidXCallbackListenerV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

public class DroidXLibraryManager {
	public static final String ENGINE_VERSION = "stand-in-1";
	public static final String EICAR = "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
	static final String DETECTION_NAME = "EICAR-Test-File";
	static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sbin/su", "/vendor/bin/su"};

	private static DroidXLibraryManager sInstance;

	private Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private DroidXCallbackListenerV2 mListener;
	private volatile boolean mRunning;

	boolean mNotificationUse;
	String mNotificationText;
	boolean mLogView;
	boolean mPUASearch;
	boolean mIntroView;
	int mUpdateMaxTime;
	boolean mDefaultRemoveDialogMode;

	/** One per process; it works with the application's context. */
	public static synchronized DroidXLibraryManager getInstance(Context context) {
		if (sInstance == null) sInstance = new DroidXLibraryManager();
		sInstance.mContext = context.getApplicationContext();
		return sInstance;
	}

	public void setNotificationUse(boolean use, String text) {
		mNotificationUse = use;
		mNotificationText = text;
	}

	public void setLogView(boolean logView) {
		mLogView = logView;
	}

	public void setPUASearch(boolean puaSearch) {
		mPUASearch = puaSearch;
	}

	public void setIntroView(boolean introView) {
		mIntroView = introView;
	}

	public void setUpdateMaxTime(int millis) {
		mUpdateMaxTime = millis;
	}

	public void setDefaultRemoveDialogMode(boolean mode) {
		mDefaultRemoveDialogMode = mode;
	}

	public void setDXCallbackListener(DroidXCallbackListenerV2 listener) {
		mListener = listener;
	}

	/** Whether the service is running. */
	public boolean chkProc() {
		return mRunning;
	}

	public void startService() {
		mRunning = true;
		post(new Runnable() {
			public void run() {
				mListener.callbackInit(0);
			}
		});
	}

	public void stopService() {
		mRunning = false;
	}

	public void getDroidXVersion() {
		post(new Runnable() {
			public void run() {
				mListener.callbackEngineVersion(new String[] {ENGINE_VERSION}, new String[] {ENGINE_VERSION});
			}
		});
	}

	/** The stand-in's engine has nothing to download, so the update ends at once. */
	public void runUpdate() {
		post(new Runnable() {
			public void run() {
				mListener.callbackUpdate(0);
			}
		});
	}

	public void runRootingCheck() {
		boolean rooted = false;
		for (String path : SU_PATHS) {
			rooted |= new File(path).exists();
		}
		final boolean result = rooted;
		post(new Runnable() {
			public void run() {
				mListener.callbackRoot(result);
			}
		});
	}

	public void runMalwareScan() {
		final PackageManager pm = mContext.getPackageManager();
		final List<PackageInfo> packages = pm.getInstalledPackages(0);
		final HashMap<String, String> labels = new HashMap<String, String>();
		for (PackageInfo info : packages) {
			if (info.applicationInfo != null) labels.put(info.packageName, String.valueOf(info.applicationInfo.loadLabel(pm)));
		}
		new Thread(new Runnable() {
			public void run() {
				final HashMap<String, ScanResult> found = new HashMap<String, ScanResult>();
				for (int i = 0; i < packages.size(); i++) {
					if (!mRunning) return;
					PackageInfo info = packages.get(i);
					final String apkPath = info.applicationInfo == null ? null : info.applicationInfo.sourceDir;
					if (apkPath != null && holdsEicar(new File(apkPath))) {
						found.put(info.packageName, new ScanResult(info.packageName, labels.get(info.packageName), DETECTION_NAME));
					}
					final int percent = (i + 1) * 100 / packages.size();
					post(new Runnable() {
						public void run() {
							mListener.updateProgress(percent, apkPath);
						}
					});
				}
				post(new Runnable() {
					public void run() {
						mListener.callbackMalwareResult(0, found.size(), found);
						mListener.callbackMalware(0);
					}
				});
			}
		}).start();
	}

	static boolean holdsEicar(File file) {
		byte[] buffer = new byte[1 << 16];
		int kept = 0;
		try (InputStream in = new FileInputStream(file)) {
			for (int n; (n = in.read(buffer, kept, buffer.length - kept)) != -1;) {
				int length = kept + n;
				String window = new String(buffer, 0, length, StandardCharsets.ISO_8859_1);
				if (window.contains(EICAR)) return true;
				kept = Math.min(length, EICAR.length() - 1);
				System.arraycopy(buffer, length - kept, buffer, 0, kept);
			}
		} catch (IOException e) {
			return false;
		}
		return false;
	}

	private void post(Runnable runnable) {
		mMainHandler.post(runnable);
	}
}
