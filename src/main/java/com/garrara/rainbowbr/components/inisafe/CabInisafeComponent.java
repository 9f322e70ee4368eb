/*
 * Connects a web page's JavaScript calls to the certificate store on the device. It imports a
 * PKCS#12 certificate fetched with an auth number, lists and deletes stored certificates, changes
 * their passwords, and produces PKCS#7 login and signing data. Each public entry point takes a
 * parameter map and the WebView, and answers through postLoadUrl using the page's instance and
 * callback names. With no "module" value an operation talks to the web API in plain form; with
 * "web6" it wraps payloads through INIPluginDataHandler using mCACert and mSCert. Import runs
 * certImport, then the reply filter, then showPwInputAlert and saveCert, then sendResult. A
 * successful login stores the certificate's issuer, serial and subject, which certLoggedInSubject
 * and certInfoForSign later look up in the store.
 */
package com.garrara.rainbowbr.components.inisafe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garrara.convenience.CabR;
import com.garrara.network.http.CabHttpMethod;
import com.garrara.network.http.CabTaskDelegate;
import com.garrara.network.http.ICabReceiveDataFilter;
import com.garrara.network.http.ICabTaskModel;
import com.garrara.parser.CabParseTypeQString;
import com.garrara.rainbowbr.components.CabBankXComponent;
import com.initech.inisafesign.INISAFESign;
import com.initech.xsafe.cert.CertificateManager;
import com.initech.xsafe.cert.INIXSAFEException;
import com.initech.xsafe.cert.INIXSAFEProtocolException;
import com.initech.xsafe.cert.XSafeSign;
import com.initech.xsafe.iniplugin.INIPluginDataHandler;
import com.initech.xsafe.util.PasswordChecker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public class CabInisafeComponent extends CabBankXComponent {
	public final static String COMPONENT_KEY = "inisafe";
	/**
	 * Both strings are passed to every makeIniPluginData call on the web6 paths. They start empty,
	 * so setCACert and setSCert must run before any web6 request.
	 */
	private String mCACert = "";
	private String mSCert = "";
	/**
	 * One delegate serves every network call in this class. Each request takes a fresh model from
	 * getModelInstance, and the finished model comes back as msg.obj on the Handler given to
	 * sendRequest.
	 */
	CabTaskDelegate ntDelegate = new CabTaskDelegate();
	
	// certificate manager
	CertificateManager mCertMgt = null;
	// plugin handler for web6 
	INIPluginDataHandler inipluginhandler = null;
	
	// 로그인된 인증서의 정보
	String mIssuerDn = null;
	/**
	 * These three fields are set together only after a login produced a readable certificate.
	 * certLogin clears them once its password check passes. certLoggedInSubject and
	 * certInfoForSign treat a null in any of them as not logged in.
	 */
	String mSerialNum = null;
	String mSubjectDn = null;
	
	/**
	 * Set only by setOIDFilter. While it is non-null, certList asks the store for certificates
	 * matching this OID filter instead of all of them, and it stays in force for later calls.
	 */
	String mOIDFilter = null;
	
	/**
	 * 파라미터 정의
	 * AuthNum: 보안매체 토큰 인증번호
	 * Action: 아래중 하나를 정의
	 * 		IMPORT : 보안매체에서 인증서 가져오기
	 * 		SET_STATUS : 보안매체 상태 관리 (COMPLETE, CANCEL)
	 * Status: SET_STATUS 명령시에 사용 (COMPLETE, CANCEL)
	 * 
	 * 1. 보안매체 인증번호 파라메터로 받아서 정상 여부 확인
	 * 2. 보안매체 인증번호로 WebAPI를 통해서 인증서 받기
	 * 3. 사용자 암호설정창 띄우기(dialog_save_cert.xml)
	 * 	R.layout.dialog_save_cert = "dialog_save_cert";
	 *  R.id.edTxtImportCertPasswd = "edTxtImportCertPasswd";
	 * 4. 가져오기 버튼 클릭시, cert save
	 * 5. cert 가져오기가 실패하였으면 "CANCEL" 상태를, 아니면 "COMPLETE" 상태를 서버에 전송
	 * 6. 콜백 함수에 결과 JSON 전달
	 */
	
	public CabInisafeComponent(Activity activity) {
		// mActivity is used later to inflate the password dialog and to resolve layout and view
		// ids by name.
		mActivity = activity;
		
		// The issuer filter is applied and the store reloaded before the manager is created;
		// getCertList repeats the same two static calls before every listing.
		CertificateManager.setIssuerDnFilter("CN");
		CertificateManager.reloadCertificates();
		mCertMgt = new CertificateManager();
	}

	public void setCACert(String caCert) {
		mCACert = caCert;
	}

	public void setSCert(String sCert) {
		mSCert = sCert;
	}
	
	/**
	 * Only a "filter" key changes the field, so a call without it keeps the earlier filter. No
	 * callback is posted to the page.
	 */
	public void setOIDFilter(final HashMap<String, Object> param, WebView webview) {
		if (param.containsKey("filter")) {
			mOIDFilter = (String) param.get("filter");
		}
	}

	/**
	 * Expects a nested "param" map holding "authCode", plus "host" and "path", optional
	 * "instanceName"/"callbackName", and "module". A missing authCode, host or path ends the call
	 * silently, with no callback and no server status.
	 */
	@SuppressLint("HandlerLeak")
	public void certImport(final HashMap<String, Object> param, WebView webview) {
		final Map<String, String> mapAuth = (HashMap<String, String>) param.get("param");
		String authCode = mapAuth.get("authCode");
		
		// host와 path는 미리 웹서버에 API가 있어야 한다. (예: host:"http://api.example", path:"inisafe/auth_number.php")
		// 웹서버에서 구현된 api에서는 파라메터로 authNum를 받아 처리한다
		final String host = (String) param.get("host");
		final String path = (String) param.get("path");
		// 콜벡을 위한 jsInstance와 callback 함수 이름
		final String instanceName = (String) param.get("instanceName");
		final String callback = (String) param.get("callbackName");
		
		final String module = (String) param.get("module");
		// 토큰번호가 없으면 종료
		if (authCode == null) return;
		// 웹서버 정보가 정상적인 값이 설정되었는지 확인
		if (host == null || path == null) return;

		// inisafe web api를 이용한 작업과
		// inisafe web6을 이용한 작업을 나눈다
		// module 값은 웹이 inisafe를 처리해야하는 것이면 web6 임
		if (module == null) {
			// Plain path: POSTs SVer, Action=IMPORT and AuthNum to host plus path. The filter
			// below turns the raw text reply into a result map before the Handler sees it.
			ICabTaskModel ntModel = ntDelegate.getModelInstance();
			// 파라메터 설정
			ntModel
			.setHttpMethod(CabHttpMethod.POST)
			.setHost(host)
			.addPath(path)
			.setParam("SVer", "1.2")
			.setParam("Action", "IMPORT")
			.setParam("AuthNum", authCode)
			.setReceiveDataFilter(new ICabReceiveDataFilter() {
				@Override
				public HashMap<String, Object> correctRecieveData(HashMap<String, Object> result) {
					// Only a successful transport result is reshaped. A failed request passes
					// through unchanged, and the Handler's type check then sends it straight to
					// sendResult.
					if (result.get("type").equals("success")) {
						String strResult = (String) result.get("data");
						// 개행문자 없애기
						strResult = strResult.replace("\n", "");
						
						// 결과 요청 코드 찾기
						StringTokenizer token = new StringTokenizer(strResult, "$");
						// The reply is '$'-separated text whose first token is the status. For
						// example, 'OK$abc' gives status OK and 'abc' as the PKCS#12 data.
						String strResCode = token.nextToken();
						// 결과가 정상이면서 최소한 pk12 데이터가 있으면
						if (strResCode.equals("OK") && token.hasMoreTokens() == true) {
							String strPkcs12Data = token.nextToken();
							Map<String, Object> data = new HashMap<String, Object>();
							data.put("pkcs12Data", strPkcs12Data);
							data.put("code", "INI0000");
							data.put("msg", "인증서 가져오기를 성공하였습니다.");
							data.put("succ", true);
							result.put("data", data);
						}
						else {
							// For any other status, type becomes fail so the Handler skips the
							// password dialog. For example, 'ERR$12$bad' gives code 'INI12' and
							// message 'bad'; without a third token the default message is kept.
							result.put("type", "fail");
							// 결과 에러 코드와 에러 메시지는 $로 구분되어있다.
							String strCode = token.nextToken();
							String strMSg = "알 수 없는 서버 응답입니다.";
							if (token.hasMoreTokens() == true) strMSg = token.nextToken();

							Map<String, Object> data = new HashMap<String, Object>();
							data.put("msg", strMSg);
							data.put("code", "INI" + strCode);
							data.put("succ", false);
							// This is read before the next line replaces "data", so "raw" holds
							// the unparsed server text.
							data.put("raw", result.get("data").toString());
							result.put("data", data);
						}
					}
					return result;
				}
			});
			
			// 인증서를 저장하기 위한 함수를 실행하기 위해서, inisafe component 파라메터를 그대로 웹서비스와의 통신 모델의 사용자 정보로 저장
			if (instanceName != null && callback != null) {
				// The callback names travel in the model's user info because the Handler rebuilds
				// its map from the model, not from this call's locals. Without both names,
				// sendResult never posts to the page.
				HashMap<String, String> jsInfo = new HashMap<String, String>();
				jsInfo.put("instanceName", instanceName);
				jsInfo.put("callback", callback);
				ntModel.setUserInfo("js", jsInfo);
			}
			
			// A Handler built with no Looper argument runs on the calling thread's looper. It
			// rebuilds the map shape that showPwInputAlert and sendResult expect: authCode, host,
			// path, webView, js, data and, on success, pkcs12Data.
			ntDelegate.sendRequest(ntModel, new Handler() {
				public void handleMessage(Message msg) {
					// handle finish
					ICabTaskModel ntModel = (ICabTaskModel) msg.obj;
					
					HashMap<String, Object> param = new HashMap<String, Object>();
					// AuthNum is read back from the request parameters so that the later
					// SET_STATUS request reports on the same auth number.
					param.put("authCode", ntModel.getParam().get("AuthNum"));
					param.put("host", ntModel.getHost());
					param.put("path", ntModel.getPath());
					param.put("webView", webview);
					param.put("js", ntModel.getUserInfo("js"));
					param.put("data", ntModel.getResult().get("data"));
					// A fail result already carries succ=false in data. sendResult therefore sends
					// Status=CANCEL to the server and then posts code -1 to the page.
					if (ntModel.getResult().get("type").equals("success")) {
						Map<String, Object> data = (Map<String, Object>) ntModel.getResult().get("data");
						param.put("pkcs12Data", data.get("pkcs12Data"));
						showPwInputAlert(param);
					}
					else {
						sendResult(param);
					}
				}
			});
		}
		else if ("web6".equals(module)) {
			// inipluginhandler가 없으면 생성후, 설정
			if (inipluginhandler == null)
				inipluginhandler = new INIPluginDataHandler();
			
			// The web6 path sends the same IMPORT request, but as form-encoded text wrapped by
			// makeIniPluginData into INIpluginData. authCode and module go into user info because
			// the Handler cannot read the plain parameters back from the model.
			String plainData = "AuthNum=" + authCode + "&Action=IMPORT";
			// 서버에 보낼 암호화된 데이터
			String encData = null;
			
			// 서버 ip 구하기: host에서 ip만 구한다
			String serverIP = host.substring(host.indexOf("://") + 3);
			try {
				// If wrapping throws, the method returns without sending a request or calling back
				// to the page.
				encData = inipluginhandler.makeIniPluginData(serverIP, "10", mCACert, mSCert, plainData, 100);
			} catch (INIXSAFEProtocolException e) {
				e.printStackTrace();
				return;
			}
			
			ICabTaskModel ntModel = ntDelegate.getModelInstance();
			// 파라메터 설정
			ntModel
			.setHttpMethod(CabHttpMethod.POST)
			.setGettableCookie(false)
			.setHost(host)
			.addPath(path)
			.setParam("SVer", "1.2")
			.setParam("INIpluginData", encData)
			
			.setUserInfo("module", module)
			.setUserInfo("authCode", authCode)
			.setReceiveDataFilter(new ICabReceiveDataFilter() {
				// Marks the result failed and replaces data with msg, code and succ=false. It
				// reads the current data as the raw text, so it must run before data is replaced.
				public void setErrorResult(HashMap<String, Object> result, String code, String msg) {
					result.put("type", "fail");
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("msg", msg);
					data.put("code", code);
					data.put("succ", false);
					data.put("raw", result.get("data").toString());
					result.put("data", data);
				}
				
				@Override
				public HashMap<String, Object> correctRecieveData(HashMap<String, Object> result) {
					if (result.get("type").equals("success")) {
						String strResult = (String) result.get("data");
						// 개행문자 없애기
						strResult = strResult.replace("\n", "").trim();
						
						// 에러값인지 체크. 999$ 로 시작한 값이다
						if (strResult.startsWith("999$", 0) == true) {
							String[] arrPlain = strResult.split("\\$");
							setErrorResult(result, "INI6001", arrPlain[1]);
							
							return result;
						}
						else {
							try {
								// Any other reply is unwrapped with the same serverIP used for
								// wrapping; a failure gives INI6002. The decrypted text is then
								// parsed like the plain path's reply.
								strResult = inipluginhandler.IDecrypt(serverIP, strResult);
							} catch (Exception e) {
								e.printStackTrace();
								// 복호화 실패시.
								setErrorResult(result, "INI6002", "서버의 응답 데이터 복호화에 실패하였습니다.");
								return result;
							}
							
							// 결과 요청 코드 찾기
							StringTokenizer token = new StringTokenizer(strResult, "$");
							String strResCode = token.nextToken();
							// 결과가 정상이면서 최소한 pk12 데이터가 있으면
							if (strResCode.equals("OK") && token.hasMoreTokens() == true) {
								String strPkcs12Data = token.nextToken();
								Map<String, Object> data = new HashMap<String, Object>();
								data.put("pkcs12Data", strPkcs12Data);
								data.put("code", "INI0000");
								data.put("msg", "인증서 가져오기를 성공하였습니다.");
								data.put("succ", true);
								result.put("data", data);
							}
							else {
								result.put("type", "fail");
								// 결과 에러 코드와 에러 메시지는 $로 구분되어있다.
								String strCode = token.nextToken();
								String strMSg = "알 수 없는 서버 응답입니다.";
								if (token.hasMoreTokens() == true) strMSg = token.nextToken();

								Map<String, Object> data = new HashMap<String, Object>();
								data.put("msg", strMSg);
								data.put("code", "INI" + strCode);
								data.put("succ", false);
								// Only the local string was decrypted, so "raw" here is the reply
								// as received, still wrapped.
								data.put("raw", result.get("data").toString());
								result.put("data", data);
							}
						}
					}
					return result;
				}
			});
			
			// 인증서를 저장하기 위한 함수를 실행하기 위해서, inisafe component 파라메터를 그대로 웹서비스와의 통신 모델의 사용자 정보로 저장
			if (instanceName != null && callback != null) {
				HashMap<String, String> jsInfo = new HashMap<String, String>();
				jsInfo.put("instanceName", instanceName);
				jsInfo.put("callback", callback);
				ntModel.setUserInfo("js", jsInfo);
			}
			
			// Unlike the plain path, the rebuilt map carries "module", which routes sendResult to
			// its web6 SET_STATUS branch.
			ntDelegate.sendRequest(ntModel, new Handler() {
				public void handleMessage(Message msg) {
					// handle finish
					ICabTaskModel ntModel = (ICabTaskModel) msg.obj;
					
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("authCode", ntModel.getUserInfo("authCode"));
					param.put("module", ntModel.getUserInfo("module"));
					param.put("host", ntModel.getHost());
					param.put("path", ntModel.getPath());
					param.put("webView", webview);
					param.put("js", ntModel.getUserInfo("js"));
					param.put("data", ntModel.getResult().get("data"));
					if (ntModel.getResult().get("type").equals("success")) {
						Map<String, Object> data = (Map<String, Object>) ntModel.getResult().get("data");
						param.put("pkcs12Data", data.get("pkcs12Data"));
						showPwInputAlert(param);
					}
					else {
						sendResult(param);
					}
				}
			});
		}
	}
	
	/**
	 * Lists stored certificates as maps parsed from query strings, narrowed by mOIDFilter when it
	 * is set. An empty list is still sent, but with code -1 instead of 0.
	 */
	public void certList(final HashMap<String, Object> param, WebView webview) {
		final String instanceName = (String) param.get("instanceName");
		final String callback = (String) param.get("callbackName");
		
		Map<String, Object> mapFilter = new HashMap<String, Object>();
		
		if (mOIDFilter != null) {
			mapFilter.put("oid", mOIDFilter);
		}
		
		ArrayList<HashMap<String, String>> certList = getCertList(mapFilter);
		int code = 0;
		if (certList.size() == 0) {
			code = -1;
		}
		HashMap<String, Object> resultData = new HashMap<String, Object>();
		resultData.put("list", certList);
		postLoadUrl(webview, instanceName, callback, code, resultData);
	}
	
	/**
	 * Checks the certificate password locally first. A wrong password or a manager exception posts
	 * -1 with empty pkcs and stops, and the previously logged-in fields stay as they were. After
	 * that the fields are cleared, and the "ssn" value is signed using the server time.
	 */
	@SuppressLint("HandlerLeak")
	public void certLogin(final HashMap<String, Object> param, final WebView webview) {
		
		// True only when "keypad" is exactly "nFilter". It decides how checkPassword treats pw and
		// which signing call runs.
		final boolean useNFilter = this.checkUseNFilter(param);
		final int index = Integer.parseInt((String) param.get("index"));
		final String pw = (String) param.get("password");
		final String ssn = (String) param.get("ssn");
		// 콜벡을 위한 jsInstance와 callback 함수 이름
		final String instanceName = (String) param.get("instanceName");
		final String callback = (String) param.get("callbackName");
		final String module = (String) param.get("module");
		final String serverIP = (String) param.get("serverIP");
		
		try {
			if (mCertMgt.checkPassword(index, pw, useNFilter) == false) {
				sendLoginAndSignResult(instanceName, callback, -1, "", webview);
				return;
			}
		} catch (INIXSAFEException e1) {
			sendLoginAndSignResult(instanceName, callback, -1, "", webview);
			return;
		}
		
		// 기존 로그인된 인증서 정보 비우기
		mIssuerDn = null;
		mSerialNum = null;
		mSubjectDn = null;

		if (module == null) {
			// The plain path needs a "serverTime" map with "method", "host" and "path". method
			// must match a CabHttpMethod constant name, because enum valueOf throws on any other
			// string.
			final Map<String, String> mapTimeAPI = (Map<String, String>) param.get("serverTime");
			ICabTaskModel ntModel = ntDelegate.getModelInstance();
			// 서버 설정 시간 정보 가져오기
			ntModel
				.setHttpMethod(CabHttpMethod.valueOf(mapTimeAPI.get("method")))
				.setHost(mapTimeAPI.get("host"))
				.addPath(mapTimeAPI.get("path"))
				
				.setUserInfo("ssn", ssn)
				.setUserInfo("instanceName", instanceName)
				.setUserInfo("callbackName", callback)
				.setUserInfo("useNFilter", useNFilter)
				.setUserInfo("webview", webview)
				;
			
			// The reply body is used as the signing time. Codes sent: 0 with the PKCS#7 text, -2
			// if key lookup or signing threw, -3 if the certificate at index cannot be read, -4 if
			// the time request failed. Nothing is posted when either callback name is missing.
			ntDelegate.sendRequest(ntModel, new Handler() {
				public void handleMessage(Message msg) {
					// handle finish
					ICabTaskModel ntModel = (ICabTaskModel) msg.obj;
					int errorCode = 0;
					String strPkcs = "";
					String instanceName = (String) ntModel.getUserInfo("instanceName");
					String callback = (String) ntModel.getUserInfo("callbackName");
					WebView webview = (WebView) ntModel.getUserInfo("webview");
					boolean useNFilter = (Boolean) ntModel.getUserInfo("useNFilter");
					if (ntModel.getResult().get("type").equals("success")) {
						String time = (String) ntModel.getResult().get("data");
						// index, pw and ssn come from the enclosing call's final locals; the other
						// values are read back from user info. The two returned paths are the
						// first two signing arguments.
						String[] keyPairPath = mCertMgt.getSeletedUserKey(index);
						try {
							byte[] pkcs7SignedData;
							// useNFilter에 따라서 실행하는 서명 함수가 다르다.
							if (useNFilter)
								pkcs7SignedData = XSafeSign.authSign(keyPairPath[0], keyPairPath[1], pw, ssn.getBytes(), time, true, true);
							else {
								INISAFESign inisafeSign = new INISAFESign();
								pkcs7SignedData = inisafeSign.authSign(keyPairPath[0], keyPairPath[1], pw, ssn.getBytes(), time, true);
							}
							// The login fields are filled only after signing succeeds and the
							// certificate is readable. A -2 or -3 result leaves them null, as
							// cleared before the request.
							X509Certificate x509 = mCertMgt.viewCertificateInfo(index);
							if (x509 == null) {
								errorCode = -3;
							}
							else {
								// 인증서가 정상적이고 issuerDN, SerialNumber, UserDN 정보를 로그인 정보로 저장해둔다.
								// 이후 서명할때, 이 정보를 사용 할 수 있다
								mIssuerDn = x509.getIssuerDN().toString();
								mSerialNum = x509.getSerialNumber().toString();
								mSubjectDn = x509.getSubjectDN().toString();
								strPkcs = new String(pkcs7SignedData);
							}
						} catch (Exception e) {
			                e.printStackTrace();
			                errorCode = -2;
			            }
					}
					else
						errorCode = -4;
					
					if (instanceName != null && callback != null)
						sendLoginAndSignResult(instanceName, callback, errorCode, strPkcs, webview);
				}
			});
		}
		// inisafe 서명 을 웹에서 수행하라는 명령이면
		else if ("web6".equals(module)) {
			// The web6 login makes no request here. It builds 'juminNo=' plus the URL-encoded ssn
			// and hands all values to EncryptWeb6LoginDataTask, which does the wrapping off the
			// main thread and reports through the Handler set below.
			final String timeURL = (String) param.get("timeURL");
			
			// inipluginhandler가 없으면 생성하고 설정
			if (inipluginhandler == null)
				inipluginhandler = new INIPluginDataHandler();
			
			int errorCode = 0;
			String encCertData = "";
			try {
				String plainData = "juminNo=" + URLEncoder.encode(ssn, "UTF-8");
				// 서버 ip 구하기: host에서 ip만 구한다
				String strServerIP = serverIP;
				
				// A serverIP sent by the page wins; otherwise it is taken from the serverTime host
				// after '://'. So one of the two must be present.
				if (serverIP == null) {
					Map<String, String> mapTimeAPI = (Map<String, String>) param.get("serverTime");
					String strHost = mapTimeAPI.get("host");
					strServerIP = strHost.substring(strHost.indexOf("://") + 3);
				}
				
				Map<String, Object> mapParam = new HashMap<String, Object>();
				mapParam.put("serverIP", strServerIP);
				mapParam.put("certPassword", pw);
				mapParam.put("plainData", plainData);
				mapParam.put("timeURL", timeURL);
				mapParam.put("certIndex", index);
				mapParam.put("useNFilter", useNFilter);
				
				EncryptWeb6LoginDataTask loginDataTask = new EncryptWeb6LoginDataTask();
				loginDataTask.setINIPluginDataHandler(inipluginhandler);
				// Posts the task's errorCode. The wrapped data is passed only when that code is 0;
				// otherwise an empty string is sent.
				loginDataTask.setCompleteHandler(new Handler() {
					public void handleMessage(Message msg) {
						Map<String, Object> mapRet = (Map<String, Object>) msg.obj;
						int errorCode = (Integer) mapRet.get("errorCode");
						String encCertData = (String) mapRet.get("encCertData");
						
						sendLoginAndSignResult(instanceName, callback, errorCode, (errorCode == 0) ? encCertData : "", webview);
					}
				});
				loginDataTask.execute(mapParam);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Encoding the ssn failed, so -5 is posted with empty pkcs and no task is started.
				errorCode = -5;
				sendLoginAndSignResult(instanceName, callback, errorCode, (errorCode == 0) ? encCertData : "", webview);
			}
		}
	}
	
	// 인증서 로그인 되었는지 체크하고 (로그인 인증서와 선택한 인증서의 정보가 같으면)
	// 로그인된 인증서의 DN(구분명)을 JSON 리턴한다
	public void certLoggedInSubject(final HashMap<String, Object> webParam, WebView webview) {
		// 콜벡을 위한 jsInstance와 callback 함수 이름
		final String instanceName = (String) webParam.get("instanceName");
		final String callback = (String) webParam.get("callbackName");
		
		// Codes: -1 when any login field is null, -2 when no stored certificate matches all three
		// values. "subject" is included only with code 0.
		int errorCode = 0;
		if (mIssuerDn == null || mSerialNum == null || mSubjectDn == null)
			errorCode = -1;
		else {
			// 로그인된 인증서 정보의 인증서가 존재한다면 로그인된 인증서 정보로 필터링된 인증서 리스트를 가져와서, 정보가 있으면 성공
			// 1. issuerDN에 로그인된 인증서 발급자 정보가 있는지 필터, issuerDn=(logged issuerDN)정보를 필터링
			// 2. serialNumber에 로그인된 인증서 시리얼 정보가 있는지 필터, serialNumber=(logged serial number)정보를 필터링
			// 3. userDN에 로그인된 인증서 주체자 정보가 있는지 필터, subjectDN=(logged subject DN)정보를 필터링
			
			// 로그인된 세가지 정보를 파이프(|)로 구분하고 logging 필터로 처리
			// 예: issuerDn=aaaaaa|serialNumber=bbbbbb|subjectDN=cccccc
			String strFilter = "issuerDn=" + mIssuerDn + "|serialNumber=" + mSerialNum + "|subjectDN=" + mSubjectDn;
			// The pipe-joined string goes under the "logging" key, which getCertList passes to
			// getUserCertListFilter instead of the OID or full listing.
			Map<String, Object> mapFilter = new HashMap<String, Object>();
			mapFilter.put("logging", strFilter);
			ArrayList<HashMap<String, String>> certList = getCertList(mapFilter);
			
			if (certList.size() == 0)
				errorCode = -2;
		}
		
		HashMap<String, Object> resultData = new HashMap<String, Object>();
		if (errorCode == 0) resultData.put("subject", mSubjectDn);
		
		postLoadUrl(webview, instanceName, callback, errorCode, resultData);
	}
	
	// 로그인된 인증서의 정보를 가져오기. 로그인 되었는지 체크하고 (로그인 인증서와 선택한 인증서의 정보가 같으면)
	// 로그인된 인증서의 정보를 JSON 리턴한다
	public void certInfoForSign(final HashMap<String, Object> param, WebView webview) {
		// 콜벡을 위한 jsInstance와 callback 함수 이름
		final String instanceName = (String) param.get("instanceName");
		final String callback = (String) param.get("callbackName");
		
		// Uses the same login check as certLoggedInSubject, but posts the matching certificate
		// entries as "list". With -1 the list is empty.
		int errorCode = 0;
		ArrayList<HashMap<String, String>> certList = new ArrayList<HashMap<String,String>>();
		if (mIssuerDn == null || mSerialNum == null || mSubjectDn == null)
			errorCode = -1;
		else {
			// 로그인된 인증서 정보의 인증서가 존재한다면 로그인된 인증서 정보로 필터링된 인증서 리스트를 가져와서, 정보가 있으면 성공
			// 1. issuerDN에 로그인된 인증서 발급자 정보가 있는지 필터, issuerDn=(logged issuerDN)정보를 필터링
			// 2. serialNumber에 로그인된 인증서 시리얼 정보가 있는지 필터, serialNumber=(logged serial number)정보를 필터링
			// 3. userDN에 로그인된 인증서 주체자 정보가 있는지 필터, subjectDN=(logged subject DN)정보를 필터링
			
			// 로그인된 세가지 정보를 파이프(|)로 구분하고 logging 필터로 처리
			// 예: issuerDn=aaaaaa|serialNumber=bbbbbb|subjectDN=cccccc
			String strFilter = "issuerDn=" + mIssuerDn + "|serialNumber=" + mSerialNum + "|subjectDN=" + mSubjectDn;
			Map<String, Object> mapFilter = new HashMap<String, Object>();
			mapFilter.put("logging", strFilter);
			certList = getCertList(mapFilter);
			
			if (certList.size() == 0)
				errorCode = -2;
		}
		
		HashMap<String, Object> resultData = new HashMap<String, Object>();
		resultData.put("list", certList);
		
		postLoadUrl(webview, instanceName, callback, errorCode, resultData);
	}
	
	/**
	 * Signs "signData" with the certificate at "index" after a local password check, which posts
	 * -1 on failure. Both paths first fetch the server time and use the reply body as the signing
	 * time. Unlike certLogin, this method neither needs nor changes the logged-in fields.
	 */
	@SuppressLint("HandlerLeak")
	public void certSign(final HashMap<String, Object> param, WebView webview) {
		boolean useNFilter = this.checkUseNFilter(param);
		final int index = Integer.parseInt((String) param.get("index"));
		final String pw = (String) param.get("password");
		final String signData = (String) param.get("signData");
		// 콜벡을 위한 jsInstance와 callback 함수 이름
		String instanceName = (String) param.get("instanceName");
		String callback = (String) param.get("callbackName");
		
		String module = (String) param.get("module");
		String serverIP = (String) param.get("serverIP");
		
		// Read up front because both branches build their time request from it, so "serverTime"
		// must be present for either module.
		Map<String, String> mapTimeAPI = (Map<String, String>) param.get("serverTime");
		
		try {
			if (mCertMgt.checkPassword(index, pw, useNFilter) == false) {
				sendLoginAndSignResult(instanceName, callback, -1, "", webview);
				return;
			}
		} catch (INIXSAFEException e1) {
			sendLoginAndSignResult(instanceName, callback, -1, "", webview);
			return;
		}
		
		if (module == null) {
			ICabTaskModel ntModel = ntDelegate.getModelInstance();
			// 서버 설정 시간 정보 가져오기
			ntModel
				.setHttpMethod(CabHttpMethod.valueOf(mapTimeAPI.get("method")))
				.setHost(mapTimeAPI.get("host"))
				.addPath(mapTimeAPI.get("path"))
				.setUserInfo("instanceName", instanceName)
				.setUserInfo("callbackName", callback)
				.setUserInfo("useNFilter", useNFilter)
				.setUserInfo("webview", webview)
				;
			
			// Codes: 0 with the PKCS#7 text, -2 if key lookup or signing threw, -4 if the time
			// request failed. Nothing is posted without both callback names.
			ntDelegate.sendRequest(ntModel, new Handler() {
				public void handleMessage(Message msg) {
					// handle finish
					ICabTaskModel ntModel = (ICabTaskModel) msg.obj;
					int errorCode = 0;
					String encData = "";
					String instanceName = (String) ntModel.getUserInfo("instanceName");
					String callback = (String) ntModel.getUserInfo("callbackName");
					
					WebView webview = (WebView) ntModel.getUserInfo("webview");
					boolean useNFilter = (Boolean) ntModel.getUserInfo("useNFilter");
					if (ntModel.getResult().get("type").equals("success")) {
						String time = (String) ntModel.getResult().get("data");
						String[] keyPairPath = mCertMgt.getSeletedUserKey(index);
						try {
							byte[] pkcs7SignedData;
							String encodeSignData = signData;
							// useNFilter에 따라서 실행하는 서명 함수가 다르다.
							if (useNFilter) {
								pkcs7SignedData = XSafeSign.sign(keyPairPath[0], keyPairPath[1], pw, encodeSignData.getBytes(), time,true, true);
							}
							else {
								INISAFESign inisafeSign = new INISAFESign();
								pkcs7SignedData = inisafeSign.sign(keyPairPath[0], keyPairPath[1], pw, encodeSignData.getBytes(), time, true);
							}
							// new String decodes the signature bytes with the platform default
							// charset.
							encData = new String(pkcs7SignedData);
						} catch (Exception e) {
			                errorCode = -2;
			            }
					}
					else
						errorCode = -4;
					
					if (instanceName != null && callback != null)
						sendLoginAndSignResult(instanceName, callback, errorCode, encData, webview);
				}
			});
		}
		else if ("web6".equals(module)) {
			// In web6 the signature is URL-encoded into 'PKCS7SignedData=...', wrapped by
			// makeIniPluginData, then URL-encoded again, so the page receives one form-safe value.
			if (inipluginhandler == null)
				inipluginhandler = new INIPluginDataHandler();
			
			if (serverIP == null) {
				String strHost = mapTimeAPI.get("host");
				serverIP = strHost.substring(strHost.indexOf("://") + 3);
			}
			
			// serverIP is resolved before the request and carried in user info, because the
			// Handler needs it for wrapping after the time reply arrives.
			ICabTaskModel ntModel = ntDelegate.getModelInstance();
			// 서버 설정 시간 정보 가져오기
			ntModel
				.setHttpMethod(CabHttpMethod.valueOf(mapTimeAPI.get("method")))
				.setHost(mapTimeAPI.get("host"))
				.addPath(mapTimeAPI.get("path"))
				
				.setUserInfo("instanceName", instanceName)
				.setUserInfo("callbackName", callback)
				.setUserInfo("webview", webview)
				.setUserInfo("useNFilter", useNFilter)
				.setUserInfo("serverIP", serverIP)
				;
			
			ntDelegate.sendRequest(ntModel, new Handler() {
				public void handleMessage(Message msg) {
					// handle finish
					ICabTaskModel ntModel = (ICabTaskModel) msg.obj;
					int errorCode = 0;
					String encData = "";
					String instanceName = (String) ntModel.getUserInfo("instanceName");
					String callback = (String) ntModel.getUserInfo("callbackName");
					
					WebView webview = (WebView) ntModel.getUserInfo("webview");
					String serverIP = (String) ntModel.getUserInfo("serverIP");
					boolean useNFilter = (Boolean) ntModel.getUserInfo("useNFilter");
					if (ntModel.getResult().get("type").equals("success")) {
						String time = (String) ntModel.getResult().get("data");
						String[] keyPairPath = mCertMgt.getSeletedUserKey(index);
						try {
							byte[] pkcs7SignedData;
							String encodeSignData = signData;
							if (useNFilter)
								pkcs7SignedData = XSafeSign.sign(keyPairPath[0], keyPairPath[1], pw, encodeSignData.getBytes(), time, true, true);
							else {
								INISAFESign inisafeSign = new INISAFESign();
								pkcs7SignedData = inisafeSign.sign(keyPairPath[0], keyPairPath[1], pw, encodeSignData.getBytes(), time, true);
							}
							// Any failure while encoding or wrapping also yields -2, and encData
							// stays empty.
							String strPkcs = "PKCS7SignedData=" + URLEncoder.encode(new String(pkcs7SignedData), "UTF-8");
							
							encData = inipluginhandler.makeIniPluginData(serverIP, "10", mCACert, mSCert, strPkcs, 100);
							encData = URLEncoder.encode(encData, "utf-8");
							
						} catch (Exception e) {
			                errorCode = -2;
			            }
					}
					else
						errorCode = -4;
					
					if (instanceName != null && callback != null)
						sendLoginAndSignResult(instanceName, callback, errorCode, encData, webview);
				}
			});
		}
	}
	
	/**
	 * Deletes by index and reports 0 or -1 with a localized message. When either callback name is
	 * missing, the delete still happens but nothing is posted.
	 */
	public void certDelete(final HashMap<String, Object> param, WebView webview) {
		int index = Integer.parseInt((String) param.get("index"));
		// 콜벡을 위한 jsInstance와 callback 함수 이름
		String instanceName = (String) param.get("instanceName");
		String callback = (String) param.get("callbackName");
		
		boolean result = mCertMgt.deleteUserCert(index);
		int code = 0;
		String strMsg = "";
		if (result) {
			code = 0;
			strMsg = getString("inisafe_delete_success");
		} else {
			code = -1;
			strMsg = getString("inisafe_delete_fail");
		}
		
		if (instanceName != null && callback != null) {
			HashMap<String, Object> resultData = new HashMap<String, Object>();
			resultData.put("msg", strMsg);
			postLoadUrl(webview, instanceName, callback, code, resultData);
		}
	}
	
	/**
	 * Runs pwCheck first; when it returns a message, no change is attempted and that message goes
	 * out with code -1. useNFilter affects only the rule check, not the changePassword call.
	 */
	public void certChangePw(final HashMap<String, Object> param, WebView webview) {
		boolean useNFilter = this.checkUseNFilter(param);
		
		final int index = Integer.parseInt((String) param.get("index"));
		String oldPw = (String) param.get("oldPw");
		String newPw = (String) param.get("newPw");
		String confirmPw = (String) param.get("confirmPw");

		// 콜벡을 위한 jsInstance와 callback 함수 이름
		String instanceName = (String) param.get("instanceName");
		String callback = (String) param.get("callbackName");
		
		boolean result = false;
		// pwCheck returns null when the new password passes, so msg stays null until
		// changePassword has run.
		String msg = pwCheck(newPw, confirmPw, useNFilter);
		if (msg == null) {
			result = mCertMgt.changePassword(index, oldPw, newPw);
			// 비밀번호 변경 결과 메시지
			if (result)
				msg = getString("inisafe_change_pw_success");
			else
				msg = getString("inisafe_change_pw_fail");
		}
		
		if (instanceName != null && callback != null) {
			int code = (result) ? 0 : -1;
			HashMap<String, Object> resultData = new HashMap<String, Object>();
			resultData.put("msg", msg);
			postLoadUrl(webview, instanceName, callback, code, resultData);
		}
	}
	
	/**
	 * Shows the dialog_save_cert layout, with ids resolved by name through CabR. OK saves the
	 * PKCS#12 data with the entered password; cancelling reports a failed save. Both routes remove
	 * pkcs12Data from param before sendResult, so the certificate data is never posted to the
	 * page.
	 */
	protected void showPwInputAlert(final Map<String, Object> param) {
		int layoutId = CabR.getLayoutId(mActivity, "dialog_save_cert");
		final LinearLayout linear = (LinearLayout) View.inflate(mActivity, layoutId, null);
		
		new AlertDialog.Builder(mActivity)
			.setTitle(getString("inisafe_password_title"))
			.setView(linear)
			.setPositiveButton(getString("inisafe_ok"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					int edTxtId = CabR.getId(mActivity, "edTxtImportCertPasswd");
					EditText edTxtPasswd = (EditText) linear.findViewById(edTxtId);
					String passwd = edTxtPasswd.getText().toString();
					// 로컬DB에 인증서 설치
					String strPkcs = (String) param.get("pkcs12Data");
					// saveCert is always called with useNFilter false here. Its map (succ, msg)
					// gets code INI0001 or INI0000 and replaces the earlier data.
					Map<String, Object> mapRet = saveCert(strPkcs, passwd, false);
					boolean isSuccess = (Boolean) mapRet.get("succ");
					if (isSuccess == false) {
						mapRet.put("code", "INI0001");
					}
					else {
						mapRet.put("code", "INI0000");
					}
					
					param.put("data", mapRet);
					param.remove("pkcs12Data");
					sendResult(param);
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					sendCancelResult(param);
				}
			})
			.create().show();
	}
	
	// 비밀번호 입력을 취소하면 저장 실패로 서버에 CANCEL 상태를 보내고 콜백에 결과 전달
	protected void sendCancelResult(Map<String, Object> param) {
		// succ=false and INI0001 match a failed save, so sendResult sends Status=CANCEL to the
		// server.
		Map<String, Object> mapRet = new HashMap<String, Object>();
		mapRet.put("succ", false);
		mapRet.put("code", "INI0001");
		mapRet.put("msg", getString("inisafe_cert_save_fail_msg"));
		param.put("data", mapRet);
		param.remove("pkcs12Data");
		sendResult(param);
	}
	
	/**
	 * Returns a map with "succ" and "msg". The boolean from importCertificate_v12 becomes succ. An
	 * exception forces succ to false and sets msg from the exception.
	 */
	protected Map<String, Object> saveCert(String pkcs12Data, String passwd, boolean useNFilter) {
		boolean isSaved = true;
		Map<String, Object> mapRet = new HashMap<String, Object>();
		try {
			isSaved = mCertMgt.importCertificate_v12(pkcs12Data, passwd, useNFilter);
			mapRet.put("msg", "인증서 가져오기를 성공하였습니다.");
        } catch (INIXSAFEException e1) {
        	String strErrMsg = null;
        	
        	// Any non-empty error code, "4000" included, uses the library's own message; only a
        	// null or empty code falls back to the localized failure text.
        	if ("4000".equals(e1.getErrorCode()))
        		strErrMsg = e1.getErrorMessage();
        	else if(e1.getErrorCode() != null && e1.getErrorCode().length() != 0)
        		strErrMsg = e1.getErrorMessage();
        	else
        		strErrMsg = getString("inisafe_cert_save_fail_msg");
        	
			e1.printStackTrace();
			isSaved = false;
			mapRet.put("msg", strErrMsg);
        }

		mapRet.put("succ", isSaved);
		return mapRet;
	}
	
	@SuppressLint("HandlerLeak")
	protected void sendResult(Map<String, Object> param) {
		// Reports the import outcome with Action SET_STATUS: Status COMPLETE when data.succ is
		// true, else CANCEL. It needs data, authCode, host and path, and "module" picks the plain
		// or web6 form.
		final Map<String, Object> mapData = (Map<String, Object>) param.get("data");
		boolean isSaved = (Boolean) mapData.get("succ");
		String strAuthCode = (String) param.get("authCode");
		String strHost = (String) param.get("host");
		String strPath = (String) param.get("path");
		final WebView webview = (WebView) param.get("webView");
		final HashMap<String, String> js = (HashMap<String, String>) param.get("js");
		
		String strModule = null;
		if (param.containsKey("module"))
			strModule = (String) param.get("module");
		
		// 모듈 정보가 없으면 web api를 이용해서 처리
		if (strModule == null) {
			ICabTaskModel ntModel = ntDelegate.getModelInstance();
			// 파라메터 설정
			ntModel
			.setHttpMethod(CabHttpMethod.POST)
			.setHost(strHost)
			.addPath(strPath)
			.setParam("SVer", "1.2")
			.setParam("Action", "SET_STATUS")
			.setParam("Status", (isSaved) ? "COMPLETE" : "CANCEL")
			.setParam("AuthNum", strAuthCode);
			
			// Posts data with code 0 or -1 once the request finishes, whatever the server replied.
			// It is skipped when no js map was carried along.
			ntDelegate.sendRequest(ntModel, new Handler() {
				public void handleMessage(Message msg) {
					// handle finish
					boolean isSaved = (Boolean) mapData.get("succ");
					int code = (isSaved) ? 0 : -1;
					if (js != null) postLoadUrl(webview, js.get("instanceName"), js.get("callback"), code, mapData);
				}
			});
		}
		// 모듈 정보가 web6이면, inisafe web6 이용해서 처리
		else if ("web6".equals(strModule)) {
			// inipluginhandler가 없으면 생성후, 설정
			if (inipluginhandler == null)
				inipluginhandler = new INIPluginDataHandler();
			
			// Sends the same fields as the plain request, form-encoded, and wraps them with the
			// makeIniPluginData overload that has no trailing number. The IP is taken after '://'
			// of the host, as in certImport.
			String strPlainData = "AuthNum=" + strAuthCode + "&Action=SET_STATUS&Status=" + ((isSaved) ? "COMPLETE" : "CANCEL");
			String strServerIP = strHost.substring(strHost.indexOf("://") + 3);
			String encData = null;
			try {
				encData = inipluginhandler.makeIniPluginData(strServerIP, "10", mCACert, mSCert, strPlainData);
			} catch (INIXSAFEProtocolException e) {
				e.printStackTrace();
			}
			
			ICabTaskModel ntModel = ntDelegate.getModelInstance();
			// 파라메터 설정
			ntModel
			.setHttpMethod(CabHttpMethod.POST)
			.setGettableCookie(false)
			.setHost(strHost)
			.addPath(strPath)
			.setParam("SVer", "1.2")
			.setParam("INIpluginData", encData);
			
			ntDelegate.sendRequest(ntModel, new Handler() {
				public void handleMessage(Message msg) {
					// handle finish
					boolean isSaved = (Boolean) mapData.get("succ");
					int code = (isSaved) ? 0 : -1;
					if (js != null) postLoadUrl(webview, js.get("instanceName"), js.get("callback"), code, mapData);
				}
			});
		}
	}
	
	/**
	 * A null filter returns an empty list without touching the store. Otherwise the store is
	 * reloaded and all user certificates loaded on every call, so imports and deletes show up.
	 * Each returned string is parsed as a query string into one map.
	 */
	private ArrayList<HashMap<String, String>> getCertList(Map<String, Object> filter) {
		ArrayList<HashMap<String, String>> certList = new ArrayList<HashMap<String, String>>();
		if (filter == null)
			return certList;
		
		String[] sCertList = null;
		
		CabParseTypeQString qStringParser = new CabParseTypeQString();

		CertificateManager.setIssuerDnFilter("CN");
		CertificateManager.reloadCertificates();
		mCertMgt.loadAllUserCert();
		
		// Only one query runs, in this order: "oid", then "logging", else the full list. A null or
		// empty array gives an empty list.
		if (filter.containsKey("oid")) {
			String strFilter = (String) filter.get("oid");
			sCertList = mCertMgt.getOIDCertFilter(strFilter);
		}
		else if (filter.containsKey("logging")) {
			String strFilter = (String) filter.get("logging");
			sCertList = mCertMgt.getUserCertListFilter(strFilter);
		}
		else {
			sCertList = mCertMgt.getUserCertLists();
		}
		
		if (sCertList != null && sCertList.length > 0) {
			for (String strCertInfo : sCertList) {
				HashMap<String, String> certInfo = (HashMap<String, String>) qStringParser.excute(strCertInfo);
				certList.add(certInfo);
			}
			
			return certList;
		}
		
		return certList;
	}
	
	/**
	 * Returns null when the new password is acceptable, else the message to show. Checks run in
	 * order: matches the confirmation, length 8 to 20, continuous letters, repeated letters, at
	 * least three character types. For example, 'abc12345' with confirmation 'abc1234' fails the
	 * first check before any rule runs.
	 */
	private String pwCheck(String newPw, String confirmPw, boolean useNFilter) {
		if (!newPw.equals(confirmPw)) {
			return getString("inisafe_not_match_newpw");
		}
		
		try {
			PasswordChecker checker = new PasswordChecker(newPw, useNFilter);
			
			checker.setMinLength(8);// set the minimum length to 8
			checker.setMaxLength(20);// set the maximum length to 20
			
			if (!checker.checkMinLength()) {
				return getString("inisafe_pw_min_error");
			}
			if (!checker.checkMaxLength()) {
				return getString("inisafe_pw_max_error");
			}
			if (!checker.checkContinousLetter()) {
				return getString("inisafe_pw_continues_letter");
			}
			if (!checker.checkRepeatedLetter()) {
				return getString("inisafe_pw_repeat_letter");
			}
			boolean result = false;
			try {
				// An exception with code "5000" returns its text. Any other INIXSAFEException
				// leaves result false, which gives the three-type message below.
				result = checker.checkUsedCharTypeCount(3, null);
			} catch (INIXSAFEException e) {
				if ("5000".equals(e.getErrorCode())) {
					return e.toString();
				}
			}
			if (result) {
				;
			} else {
				return getString("inisafe_pw_not_use_3_type");
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			return e1.toString();
		}
		
		return null;
	}
	
	/**
	 * Every login and sign outcome goes through here, with the signed or wrapped data under "pkcs"
	 * and an empty string on errors.
	 */
	private void sendLoginAndSignResult(String instanceName, String callback, int errorCode, String pkcs, WebView webview) {
		HashMap<String, Object> resultData = new HashMap<String, Object>();
		resultData.put("pkcs", pkcs);
		
		postLoadUrl(webview, instanceName, callback, errorCode, resultData);
	}
	
	/**
	 * The comparison is case-sensitive, and a missing "keypad" value means false.
	 */
	private boolean checkUseNFilter(HashMap<String, Object> param) {
		boolean useNFilter = false;
		
		String type = (String) param.get("keypad");
		if (type != null && type.equals("nFilter")) {
			useNFilter = true;
		}
		
		return useNFilter;
	}
	
	/**
	 * inisafe web6 정보를 이용하여 로그인 데이터를 백그라운드에서 구하고, 가공하는 작업.
	 * 애러코드 
	 * 0: 성공
	 * -3: 로그인 인증서가 없음
	 * -2: 데이터 가공 실패
	 */
	private class EncryptWeb6LoginDataTask extends AsyncTask<Map<String, Object>, Integer, Map<String, Object>> {
		/**
		 * Must be set before execute: onPostExecute posts the result map to it without a null
		 * check.
		 */
		private Handler mCompleteHandler = null;
		
		/**
		 * The caller passes the outer handler in through setINIPluginDataHandler; this field
		 * shadows the outer field of the same name.
		 */
		private INIPluginDataHandler inipluginhandler = null;
		
		public EncryptWeb6LoginDataTask() {}
		
		public void setCompleteHandler(Handler handler) {
			mCompleteHandler = handler;
		}
		
		public void setINIPluginDataHandler(INIPluginDataHandler inipluginhandler) {
			this.inipluginhandler = inipluginhandler;
		}
		
		@Override
		protected Map<String, Object> doInBackground(Map<String, Object>... params) {
			// Reads the map built by certLogin. certIndex and useNFilter are unboxed, so both must
			// be present.
			String serverIP = (String) params[0].get("serverIP");
			String certPassword = (String) params[0].get("certPassword");
			String plainData = (String) params[0].get("plainData");
			String timeURL = (String) params[0].get("timeURL");
			int certIndex = (Integer) params[0].get("certIndex");
			boolean useNFilter = (Boolean) params[0].get("useNFilter");

			Map<String, Object> mapRet = new HashMap<String, Object>();
			// encCertData defaults to an empty string, so the completion Handler always finds a
			// String, even on error.
			mapRet.put("encCertData", "");
			
			try {
				X509Certificate x509 = mCertMgt.viewCertificateInfo(certIndex);
				
				if (x509 == null) {
					mapRet.put("errorCode", -3);
				}
				else {
					// 인증서가 정상적이면 로그인 인증서 정보 제작
					mIssuerDn = x509.getIssuerDN().toString();
					mSerialNum = x509.getSerialNumber().toString();
					mSubjectDn = x509.getSubjectDN().toString();
					
					String[] keyPairPath = mCertMgt.getSeletedUserKey(certIndex);
					
					// This overload takes the key-pair paths, certPassword, timeURL and useNFilter
					// as well as the values passed by the other calls. Its result is URL-encoded
					// before being returned.
					String encCertData = inipluginhandler.makeIniPluginData(serverIP, "11", mCACert, mSCert, keyPairPath[0], keyPairPath[1],
							certPassword, plainData, timeURL, useNFilter);
					encCertData = URLEncoder.encode(encCertData, "utf-8");
					mapRet.put("errorCode", 0);
					mapRet.put("encCertData", encCertData);
				}
			
			} catch (INIXSAFEProtocolException e) {
				e.printStackTrace();
				mapRet.put("errorCode", -2);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				mapRet.put("errorCode", -2);
			}

			return mapRet;
		}
		
		@Override
	    protected void onPostExecute(Map<String, Object> result) {
			// onPostExecute runs on the main thread. The handler then delivers the result map as
			// msg.obj to the callback set up in certLogin.
			Message message = mCompleteHandler.obtainMessage();
			message.obj = result;
			mCompleteHandler.sendMessage(message);
	    }
	}
}
