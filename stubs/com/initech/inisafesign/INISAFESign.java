/*
 * Stand-in for the closed certificate SDK's signer for plain passwords (com.initech), which no
 * package registry serves; it signs as XSafeSign does.
 */
package com.initech.inisafesign;

import com.initech.xsafe.cert.INIXSAFEException;
import com.initech.xsafe.cert.XSafeSign;

public class INISAFESign {
	public byte[] sign(String certPath, String keyPath, String password, byte[] data, String time, boolean option) throws INIXSAFEException {
		return XSafeSign.sign(certPath, keyPath, password, data, time, option, false);
	}

	public byte[] authSign(String certPath, String keyPath, String password, byte[] data, String time, boolean option) throws INIXSAFEException {
		return XSafeSign.authSign(certPath, keyPath, password, data, time, option, false);
	}
}
