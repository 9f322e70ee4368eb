/*
 * Stand-in for the closed certificate SDK's certificate store (com.initech), which no package
 * registry serves. Only the members that the components call, on the JDK's KeyStore: each user
 * certificate lives under the external storage's NPKI folder in a folder named by its index,
 * as signCert.der (the certificate) and signPri.key (a PKCS#12 key store under the password).
 */
package com.initech.xsafe.cert;

import android.os.Environment;

import com.initech.xsafe.util.NFilterXSafePublicKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class CertificateManager {
	static final String CERT_FILE = "signCert.der";
	static final String KEY_FILE = "signPri.key";
	static final String CERTIFICATE_POLICIES = "2.5.29.32";

	private static String sIssuerDnFilter = "";
	private static final TreeMap<Integer, X509Certificate> sCerts = new TreeMap<Integer, X509Certificate>();

	static File root() {
		return new File(Environment.getExternalStorageDirectory(), "NPKI");
	}

	static File folder(int index) {
		return new File(root(), String.valueOf(index));
	}

	/** Only certificates whose issuer DN holds this text are listed. */
	public static void setIssuerDnFilter(String text) {
		sIssuerDnFilter = text == null ? "" : text;
	}

	/** Reads every stored certificate that passes the issuer filter. */
	public static synchronized void reloadCertificates() {
		sCerts.clear();
		File[] folders = root().listFiles();
		if (folders == null) return;
		for (File folder : folders) {
			try {
				int index = Integer.parseInt(folder.getName());
				X509Certificate cert = readCertificate(new File(folder, CERT_FILE));
				if (cert.getIssuerDN().toString().contains(sIssuerDnFilter)) sCerts.put(index, cert);
			} catch (NumberFormatException | IOException | GeneralSecurityException e) {
				// not a certificate folder
			}
		}
	}

	public void loadAllUserCert() {
		reloadCertificates();
	}

	private static X509Certificate readCertificate(File file) throws IOException, GeneralSecurityException {
		try (InputStream in = new FileInputStream(file)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/** The password as typed: opened with the keypad's key when it came from the keypad. */
	static String typedPassword(String password, boolean useNFilter) {
		return useNFilter ? NFilterXSafePublicKey.open(password) : password;
	}

	static KeyStore loadKeyStore(InputStream in, String password) throws IOException, GeneralSecurityException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(in, password == null ? null : password.toCharArray());
		return store;
	}

	static String keyAlias(KeyStore store) throws GeneralSecurityException {
		for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
			String alias = aliases.nextElement();
			if (store.isKeyEntry(alias)) return alias;
		}
		throw new GeneralSecurityException("no key entry");
	}

	/** The private key of a signPri.key file; a wrong password throws INIXSAFEException 4000. */
	static PrivateKey loadKey(String keyPath, String password) throws INIXSAFEException {
		try (InputStream in = new FileInputStream(keyPath)) {
			KeyStore store = loadKeyStore(in, password);
			return (PrivateKey) store.getKey(keyAlias(store), password.toCharArray());
		} catch (IOException | GeneralSecurityException | NullPointerException e) {
			throw new INIXSAFEException("4000", "인증서 비밀번호가 올바르지 않습니다.");
		}
	}

	private static void storeKey(File keyFile, KeyStore source, String sourcePassword, String password) throws IOException, GeneralSecurityException {
		String alias = keyAlias(source);
		KeyStore store = loadKeyStore(null, null);
		store.setKeyEntry(alias, source.getKey(alias, sourcePassword.toCharArray()), password.toCharArray(), source.getCertificateChain(alias));
		try (OutputStream out = new FileOutputStream(keyFile)) {
			store.store(out, password.toCharArray());
		}
	}

	/** Saves a Base64 PKCS#12 as the next certificate; a wrong password throws code 4000. */
	public boolean importCertificate_v12(String pkcs12Base64, String password, boolean useNFilter) throws INIXSAFEException {
		String typed = typedPassword(password, useNFilter);
		KeyStore source;
		try {
			source = loadKeyStore(new ByteArrayInputStream(Base64.getMimeDecoder().decode(pkcs12Base64)), typed);
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			throw new INIXSAFEException("4000", "인증서 비밀번호가 올바르지 않습니다.");
		}
		try {
			Certificate cert = source.getCertificate(keyAlias(source));
			File[] folders = root().listFiles();
			int index = 0;
			for (File folder : folders == null ? new File[0] : folders) {
				try {
					index = Math.max(index, Integer.parseInt(folder.getName()) + 1);
				} catch (NumberFormatException e) {
					// not a certificate folder
				}
			}
			File folder = folder(index);
			if (!folder.mkdirs()) throw new IOException("cannot create " + folder);
			try (OutputStream out = new FileOutputStream(new File(folder, CERT_FILE))) {
				out.write(cert.getEncoded());
			}
			storeKey(new File(folder, KEY_FILE), source, typed, typed);
		} catch (IOException | GeneralSecurityException e) {
			throw new INIXSAFEException("", e.toString());
		}
		reloadCertificates();
		return true;
	}

	/** Whether the password opens the certificate's key; no such certificate throws. */
	public boolean checkPassword(int index, String password, boolean useNFilter) throws INIXSAFEException {
		if (!new File(folder(index), KEY_FILE).exists()) throw new INIXSAFEException("2000", "인증서를 찾을 수 없습니다.");
		try {
			loadKey(getSeletedUserKey(index)[1], typedPassword(password, useNFilter));
			return true;
		} catch (INIXSAFEException e) {
			return false;
		}
	}

	/** The certificate file and the password-protected key file. */
	public String[] getSeletedUserKey(int index) {
		return new String[] {new File(folder(index), CERT_FILE).getPath(), new File(folder(index), KEY_FILE).getPath()};
	}

	/** The certificate, or null when there is none at the index. */
	public X509Certificate viewCertificateInfo(int index) {
		synchronized (CertificateManager.class) {
			return sCerts.get(index);
		}
	}

	public boolean deleteUserCert(int index) {
		File folder = folder(index);
		boolean deleted = new File(folder, CERT_FILE).delete() & new File(folder, KEY_FILE).delete() & folder.delete();
		reloadCertificates();
		return deleted;
	}

	/** A password that opens with the keypad's key is taken opened, any other as given. */
	public boolean changePassword(int index, String oldPassword, String newPassword) {
		String oldTyped = openedOrGiven(oldPassword);
		String newTyped = openedOrGiven(newPassword);
		File keyFile = new File(folder(index), KEY_FILE);
		try (InputStream in = new FileInputStream(keyFile)) {
			KeyStore source = loadKeyStore(in, oldTyped);
			in.close();
			storeKey(keyFile, source, oldTyped, newTyped);
			return true;
		} catch (IOException | GeneralSecurityException | NullPointerException e) {
			return false;
		}
	}

	private static String openedOrGiven(String password) {
		String opened = NFilterXSafePublicKey.open(password);
		return opened != null ? opened : password;
	}

	/** One query string per certificate: index, subjectDn, issuerDn, serialNumber, notAfter. */
	public String[] getUserCertLists() {
		return list(null, null);
	}

	/** Those whose certificate-policies extension holds one of the OIDs (separated by | or ,). */
	public String[] getOIDCertFilter(String oids) {
		return list(oids.split("[|,]"), null);
	}

	/** Those matching all of "issuerDn=..|serialNumber=..|subjectDN=..". */
	public String[] getUserCertListFilter(String filter) {
		Map<String, String> wanted = new HashMap<String, String>();
		for (String part : filter.split("\\|")) {
			int eq = part.indexOf('=');
			if (eq > 0) wanted.put(part.substring(0, eq), part.substring(eq + 1));
		}
		return list(null, wanted);
	}

	private static synchronized String[] list(String[] oids, Map<String, String> wanted) {
		List<String> lines = new ArrayList<String>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		for (Map.Entry<Integer, X509Certificate> entry : sCerts.entrySet()) {
			X509Certificate cert = entry.getValue();
			String issuer = cert.getIssuerDN().toString();
			String serial = cert.getSerialNumber().toString();
			String subject = cert.getSubjectDN().toString();
			if (oids != null && !holdsPolicy(cert, oids)) continue;
			if (wanted != null && !(matches(wanted.get("issuerDn"), issuer) && matches(wanted.get("serialNumber"), serial) && matches(wanted.get("subjectDN"), subject))) continue;
			try {
				lines.add("index=" + entry.getKey() + "&subjectDn=" + URLEncoder.encode(subject, "UTF-8") + "&issuerDn=" + URLEncoder.encode(issuer, "UTF-8")
						+ "&serialNumber=" + serial + "&notAfter=" + URLEncoder.encode(format.format(cert.getNotAfter()), "UTF-8"));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return lines.toArray(new String[0]);
	}

	private static boolean matches(String wanted, String value) {
		return wanted == null || wanted.equals(value);
	}

	private static boolean holdsPolicy(X509Certificate cert, String[] oids) {
		byte[] policies = cert.getExtensionValue(CERTIFICATE_POLICIES);
		if (policies == null) return false;
		for (String oid : oids) {
			if (!oid.trim().isEmpty() && indexOf(policies, encodeOid(oid.trim())) >= 0) return true;
		}
		return false;
	}

	/** The DER encoding (tag, length, value) of a dotted OID. */
	static byte[] encodeOid(String oid) {
		String[] arcs = oid.split("\\.");
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		for (int i = 1; i < arcs.length; i++) {
			// the first two arcs share one number; each number goes out in base 128, high groups first
			long arc = i == 1 ? Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]) : Long.parseLong(arcs[i]);
			for (int s = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; s >= 0; s -= 7) {
				value.write((int) ((arc >> s) & 0x7f) | (s > 0 ? 0x80 : 0));
			}
		}
		byte[] body = value.toByteArray();
		byte[] der = new byte[body.length + 2];
		der[0] = 0x06;
		der[1] = (byte) body.length;
		System.arraycopy(body, 0, der, 2, body.length);
		return der;
	}

	private static int indexOf(byte[] data, byte[] part) {
		outer:
		for (int i = 0; i + part.length <= data.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
