/*
 * Stand-in for the closed certificate SDK's web6 envelope (com.initech), which no package registry
 * serves. The envelope for the server is Base64 of the plain data; form "11" adds the signature
 * (as "&PKCS7SignedData=", over the data and the time that timeURL answers). IDecrypt opens the
 * server's Base64 answer.
 */
package com.initech.xsafe.iniplugin;

import com.initech.xsafe.cert.INIXSAFEException;
import com.initech.xsafe.cert.INIXSAFEProtocolException;
import com.initech.xsafe.cert.XSafeSign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class INIPluginDataHandler {
	public String makeIniPluginData(String serverIP, String form, String caCert, String sCert, String plainData) throws INIXSAFEProtocolException {
		return Base64.getEncoder().encodeToString(plainData.getBytes(StandardCharsets.UTF_8));
	}

	/** option is accepted and not used by the stand-in. */
	public String makeIniPluginData(String serverIP, String form, String caCert, String sCert, String plainData, int option) throws INIXSAFEProtocolException {
		return makeIniPluginData(serverIP, form, caCert, sCert, plainData);
	}

	public String makeIniPluginData(String serverIP, String form, String caCert, String sCert, String certPath, String keyPath,
			String password, String plainData, String timeURL, boolean useNFilter) throws INIXSAFEProtocolException {
		try {
			String time = timeURL == null ? "" : readText(timeURL);
			byte[] signature = XSafeSign.sign(certPath, keyPath, password, plainData.getBytes(StandardCharsets.UTF_8), time, true, useNFilter);
			String signed = plainData + "&PKCS7SignedData=" + URLEncoder.encode(new String(signature, StandardCharsets.US_ASCII), "UTF-8");
			return makeIniPluginData(serverIP, form, caCert, sCert, signed);
		} catch (IOException | INIXSAFEException e) {
			throw new INIXSAFEProtocolException("cannot sign", e);
		}
	}

	/** The server's answer opened; bad input throws. */
	public String IDecrypt(String serverIP, String encrypted) throws INIXSAFEProtocolException {
		try {
			return new String(Base64.getDecoder().decode(encrypted), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new INIXSAFEProtocolException("not an envelope", e);
		}
	}

	private static String readText(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString(StandardCharsets.UTF_8.name()).trim();
		}
	}
}
