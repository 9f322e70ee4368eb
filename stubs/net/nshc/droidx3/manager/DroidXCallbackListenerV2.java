/*
 * Stand-in for the closed anti-malware engine's callback interface (net.nshc.droidx3), which no
 * package registry serves: the methods that CabDroidXComponent implements.
 */
package net.nshc.droidx3.manager;

import java.util.Map;

public interface DroidXCallbackListenerV2 {
	void callbackEngineVersion(String[] localVersion, String[] serverVersion);

	void callbackInit(int resultCode);

	void callbackUpdate(int resultCode);

	void callbackRoot(boolean resultCode);

	void callbackRoot(int iRootState);

	/** mapResult is a HashMap of package name to ScanResult. */
	@SuppressWarnings("rawtypes")
	void callbackMalwareResult(int type, int iResult, Map mapResult);

	void measureUpdateEngine(String bytesize);

	void updateProgress(int iProgress, String mAPKPath);

	void callbackMalware(int iScanType);

	void callbackRealTimeMalware(int iScanType);

	void callbackDetailMalware(int iScanType);
}
