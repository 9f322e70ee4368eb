/*
 * Stand-in for the closed secure-keypad SDK's crypto helper (com.nshc.nfilter), which no package
 * registry serves. The keypad's output is AES under a key derived from a digest: plaintxt under a
 * key made for this process, encdata and aesencdata under the digest of the public key (the form
 * that the certificate stand-in opens with NFilterXSafePublicKey's key). The same input and key
 * always give the same output.
 */
package com.nshc.nfilter.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class NFilterUtils {
	private static final NFilterUtils sInstance = new NFilterUtils();
	private final byte[] mSessionKey = new byte[16];

	private NFilterUtils() {
		new SecureRandom().nextBytes(mSessionKey);
	}

	public static NFilterUtils getInstance() {
		return sInstance;
	}

	/** The keypad's plaintxt for these bytes. */
	public String encrypt(byte[] plain) {
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, mSessionKey, plain));
	}

	/** The bytes that were typed, from the keypad's plaintxt. */
	public byte[] decrypt(String plainTxt) {
		return crypt(Cipher.DECRYPT_MODE, mSessionKey, Base64.getDecoder().decode(plainTxt));
	}

	/** The text sealed under the public key, as the keypad's encdata and aesencdata. */
	public static String seal(String publicKey, String text) {
		return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, keyOf(publicKey), text.getBytes(StandardCharsets.UTF_8)));
	}

	/** The text that seal gave, or null when it was not sealed under this public key. */
	public static String open(String publicKey, String sealed) {
		try {
			return new String(crypt(Cipher.DECRYPT_MODE, keyOf(publicKey), Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static byte[] keyOf(String publicKey) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(publicKey).getBytes(StandardCharsets.UTF_8));
			return Arrays.copyOf(digest, 16);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** AES/ECB/PKCS5Padding. */
	private static byte[] crypt(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, "AES"));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
