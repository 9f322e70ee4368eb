/*
 * Stand-in for the closed certificate SDK's bridge to the secure keypad (com.initech), which no
 * package registry serves: it keeps the keypad's public key and opens the keypad's aesencdata.
 */
package com.initech.xsafe.util;

import com.nshc.nfilter.util.NFilterUtils;

public class NFilterXSafePublicKey {
	private static String sPublicKey;

	public static void setPublicKey(String publicKey) {
		sPublicKey = publicKey;
	}

	/** The typed text of the keypad's aesencdata, or null when it does not open with the key. */
	public static String open(String aesencData) {
		return NFilterUtils.open(sPublicKey, aesencData);
	}
}
