/*
 * Drives the inisafe component of a CabPage end to end against a local CabPage.Server that acts as
 * both the certificate server and the time server. Certificates are imported through certImport,
 * with the keypad supplying the password, and are then listed, used for login and signing, deleted
 * and given new passwords. Each test gets a fresh server from the constructor, which tearDown
 * stops. The server's replies depend on the pkcs12 and timeStatus fields, which the test thread
 * sets before each call. Answers come back as JSON under the page's instance and callback names,
 * and signatures are verified with the first certificate's public key, with the server's fixed
 * time appended to the data.
 */
package com.garrara.rainbowbr.components.inisafilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.garrara.convenience.CabR;
import com.garrara.rainbowbr.CabPage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CabInisaFilterComponentsTest {
	/**
	 * Store and key password of both generated PKCS#12 files, and the password the keypad types
	 * for a successful import.
	 */
	static final String PW = "Start1357!";
	/**
	 * OID handed to setOIDFilter; certListFiltersByPolicyOid expects only the certificate made
	 * with the policy extension to pass it.
	 */
	static final String POLICY = "1.2.3.4.5";
	/**
	 * Base64 of the two generated PKCS#12 files, built once for the class in makeCertificates and
	 * handed to the server as import replies.
	 */
	static String withPolicy, withoutPolicy;
	/**
	 * Source of the public key in signed, so only signatures made with the certificate at index 0
	 * (withPolicy) verify.
	 */
	static X509Certificate certWithPolicy;

	private final CabPage.Server server;
	/**
	 * Reply body for the next import request; volatile because the server thread reads what the
	 * test thread writes.
	 */
	private volatile String pkcs12;
	/**
	 * Status the /time endpoint answers with; setting 500 makes certLogin fail with -4.
	 */
	private volatile int timeStatus = 200;

	/** Makes two test certificates with the JDK's keytool, one with a certificate-policies OID. */
	@BeforeClass
	public static void makeCertificates() throws Exception {
		// Both key stores land in one temporary folder and are read back as a.p12 and b.p12.
		Path dir = Files.createTempDirectory("certs");
		withPolicy = keytool(dir, "a", "CN=Tester A,O=Bank", "-ext", "2.5.29.32=3008300606042A030405");
		withoutPolicy = keytool(dir, "b", "CN=Tester B,O=Bank");
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir.resolve("a.p12").toFile())) {
			store.load(in, PW.toCharArray());
		}
		// Read back from the written file under the alias "user" that keytool was given, so that
		// signed can verify with its public key.
		certWithPolicy = (X509Certificate) store.getCertificate("user");
	}

	private static String keytool(Path dir, String name, String dname, String... extra) throws Exception {
		File file = dir.resolve(name + ".p12").toFile();
		// Runs the keytool of the JDK that runs the tests, found under java.home, rather than any
		// keytool on the path.
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(keytool, "-genkeypair", "-alias", "user", "-keyalg", "RSA",
				"-keysize", "2048", "-dname", dname, "-validity", "365", "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PW, "-keypass", PW));
		// Options such as -ext go after the fixed ones.
		command.addAll(java.util.List.of(extra));
		// A nonzero keytool exit code fails the class setup before any test runs; inheritIO puts
		// keytool's output in the test log.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		// The whole key store file, Base64 encoded, which is the form the server hands back after
		// OK$.
		return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
	}

	/**
	 * JUnit builds a new instance for every test, so each test has its own server and its own
	 * request list.
	 */
	public CabInisaFilterComponentsTest() throws Exception {
		server = new CabPage.Server() {
			@Override
			protected String answer(CabPage.Request request) {
				// The body arrives form-encoded, so it is decoded before looking for the action or
				// for the INIpluginData field.
				String body = URLDecoder.decode(request.body, StandardCharsets.UTF_8);
				if (request.path.equals("/time")) {
					// Time requests answer with timeStatus and a fixed time string, which signed
					// appends to the data when verifying.
					status = timeStatus;
					return "20261216103000";
				}
				// Every other request succeeds at the HTTP level; a refusal is carried in the
				// body.
				status = 200;
				if (request.path.equals("/web6")) {
					// web6 requests wrap their fields as Base64 after INIpluginData= (14
					// characters), so the plain text is unwrapped to see the action.
					String plain = new String(Base64.getDecoder().decode(body.substring(body.indexOf("INIpluginData=") + 14)), StandardCharsets.UTF_8);
					// The reply is wrapped the same way, and for an import OK$ is put in front
					// here, which is why web6 imports pass the bare PKCS#12.
					return Base64.getEncoder().encodeToString((plain.contains("Action=IMPORT") ? "OK$" + pkcs12 : "OK").getBytes(StandardCharsets.UTF_8));
				}
				// Plain imports get pkcs12 exactly as set, with its OK$ or ERR$ prefix; status
				// reports such as Status=COMPLETE get OK.
				return body.contains("Action=IMPORT") ? pkcs12 : "OK";
			}
		};
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Runs one certImport against the server and returns its callback answer; module null uses
	 * path import, and any other module uses path web6 with the module named in the call.
	 */
	private JSONObject importCert(CabPage page, String pkcs12, String module, String password) throws Exception {
		this.pkcs12 = pkcs12;
		page.call("inisafe", "certImport", "{\"param\":{\"authCode\":\"1234\"},\"host\":\"" + server.host() + "\",\"path\":\"" + (module == null ? "import" : "web6")
				+ "\",\"instanceName\":\"app\",\"callbackName\":\"imported\"" + (module == null ? "" : ",\"module\":\"" + module + "\"") + "}");
		// Waits for either the keypad activity (the download succeeded and a password is wanted)
		// or a javascript: callback (the server refused), because a refusal never opens the
		// keypad.
		CabPage.await(() -> shadowOf(page.activity).peekNextStartedActivityForResult() != null || page.lastUrl() != null && page.lastUrl().startsWith("javascript:"));
		// The password is typed only when the keypad opened; the first test passes null here for
		// its cancelled case.
		if (shadowOf(page.activity).peekNextStartedActivityForResult() != null) page.keypad(password);
		return page.answer("app", "imported");
	}

	/**
	 * Leaves the withPolicy certificate at index 0 and the withoutPolicy one at index 1, in import
	 * order, with the nfilter public key set first.
	 */
	private CabPage pageWithCerts() throws Exception {
		CabPage page = new CabPage();
		page.call("nfilter", "setPublicKey", "{\"publicKey\":\"PK1\"}");
		assertEquals(0, importCert(page, "OK$" + withPolicy, null, PW).getInt("ret"));
		assertEquals(0, importCert(page, "OK$" + withoutPolicy, null, PW).getInt("ret"));
		return page;
	}

	/**
	 * The fragment goes after a comma, so callers that have no arguments pass a dummy "x":0 to
	 * keep the JSON valid.
	 */
	private JSONObject call(CabPage page, String method, String json) throws Exception {
		page.call("inisafe", method, "{\"instanceName\":\"app\",\"callbackName\":\"done\"," + json + "}");
		return page.answer("app", "done");
	}

	/**
	 * JSON fragment naming the time endpoint that certLogin and certSign query, pointing at /time
	 * on this test's server.
	 */
	private String timeApi() {
		return "\"serverTime\":{\"method\":\"GET\",\"host\":\"" + server.host() + "\",\"path\":\"time\"}";
	}

	/**
	 * True when pkcs is a SHA256withRSA signature by the index-0 certificate over data followed by
	 * the fixed time the server reports.
	 */
	private static boolean signed(String pkcs, String data) throws Exception {
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initVerify(certWithPolicy.getPublicKey());
		signature.update((data + "20261216103000").getBytes(StandardCharsets.UTF_8));
		return signature.verify(Base64.getDecoder().decode(pkcs));
	}

	@Test
	public void certImportSavesWithKeypadPasswordAndReportsStatus() throws Exception {
		CabPage page = new CabPage();
		JSONObject ok = importCert(page, "OK$" + withPolicy, null, PW);
		assertEquals(0, ok.getInt("ret"));
		assertEquals("INI0000", ok.getJSONObject("detail").getString("code"));
		// Each import makes two requests, the download and then a status report, so requests 0 and
		// 1 belong to the first import.
		assertTrue(server.requests.get(0).body.contains("Action=IMPORT"));
		assertTrue(server.requests.get(0).body.contains("AuthNum=1234"));
		assertTrue(server.requests.get(1).body.contains("Status=COMPLETE"));

		JSONObject wrong = importCert(page, "OK$" + withPolicy, null, "wrong");
		assertEquals(-1, wrong.getInt("ret"));
		assertEquals("INI0001", wrong.getJSONObject("detail").getString("code"));
		// Requests 2 and 3 are the second import: a wrong keypad password still downloads, but it
		// reports CANCEL and saves nothing.
		assertTrue(server.requests.get(3).body.contains("Status=CANCEL"));

		JSONObject cancelled = importCert(page, "OK$" + withPolicy, null, null);
		assertEquals(-1, cancelled.getInt("ret"));
		// Requests 4 and 5 are the cancelled keypad.
		assertTrue(server.requests.get(5).body.contains("Status=CANCEL"));
		// an import with no callback still reports its status
		pkcs12 = "ERR$1";
		// With no instanceName or callbackName there is nothing to await through answer, so
		// waiting for eight requests (indices 6 and 7 added) shows the status was still sent.
		page.call("inisafe", "certImport", "{\"param\":{\"authCode\":\"1\"},\"host\":\"" + server.host() + "\",\"path\":\"import\"}");
		CabPage.await(() -> server.requests.size() == 8);

		// ERR$code$message from the server becomes ret -1, with INI plus the code and the message
		// in detail.
		JSONObject refused = importCert(page, "ERR$9001$bad auth number", null, PW);
		assertEquals(-1, refused.getInt("ret"));
		assertEquals("INI9001", refused.getJSONObject("detail").getString("code"));
		assertEquals("bad auth number", refused.getJSONObject("detail").getString("msg"));
		// Of all the imports, only the first was kept.
		assertEquals(1, call(page, "certList", "\"x\":0").getJSONObject("detail").getJSONArray("list").length());
	}

	@Test
	public void certImportThroughWeb6Envelope() throws Exception {
		CabPage page = new CabPage();
		// No OK$ here, because the server's web6 branch adds it.
		JSONObject ok = importCert(page, withPolicy, "web6", PW);
		assertEquals(0, ok.getInt("ret"));
		assertEquals("INI0000", ok.getJSONObject("detail").getString("code"));
		// Request 1 is the status report, with its fields Base64-wrapped inside INIpluginData.
		String status = URLDecoder.decode(server.requests.get(1).body, StandardCharsets.UTF_8);
		String plain = new String(Base64.getDecoder().decode(status.substring(status.indexOf("INIpluginData=") + 14)), StandardCharsets.UTF_8);
		assertEquals("AuthNum=1234&Action=SET_STATUS&Status=COMPLETE", plain);
	}

	@Test
	public void certListFiltersByPolicyOid() throws Exception {
		CabPage page = pageWithCerts();
		JSONArray all = call(page, "certList", "\"x\":0").getJSONObject("detail").getJSONArray("list");
		assertEquals(2, all.length());
		// Index 0 is the first certificate imported (withPolicy), and index comes back as a
		// string.
		assertEquals(certWithPolicy.getSubjectDN().toString(), all.getJSONObject(0).getString("subjectDn"));
		assertEquals(certWithPolicy.getSerialNumber().toString(), all.getJSONObject(0).getString("serialNumber"));
		assertEquals("0", all.getJSONObject(0).getString("index"));

		// setOIDFilter takes no callback, and the following certList calls are filtered by it.
		page.call("inisafe", "setOIDFilter", "{\"filter\":\"" + POLICY + "\"}");
		JSONArray filtered = call(page, "certList", "\"x\":0").getJSONObject("detail").getJSONArray("list");
		assertEquals(1, filtered.length());
		assertEquals("CN=Tester A, O=Bank", filtered.getJSONObject(0).getString("subjectDn"));
		page.call("inisafe", "setOIDFilter", "{\"filter\":\"9.9.9\"}");
		JSONObject none = call(page, "certList", "\"x\":0");
		// An empty list is reported as ret -1, still with the empty list in detail.
		assertEquals(-1, none.getInt("ret"));
		assertEquals(0, none.getJSONObject("detail").getJSONArray("list").length());
	}

	@Test
	public void certLoginSignsAndRemembersTheCertificate() throws Exception {
		CabPage page = pageWithCerts();
		// Before any login, both queries fail.
		assertEquals(-1, call(page, "certLoggedInSubject", "\"x\":0").getInt("ret"));
		assertEquals(-1, call(page, "certInfoForSign", "\"x\":0").getInt("ret"));
		// A wrong password gives -1.
		assertEquals(-1, call(page, "certLogin", "\"index\":\"0\",\"password\":\"bad\",\"ssn\":\"8001011234567\"," + timeApi()).getInt("ret"));

		JSONObject login = call(page, "certLogin", "\"index\":\"0\",\"password\":\"" + PW + "\",\"ssn\":\"8001011234567\"," + timeApi());
		assertEquals(0, login.getInt("ret"));
		// The signature covers the ssn value exactly as given.
		assertTrue(signed(login.getJSONObject("detail").getString("pkcs"), "8001011234567"));
		JSONObject subject = call(page, "certLoggedInSubject", "\"x\":0");
		assertEquals(0, subject.getInt("ret"));
		assertEquals("CN=Tester A, O=Bank", subject.getJSONObject("detail").getString("subject"));
		// Only the logged-in certificate is offered for signing.
		JSONArray list = call(page, "certInfoForSign", "\"x\":0").getJSONObject("detail").getJSONArray("list");
		assertEquals(1, list.length());
		assertEquals("0", list.getJSONObject(0).getString("index"));

		// With the time server answering 500, even a correct login gives -4.
		timeStatus = 500;
		assertEquals(-4, call(page, "certLogin", "\"index\":\"0\",\"password\":\"" + PW + "\",\"ssn\":\"1\"," + timeApi()).getInt("ret"));
	}

	@Test
	public void certLoginWithKeypadEntries() throws Exception {
		CabPage page = pageWithCerts();
		// Keypad entries are stored under their ID (pw, ssn2), which certLogin then names through
		// passwordId and ssn2Id instead of receiving the values.
		page.call("nfilter", "showTextPad", "{\"instanceName\":\"app\",\"callbackName\":\"typed\",\"maxLen\":20,\"desc\":\"pw\",\"masking\":1,\"ID\":\"pw\"}");
		page.keypad(PW);
		page.call("nfilter", "showNumberPad", "{\"instanceName\":\"app\",\"callbackName\":\"typed\",\"maxLen\":7,\"desc\":\"ssn\",\"masking\":1,\"ID\":\"ssn2\"}");
		// The encrypted keypad output for ssn2, kept to rebuild the signed text.
		String ssn2 = page.keypad("1234567").getStringExtra("encdata");
		JSONObject login = call(page, "certLogin", "\"keypad\":\"nFilter\",\"index\":\"0\",\"passwordId\":\"pw\",\"ssn1\":\"800101\",\"ssn2Id\":\"ssn2\"," + timeApi());
		assertEquals(0, login.getInt("ret"));
		// With keypad entries the signed text is ssn1=800101&ssn2= followed by the URL-encoded
		// encdata, not the digits typed.
		assertTrue(signed(login.getJSONObject("detail").getString("pkcs"), "ssn1=800101&ssn2=" + java.net.URLEncoder.encode(ssn2, "UTF-8")));
	}

	@Test
	public void certLoginAndSignThroughWeb6Envelope() throws Exception {
		CabPage page = pageWithCerts();
		// With module web6 the login also takes timeURL, here the same /time endpoint.
		JSONObject login = call(page, "certLogin", "\"module\":\"web6\",\"index\":\"0\",\"password\":\"" + PW + "\",\"ssn\":\"8001011234567\","
				+ "\"timeURL\":\"" + server.host() + "/time\"," + timeApi());
		assertEquals(0, login.getInt("ret"));
		// pkcs is URL-encoded Base64 of a form body, so decoding both layers gives the plain
		// fields.
		String plain = new String(Base64.getDecoder().decode(URLDecoder.decode(login.getJSONObject("detail").getString("pkcs"), StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		assertTrue(plain.startsWith("juminNo=8001011234567&PKCS7SignedData="));
		// PKCS7SignedData= is 16 characters; the value after it is itself URL-encoded, and it
		// signs juminNo=<ssn> rather than the bare ssn.
		assertTrue(signed(URLDecoder.decode(plain.substring(plain.indexOf("PKCS7SignedData=") + 16), StandardCharsets.UTF_8), "juminNo=8001011234567"));
		assertEquals(0, call(page, "certLoggedInSubject", "\"x\":0").getInt("ret"));

		JSONObject sign = call(page, "certSign", "\"module\":\"web6\",\"index\":\"0\",\"password\":\"" + PW + "\",\"signData\":\"pay 100\"," + timeApi());
		assertEquals(0, sign.getInt("ret"));
		plain = new String(Base64.getDecoder().decode(URLDecoder.decode(sign.getJSONObject("detail").getString("pkcs"), StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		// A web6 signature's plain text starts directly with PKCS7SignedData=, with no other
		// fields.
		assertTrue(signed(URLDecoder.decode(plain.substring("PKCS7SignedData=".length()), StandardCharsets.UTF_8), "pay 100"));
	}

	@Test
	public void certSignGivesSignature() throws Exception {
		CabPage page = pageWithCerts();
		JSONObject sign = call(page, "certSign", "\"index\":\"0\",\"password\":\"" + PW + "\",\"signData\":\"pay 100\"," + timeApi());
		assertEquals(0, sign.getInt("ret"));
		assertTrue(signed(sign.getJSONObject("detail").getString("pkcs"), "pay 100"));
		// A wrong password on certSign gives -1.
		assertEquals(-1, call(page, "certSign", "\"index\":\"0\",\"password\":\"bad\",\"signData\":\"x\"," + timeApi()).getInt("ret"));
	}

	@Test
	public void certDeleteRemovesFromList() throws Exception {
		CabPage page = pageWithCerts();
		JSONObject deleted = call(page, "certDelete", "\"index\":\"0\"");
		assertEquals(0, deleted.getInt("ret"));
		assertEquals(CabR.getString(page.activity, "inisafe_delete_success"), deleted.getJSONObject("detail").getString("msg"));
		JSONArray list = call(page, "certList", "\"x\":0").getJSONObject("detail").getJSONArray("list");
		assertEquals(1, list.length());
		// Indexes are not renumbered after a delete, so the remaining certificate keeps index 1.
		assertEquals("1", list.getJSONObject(0).getString("index"));
		// Deleting an index that is already gone gives -1.
		assertEquals(-1, call(page, "certDelete", "\"index\":\"0\"").getInt("ret"));
	}

	@Test
	public void certChangePwAppliesEachRule() throws Exception {
		CabPage page = pageWithCerts();
		// Each case is a new password, its confirmation, and the string resource for the rule it
		// breaks. The rules are: mismatch, too short, too long, an ascending (abc) or descending
		// (321) run, three equal characters, and no special character.
		String[][] cases = {
				{"Good1357!x", "Other1357!", "inisafe_not_match_newpw"},
				{"A1!b", "A1!b", "inisafe_pw_min_error"},
				{"A1!bA1!bA1!bA1!bA1!bA1!b", "A1!bA1!bA1!bA1!bA1!bA1!b", "inisafe_pw_max_error"},
				{"Xk9!abc7q", "Xk9!abc7q", "inisafe_pw_continues_letter"},
				{"Xk8!321qz", "Xk8!321qz", "inisafe_pw_continues_letter"},
				{"Xk9!aaa7q", "Xk9!aaa7q", "inisafe_pw_repeat_letter"},
				{"Xk9a7q2m", "Xk9a7q2m", "inisafe_pw_not_use_3_type"},
		};
		for (String[] c : cases) {
			JSONObject answer = call(page, "certChangePw", "\"index\":\"0\",\"oldPw\":\"" + PW + "\",\"newPw\":\"" + c[0] + "\",\"confirmPw\":\"" + c[1] + "\"");
			// The resource name is the assertion message, so a failing case names its rule.
			assertEquals(c[2], -1, answer.getInt("ret"));
			assertEquals(CabR.getString(page.activity, c[2]), answer.getJSONObject("detail").getString("msg"));
		}
		JSONObject changed = call(page, "certChangePw", "\"index\":\"0\",\"oldPw\":\"" + PW + "\",\"newPw\":\"Qw7!zR5#\",\"confirmPw\":\"Qw7!zR5#\"");
		assertEquals(0, changed.getInt("ret"));
		// After the change the new password opens the key and the old one no longer does.
		assertEquals(0, call(page, "certSign", "\"index\":\"0\",\"password\":\"Qw7!zR5#\",\"signData\":\"x\"," + timeApi()).getInt("ret"));
		assertEquals(-1, call(page, "certSign", "\"index\":\"0\",\"password\":\"" + PW + "\",\"signData\":\"x\"," + timeApi()).getInt("ret"));
	}

	@Test
	public void certChangePwWithKeypadEntries() throws Exception {
		CabPage page = pageWithCerts();
		String[][] entries = {{"old", PW}, {"new", "Qw7!zR5#"}, {"confirm", "Qw7!zR5#"}};
		for (String[] entry : entries) {
			page.call("nfilter", "showTextPad", "{\"instanceName\":\"app\",\"callbackName\":\"typed\",\"maxLen\":20,\"desc\":\"pw\",\"masking\":1,\"ID\":\"" + entry[0] + "\"}");
			page.keypad(entry[1]);
		}
		JSONObject changed = call(page, "certChangePw", "\"keypad\":\"nFilter\",\"index\":\"1\",\"oldPwId\":\"old\",\"newPwId\":\"new\",\"confirmPwId\":\"confirm\"");
		assertEquals(0, changed.getInt("ret"));
		// Index 1 is the withoutPolicy certificate, so only ret is checked; signed verifies with
		// the index-0 certificate's key.
		assertEquals(0, call(page, "certSign", "\"index\":\"1\",\"password\":\"Qw7!zR5#\",\"signData\":\"x\"," + timeApi()).getInt("ret"));
	}
}
