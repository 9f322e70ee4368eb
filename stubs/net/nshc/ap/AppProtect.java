/*
 * Stand-in for the closed app-integrity SDK (net.nshc.ap), which no package registry serves.
 * Only the members that CabAppProtectComponent calls; the digest is computed for real.
 */
package net.nshc.ap;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AppProtect {
	public enum HashAlgorithm {
		HASH_MD5("MD5");

		final String mName;

		HashAlgorithm(String name) {
			mName = name;
		}
	}

	private static Context sContext;
	private static final AppProtect sInstance = new AppProtect();

	public static void setContext(Context context) {
		sContext = context.getApplicationContext();
	}

	/** Accepted; the stand-in has no server pattern to encrypt. */
	public static void setUseEncryptServerPattern(boolean use) {
	}

	public static AppProtect getInstance() {
		return sInstance;
	}

	/**
	 * The hex digest, by the named algorithm, of the key, the pattern, the id, the phone number,
	 * the MAC address and the app's package name; null when the key is null.
	 */
	public String getApVerifyData(String key, String pattern, String id, String phone, String mac, HashAlgorithm algorithm) throws Exception {
		if (key == null) return null;
		MessageDigest digest = MessageDigest.getInstance(algorithm.mName);
		byte[] hash = digest.digest((key + pattern + id + phone + mac + sContext.getPackageName()).getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
