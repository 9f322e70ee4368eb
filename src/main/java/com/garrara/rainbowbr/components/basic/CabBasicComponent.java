/*
 * Commands the page calls with a parameter map and its WebView. They cover progress dialogs, a
 * custom loading overlay, toasts, log output, finishing the activity, creating shortcuts, opening
 * external URLs and generic HTTP requests. sendRequest returns each reply to a named JavaScript
 * callback through postLoadUrl. setInstanceName stores the page object that onBackPressed calls,
 * so the page should set it before the back key is used.
 */
package com.garrara.rainbowbr.components.basic;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.garrara.network.http.CabEncodingType;
import com.garrara.network.http.CabHttpMethod;
import com.garrara.network.http.CabTaskDelegate;
import com.garrara.network.http.ICabTaskModel;
import com.garrara.rainbowbr.components.CabBankXComponent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CabBasicComponent extends CabBankXComponent {
	public static final String COMPONENT_KEY = "basic";
	/**
	 * Replaced on every showProgress and null when no dialog is open.
	 */
	ProgressDialog mProgress;
	/**
	 * Created once in the constructor and reused by every show and hide.
	 */
	CabLoadingDialog mLoadingDialog;
	/**
	 * Null until setInstanceName runs; onBackPressed builds its script from it as is.
	 */
	String mJSInstanceName = null;
	private String mHomeURL = null;

	public CabBasicComponent(Activity activity, String homeURL){
		mActivity = activity;
		mHomeURL = homeURL;

		mLoadingDialog = new CabLoadingDialog(mActivity);
	}

	public void goIntroPage(HashMap<String, String> param, WebView webview) {
		webview.loadUrl(mHomeURL);
	}
	
	@SuppressWarnings("unchecked")
	public void showProgress(HashMap<String, Object> param, WebView webview) {
		// An open dialog is closed first, so at most one progress dialog exists.
		if(mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
			mProgress = null;
		}
		
		mProgress = new ProgressDialog(mActivity);
		String msg = (String)param.get("msg");
		// Without a msg the "basic_network_loading" string resource is shown.
		if(msg == null) msg = getString("basic_network_loading");
		
		// options.isSpinner true gives a spinner; false or a missing flag gives a horizontal bar.
		if(param.containsKey("options") && ((Map<String, Object>)param.get("options")).containsKey("isSpinner")) {
			boolean isSpinner = (Boolean)((Map<String, Object>)param.get("options")).get("isSpinner");
			if(isSpinner) {
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			} else {
				mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
		} else {
			mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}
		mProgress.setMessage(msg);
		// Back cannot dismiss it, so only hideProgress or the next showProgress closes it.
		mProgress.setCancelable(false);
		mProgress.show();
	}
	
	public void hideProgress(HashMap<String, String> param, WebView webview) {
		if(mProgress != null) {
			mProgress.dismiss();
			mProgress = null;
		}
	}

	public void showCustomProgress(HashMap<String, String> param, WebView webview) {
		// The check keeps a second show from being posted while the overlay is up.
		if(!mLoadingDialog.isShowing()) {
			mLoadingDialog.show();
		}
	}
	
	public void hideCustomProgress(HashMap<String, String> param, WebView webview) {
		mLoadingDialog.hide();
	}
	
	@SuppressWarnings("unchecked")
	public void showToast(HashMap<String, Object> param, WebView webview) {
		final String msg = (String)param.get("msg");
		if(msg != null) {
			int nDuration = Toast.LENGTH_SHORT;
			// Only options.isLengthLong true switches to LENGTH_LONG; otherwise the toast is
			// short.
			if(param.containsKey("options") && ((Map<String, Object>)param.get("options")).containsKey("isLengthLong")) {
				boolean isLengthLong = (Boolean)((Map<String, Object>)param.get("options")).get("isLengthLong");
				if(isLengthLong) {
					nDuration = Toast.LENGTH_LONG;
				}
			} 
			final Toast toast = Toast.makeText(mActivity, msg, nDuration);
			toast.show();
		}
	}

	@SuppressWarnings("unchecked")
	public void putLog(HashMap<String, Object> param, WebView webview) {
		// Defaults are tag "web" and level "d", and options may replace either. A level outside v,
		// d, i, w, e, or a null tag, level or msg, logs nothing.
		String tag = "web";
		String level = "d";
		if(param.containsKey("options") && ((Map<String, Object>)param.get("options")).containsKey("tag")) {
			tag = (String)((Map<String, Object>)param.get("options")).get("tag");
		}
		if(param.containsKey("options") && ((Map<String, Object>)param.get("options")).containsKey("level")) {
			level = (String)((Map<String, Object>)param.get("options")).get("level");
		}
		String msg = (String)param.get("msg");
		if(tag!=null && msg!=null && level != null) {
			if(level.equals("v"))
				Log.v(tag, msg);
			else if(level.equals("d"))
				Log.d(tag, msg);
			else if(level.equals("i"))
				Log.i(tag, msg);
			else if(level.equals("w"))
				Log.w(tag, msg);
			else if(level.equals("e"))
				Log.e(tag, msg);
		}
	}
	
	public void setInstanceName(HashMap<String, String> param, WebView webview) {
		mJSInstanceName = param.get("instanceName");
	}
	
	public void finish(HashMap<String, String> param, final WebView webview) {
		// Posted to the UI thread so stopLoading and finish run there whatever thread calls this.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webview.stopLoading();
				mActivity.finish();				
			}
		});
	}

	public void createShortcut(HashMap<String, String> param, WebView webview) {
		String name = param.get("shortcutName");
		String appType = param.get("appType");
		String iconName = param.get("iconName");
		// Looks up a drawable named iconName in this app's package; getIdentifier gives 0 when
		// none matches.
		int iconId = mActivity.getResources().getIdentifier(iconName, "drawable", mActivity.getApplicationContext().getPackageName());

		// The shortcut relaunches this same activity class with ACTION_MAIN and the appType extra.
		Intent shortcutIntent = new Intent(mActivity.getApplicationContext(), mActivity.getClass());
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.putExtra("appType", appType);
		
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(mActivity.getApplicationContext(), iconId));
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		mActivity.getApplicationContext().sendBroadcast(addIntent);
	}
	
	public void externOpenURL(HashMap<String, String> param, WebView webview){
		String url = param.get("url");
		if(!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		Intent browserIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
        mActivity.startActivity(browserIntent);
	}
	
	@Override
	public Boolean onBackPressed(WebView webview) {
		// For example, instanceName "bank" loads "javascript:bank._backKeyPress();". Returning
		// true hands the key to the page in every case.
		String fullJS = new StringBuilder()
		.append("javascript:")
		.append(mJSInstanceName).append("._backKeyPress();")
		.toString();
		webview.loadUrl(fullJS);
		return true;
	}
	
	/**
	 * Created on the first sendRequest and reused after that.
	 */
	CabTaskDelegate mTaskDelegate = null;
	
	
	@SuppressLint("HandlerLeak")
	public void sendRequest(HashMap<String, Object> param, final WebView webview) {
		if(mTaskDelegate == null)
			mTaskDelegate = new CabTaskDelegate();

		String strHttpMethod = (String)param.get("method");
		// GET when no method is given; the name is upper-cased, so "post" works, but an unknown
		// name makes valueOf throw.
		CabHttpMethod method = CabHttpMethod.GET;
		if(strHttpMethod != null) {
			strHttpMethod = strHttpMethod.toUpperCase(Locale.getDefault());	
			method = CabHttpMethod.valueOf(strHttpMethod);
		}

		String strHost = (String)param.get("host");
		String strPath = null;
		if(param.containsKey("path"))
			strPath = (String)param.get("path");
		else
			strPath = "";
		
		// The page's params are copied into a new HashMap, which setParam receives.
		HashMap<String, Object> mapParam = new HashMap<String, Object>();
		if(param.containsKey("param")) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>)param.get("param");
			for(String key: map.keySet()) {
				mapParam.put(key, map.get(key));
			}
		}
		String strContentType = null;
		if(param.containsKey("contentType")) {
			strContentType = (String)param.get("contentType");
			// Lower-cased so the prefix test is case-blind: "Application/JSON; charset=utf-8"
			// selects JSON, and anything else keeps the default encoding.
			strContentType = strContentType.toLowerCase(Locale.ROOT);
		} else {
			strContentType = "application/x-www-form-urlencoded";
		}

		// Callback details travel in user info so the handler reads them back from the finished
		// model.
		Map<String, String> mapUserInfo = new HashMap<String, String>();
		mapUserInfo.put("instanceName", (String)param.get("instanceName"));
		mapUserInfo.put("callback", (String)param.get("callback"));
		mapUserInfo.put("callbackID", (String)param.get("callbackID"));
		
		ICabTaskModel ntModel = mTaskDelegate.getModelInstance();
		ntModel.setHttpMethod(method)
				.setHost(strHost)
				.addPath(strPath)
				.setParam(mapParam)
				.setUserInfo(mapUserInfo);
		
		if(strContentType.indexOf("application/json") == 0) {
			ntModel.setParamEncoding(CabEncodingType.JSON);
		}
		
		mTaskDelegate.sendRequest(ntModel, new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				ICabTaskModel ntModel = (ICabTaskModel)msg.obj;
				String insName = (String) ntModel.getUserInfo("instanceName");
				String callName = (String) ntModel.getUserInfo("callback");
				String callId = (String) ntModel.getUserInfo("callbackID");

				Map<String, Object> data = (Map<String, Object>)ntModel.getResult().get("data");
				// The page's callbackID is put into the reply data so the page can match the reply
				// to its request; the reply must carry a data map.
				data.put("_callbackID", callId);
				// 0 on success and -1 otherwise, with the same data as detail either way.
				if(ntModel.getResult().get("type").equals("success"))
					postLoadUrl(webview, insName, callName, 0, data);
				else
					postLoadUrl(webview, insName, callName, -1, data);
			} 
		});
	}
}
