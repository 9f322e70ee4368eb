/*
 * Runs a two-request app verification for the page. verifyApp sends the request described by entry
 * 0 of the page's list. On success it derives a hash from the returned initKey, the page id and
 * the device Wi-Fi MAC, and sendHash posts that hash with entry 1. Host and path given to the
 * constructor replace the page's values for either request. mListParam carries the list between
 * the two calls, so sendHash only works after verifyApp has stored a list with at least two
 * entries. Results go to page callbacks or, for some verify replies, to a dialog.
 */
package com.garrara.rainbowbr.components.appprotect;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.garrara.network.http.CabHttpMethod;
import com.garrara.network.http.CabTaskDelegate;
import com.garrara.network.http.ICabReceiveDataFilter;
import com.garrara.network.http.ICabTaskModel;
import com.garrara.rainbowbr.components.CabBankXComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.nshc.ap.AppProtect;

public class CabAppProtectComponent extends CabBankXComponent {
	public static final String COMPONENT_KEY = "appprotect";
	/**
	 * One delegate sends both the init and verify requests.
	 */
	CabTaskDelegate ntDelegate = new CabTaskDelegate();

	/**
	 * Page request list from the last verifyApp call; index 0 is the init request, index 1 the
	 * verify request.
	 */
	List<Map<String, Object>> mListParam = null;
	/**
	 * Null unless the matching urlInfo key was given; when null the page-supplied host or path is
	 * used.
	 */
	private String mInitHost = null;
	private String mInitPath = null;
	private String mVerifyHost = null;
	private String mVerifyPath = null;
	
	public CabAppProtectComponent(Activity activity){
		mActivity = activity;
		// getHash uses AppProtect.getInstance later, so the context is set here first.
		AppProtect.setContext(mActivity);
	}

	public CabAppProtectComponent(Activity activity, HashMap<String, String> urlInfo){
		mActivity = activity;
		AppProtect.setContext(mActivity);
		if(urlInfo != null) {
			mInitHost = urlInfo.get("apInitHost");
			mInitPath = urlInfo.get("apInitPath");
			mVerifyHost = urlInfo.get("apVerifyHost");
			mVerifyPath = urlInfo.get("apVerifyPath");
		}
	}
	
	@SuppressWarnings("unchecked")
	@SuppressLint("HandlerLeak")
	public void verifyApp(HashMap<String, Object> param, final WebView webview) {
		// Expects "param" to hold a list whose first map gives method, host, path, param, id and
		// the optional callback fields.
		mListParam = (List<Map<String, Object>>)param.get("param");

		Map<String, Object> initParam = mListParam.get(0);
		
		String strHttpMethod = (String)initParam.get("method");
		
		// For example, an "apInitHost" from the constructor wins over initParam's "host".
		String strHost = mInitHost != null ? mInitHost : (String)initParam.get("host");
		String strPath = mInitPath != null ? mInitPath : (String)initParam.get("path");
		Object objParam = initParam.get("param");
		final String strID = (String)initParam.get("id");
		
		ICabTaskModel ntModel = ntDelegate.getModelInstance();
		// CabHttpMethod.valueOf needs the exact constant name, since no case change is made here,
		// and throws on any other string. The id and WebView go into user info so the handler can
		// read them from the returned model.
		ntModel.setHttpMethod(CabHttpMethod.valueOf(strHttpMethod))
			.setHost(strHost)
			.addPath(strPath)
			.setParam((HashMap<String, Object>)objParam)
			.setUserInfo("id", strID)
			.setUserInfo("webView", webview)
			.setReceiveDataFilter(new ICabReceiveDataFilter() {
				@SuppressWarnings("unchecked")
				@Override
				public HashMap<String, Object> correctRecieveData(HashMap<String, Object> result) {
					Map<String, Object> data = (Map<String, Object>)result.get("data");
					// A reply whose data.succ is false has its type rewritten to "fail", so the
					// handler takes the failure branch even when the request itself completed.
					if(!(Boolean)data.get("succ")) {
						result.put("type", "fail");
					}
					return result;
				}
			});

		// Without callbackType the callback names stay null, so no page callback is made, but a
		// successful hash still leads to sendHash.
		if(initParam.containsKey("callbackType")) {
			ntModel.setUserInfo("instanceName", initParam.get("instanceName"));
			ntModel.setUserInfo("callbackName", initParam.get("callbackName"));
			ntModel.setUserInfo("callbackType", initParam.get("callbackType"));
		}

		ntDelegate.sendRequest(ntModel, new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				ICabTaskModel ntModel = (ICabTaskModel)msg.obj;
				final String instanceName = (String) ntModel.getUserInfo("instanceName");
				final String callbackName = (String) ntModel.getUserInfo("callbackName");
				final String callbackType = (String) ntModel.getUserInfo("callbackType");
				final WebView webView = (WebView) ntModel.getUserInfo("webView");
				final HashMap<String, Object> retData = new HashMap<String, Object>();
				// _type echoes the page's callbackType so the page can tell which callback it is
				// receiving.
				retData.put("_type", callbackType);

				if(ntModel.getResult().get("type").equals("success")) {
					Map<String, Object> data = (Map<String, Object>)ntModel.getResult().get("data");
					final String initKey = (String)data.get("initKey");
					// Null here means AppProtect threw inside getHash.
					String strHash = getHash(initKey, (String)ntModel.getUserInfo("id"));
					if(strHash != null) {
						if(instanceName != null && callbackName != null) {
							// The page gets 0 as soon as the hash exists; the outcome of the
							// verify request arrives later through entry 1's callback or a dialog.
							postLoadUrl(webView, instanceName, callbackName, 0, retData);
						}
						sendHash(strHash, webView);
					} else {
						if(instanceName != null && callbackName != null) {
							postLoadUrl(webView, instanceName, callbackName, -1, retData);
						}
					}
				} else {
					if(instanceName != null && callbackName != null) {
						postLoadUrl(webView, instanceName, callbackName, -1, retData);
					}
				}
			} 
		});
	}

	@SuppressWarnings("unchecked")
	@SuppressLint("HandlerLeak")
	private void sendHash(String hash, final WebView webview) {
		// Entry 1 describes the verify request; the host and path overrides work as in verifyApp.
		Map<String, Object> verifyParam = mListParam.get(1);
		
		String strHttpMethod = (String)verifyParam.get("method");
		
		String strHost = mVerifyHost != null ? mVerifyHost : (String)verifyParam.get("host");
		String strPath = mVerifyPath != null ? mVerifyPath : (String)verifyParam.get("path");
		// verifyApp only calls this with a non-null hash, so this return is reached only by other
		// callers.
		if(hash == null) return;
		
		ICabTaskModel ntModel = ntDelegate.getModelInstance();
		ntModel.setHttpMethod(CabHttpMethod.valueOf(strHttpMethod))
			.setHost(strHost)
			.addPath(strPath)
			.setParam("hash", hash)
			.setUserInfo("webView", webview)
			.setReceiveDataFilter(new ICabReceiveDataFilter() {
				@SuppressWarnings("unchecked")
				@Override
				public HashMap<String, Object> correctRecieveData(HashMap<String, Object> result) {
					Map<String, Object> data = (Map<String, Object>)result.get("data");
					if(!(Boolean)data.get("succ")) {
						result.put("type", "fail");
					}
					return result;
				}
			});

		// Callback fields come from the verify entry, independent of those in the init entry.
		if(verifyParam.containsKey("callbackType")) {
			ntModel.setUserInfo("instanceName", verifyParam.get("instanceName"));
			ntModel.setUserInfo("callbackName", verifyParam.get("callbackName"));
			ntModel.setUserInfo("callbackType", verifyParam.get("callbackType"));
		}

		ntDelegate.sendRequest(ntModel, new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				ICabTaskModel ntModel = (ICabTaskModel)msg.obj;
				final String instanceName = (String) ntModel.getUserInfo("instanceName");
				final String callbackName = (String) ntModel.getUserInfo("callbackName");
				final String callbackType = (String) ntModel.getUserInfo("callbackType");
				final WebView webView = (WebView) ntModel.getUserInfo("webView");
				final HashMap<String, Object> retData = new HashMap<String, Object>();
				retData.put("_type", callbackType);

				if(ntModel.getResult().get("type").equals("success")) {
					Map<String, Object> data = (Map<String, Object>)ntModel.getResult().get("data");
					// Code "AP6000" shows the server's msg. Tapping the button opens urlAndroid in
					// a viewing activity and finishes this one, and no page callback is made.
					if("AP6000".equals(data.get("code"))) {
						final String strURL = (String)data.get("urlAndroid");
						final String strMessage = (String)data.get("msg");
						new AlertDialog.Builder(mActivity)
							.setMessage(strMessage)
							.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(strURL));
									mActivity.startActivity(intent);
									mActivity.finish();
								}
							})
							.show();
					} else {
						// Any other code on a successful reply reports 0 to the page.
						if(instanceName != null && callbackName != null) {
							postLoadUrl(webView, instanceName, callbackName, 0, retData);
						}
					}
				} else {
					// On failure the server msg is shown first; the page gets -1 only after the
					// user taps the button.
					Map<String, Object> data = (Map<String, Object>)ntModel.getResult().get("data");
					final String strMessage = (String)data.get("msg");
					new AlertDialog.Builder(mActivity)
						.setMessage(strMessage)
						.setPositiveButton("\ud655\uc778", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(instanceName != null && callbackName != null) {
									postLoadUrl(webView, instanceName, callbackName, -1, retData);
								}
							}
						})
						.show();
				}
			} 
		});
	}
	
	/**
	 * Collects the phone number and Wi-Fi MAC, with a null MAC becoming "", then asks AppProtect
	 * for verify data built from key, "DEFAULT", id, the phone number and the MAC using MD5. Any
	 * exception is printed and null is returned.
	 */
	public String getHash(String key, String id) {
		String strRet = null;

		TelephonyManager systemService = (TelephonyManager)mActivity.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = systemService.getLine1Number();
		if(phoneNumber == null) phoneNumber = "";
		// the phone number is always sent empty
		phoneNumber = "";

		WifiManager wifiManager = (WifiManager)mActivity.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		String macAddress = wifiInfo.getMacAddress();
		if(macAddress == null) macAddress = "";

		try {
			// The encrypt-server-pattern flag is set again before every getInstance call.
			AppProtect.setUseEncryptServerPattern(true);
			AppProtect ap = AppProtect.getInstance();  
			strRet = ap.getApVerifyData(key, "DEFAULT", id, phoneNumber, macAddress, AppProtect.HashAlgorithm.HASH_MD5);  
		} catch (Exception e) {
			e.printStackTrace(); 
		}

		return strRet;
	}
}
