/*
 * Stand-in for the closed certificate SDK's signer for keypad passwords (com.initech), which no
 * package registry serves: Base64 text of a SHA256withRSA signature over the data and the time,
 * by the key that the password opens.
 */
package com.initech.xsafe.cert;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;

public class XSafeSign {
	/** option is accepted and not used by the stand-in. */
	public static byte[] sign(String certPath, String keyPath, String password, byte[] data, String time, boolean option, boolean useNFilter) throws INIXSAFEException {
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(CertificateManager.loadKey(keyPath, CertificateManager.typedPassword(password, useNFilter)));
			signature.update(data);
			signature.update(String.valueOf(time).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encode(signature.sign());
		} catch (GeneralSecurityException e) {
			throw new INIXSAFEException("4001", e.toString());
		}
	}

	/** The login signature; made as sign makes it. */
	public static byte[] authSign(String certPath, String keyPath, String password, byte[] data, String time, boolean option, boolean useNFilter) throws INIXSAFEException {
		return sign(certPath, keyPath, password, data, time, option, useNFilter);
	}
}
