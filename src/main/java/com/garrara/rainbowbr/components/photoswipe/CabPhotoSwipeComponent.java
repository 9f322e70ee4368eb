package com.garrara.rainbowbr.components.photoswipe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.garrara.rainbowbr.components.CabBankXComponent;
import com.garrara.rainbowbr.schememgr.CabParserURLAdapter;

import java.util.HashMap;
import java.util.Map;

public class CabPhotoSwipeComponent extends CabBankXComponent{
	//Key of component
	public static final String COMPONENT_KEY = "photoswipe";
	
	//SV : Var
	private WebView mFSWebView = null;
	/**
	 * The page that opened the overlay; it receives the callback on close and is then cleared.
	 */
	private WebView mBSWebView = null;
	/**
	 * The last index reported by the overlay; fullscreenMode does not reset it, so a new session
	 * starts with the previous value.
	 */
	private int mFSModeIndex = 0;
	private CabParserURLAdapter mAdapter = new CabParserURLAdapter();
	
	public CabPhotoSwipeComponent(Activity activity){
		mActivity = activity;
	} //Const
	
	private String mInstanceName = null;
	private String mCallbackName = null;
	
	@SuppressLint("SetJavaScriptEnabled")
	public void fullscreenMode( HashMap<String,Object> webParam, WebView webview ){
		mBSWebView = webview;
		mInstanceName = (String) webParam.get("instanceName");
		mCallbackName = (String) webParam.get("callbackName");
		String strURL= (String) webParam.get("url");
		// index must be an Integer in webParam.
		String strIndex= Integer.toString((Integer) webParam.get("index"));
		
		// The overlay goes into the first child of the content view, and fullscreenModeClose looks
		// up the same parent to remove it.
		ViewGroup contentRoot = (ViewGroup)((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);

		
		mFSWebView = new WebView(mActivity);
		final WebView fsWebView= mFSWebView;
		
		WebSettings settings = fsWebView.getSettings();
		settings.setJavaScriptEnabled(true); 								//자바스크립트 설정 
		settings.setJavaScriptCanOpenWindowsAutomatically(true); 		//자바스크립트로 창 자동 열기 허용
        
        fsWebView.setWebViewClient( new CabWebView2Client() );

        fsWebView.getSettings().setBuiltInZoomControls(true);			//build-in확대/축소
        fsWebView.getSettings().setDomStorageEnabled(true);
    	fsWebView.clearCache(true);
    	fsWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); //서버에서 리로드하게끔...
    	// A fully transparent background.
    	fsWebView.setBackgroundColor(0x00000000);

        
        RelativeLayout.LayoutParams lLayoutParams = new RelativeLayout.LayoutParams(	
        	    RelativeLayout.LayoutParams.FILL_PARENT, 
        	    RelativeLayout.LayoutParams.FILL_PARENT
        	    );
        
        fsWebView.setLayoutParams(lLayoutParams);
        
        contentRoot.addView(fsWebView);
   
        final String urlWithIndex = strURL+"?index="+strIndex;
        // Queues the load on the view's message queue instead of starting it right away.
        fsWebView.post(new Runnable() {
	        @Override
			public void run(){
        		fsWebView.loadUrl(urlWithIndex);
	        }
	    });	
	}
	
	public void setFSModeIndex( HashMap<String,Object> webParam, WebView webview ){
		mFSModeIndex = (Integer) webParam.get("index");
	}
	
	/**
	 * Both arguments are ignored, which is why the error and back-press paths can pass null.
	 */
	public void fullscreenModeClose( HashMap<String,Object> webParam, WebView webview ){
		ViewGroup contentRoot = (ViewGroup) mActivity.findViewById(android.R.id.content);
		contentRoot = (ViewGroup)(contentRoot.getChildAt(0));

		contentRoot.removeView(mFSWebView);
		mFSWebView = null;
		
		Map<String,Object> dic = new HashMap<String, Object>();
		dic.put("index", mFSModeIndex );
		
		
		postLoadUrl( mBSWebView, mInstanceName, mCallbackName, 0, dic);
		mBSWebView = null;
	}

	
	private class CabWebView2Client extends WebViewClient {
		@SuppressLint("HandlerLeak")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true for every URL keeps the overlay from navigating by itself; only these
			// two commands act.
			if( url.startsWith("cab://photoswipe/fullscreenModeClose") ){
				mAdapter.parseURL(url);
				fullscreenModeClose( (HashMap<String,Object>)mAdapter.getParam(), view );
			}else if( url.startsWith("cab://photoswipe/setFSModeIndex") ){
				mAdapter.parseURL(url);
				setFSModeIndex( (HashMap<String,Object>)mAdapter.getParam(), view );
			}
			return  true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error closes the overlay and still reports the stored index to the opener.
			fullscreenModeClose(null, null);
		}
	}
	
	@Override
	public Boolean onBackPressed( WebView webview ){
		// Returns false in both branches; only whether the overlay gets closed differs.
		if( mFSWebView != null ){
			fullscreenModeClose(null, null);
			return false;
		}
		
		return false;
	}
	
}
