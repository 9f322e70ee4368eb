/*
 * Bridges web page requests to the NFilter secure keypad. The page first supplies a public key,
 * either directly or by having it fetched over an HTTP POST. It then opens a text, number or
 * serial pad, and the code records which WebView and JavaScript callback asked before launching
 * the keypad under a fixed request code. When the activity result arrives, onActivityResult takes
 * the most recent pending request and stores the plain, enc and aesenc outputs under that input's
 * ID. It then posts the dummy and enc data back to the page, while native code can read the stored
 * values later through the ForId accessors.
 */
package com.garrara.rainbowbr.components.nfilter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.garrara.convenience.CSLog;
import com.garrara.network.http.CabHttpMethod;
import com.garrara.network.http.CabTaskDelegate;
import com.garrara.network.http.ICabReceiveDataFilter;
import com.garrara.network.http.ICabTaskModel;
import com.garrara.rainbowbr.components.CabBankXComponent;
import com.nshc.nfilter.NFilter;
import com.nshc.nfilter.util.NFilterLOG;
import com.nshc.nfilter.util.NFilterUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The HandlerLeak suppression covers the anonymous Handler subclass created in
 * setPublicKeyFromURL.
 */
@SuppressLint("HandlerLeak") public class CabNFilterComponent extends CabBankXComponent {
	public static final String COMPONENT_KEY = "nfilter";
	
	private NFilter nfilter = null;
	
	/**
	 * Pending keypad requests, one entry per pad shown and not yet answered; onActivityResult
	 * always takes the last entry, so they behave as a stack.
	 */
	private ArrayList<CabNFilterReturnInfo> mReturnInfos;
	//입력 ID별 결과값 저장
	private HashMap<String, String> mPlainTxts;
	private HashMap<String, String> mEncDatas;
	private HashMap<String, String> mAesencDatas;
	
	//publicKey를 가지고 갈 서버주소와 주소path
	private String mPublicKeyHost = null;
	private String mPublicKeyPath = null;	
	
	//publicKey를 가져오기 위한 대리자객체
	private CabTaskDelegate ntDelegate = null;
	
	//publicKey
	private String mPublicKey = null;
	
	//NFilter를 부를때 부여하는 RequestCode
	static final int NFILTER_REQUEST_CODE = 40001;
	
	//생성자
	public CabNFilterComponent(Activity activity) {
		mActivity = activity;
		mReturnInfos = new ArrayList<CabNFilterReturnInfo>();
		mPlainTxts = new HashMap<String, String>();
		mEncDatas = new HashMap<String, String>();
		mAesencDatas = new HashMap<String, String>();
		
		NFilterLOG.debug = false;				//로그 끄기
        nfilter = new NFilter(this.mActivity);
        nfilter.setNoPadding(true);
        nfilter.setPlainDataEnable(true);
	}
	/**
	 * Applies the same keypad configuration as the one-argument constructor and adds the
	 * public-key URL setup.
	 */
	public CabNFilterComponent(Activity activity, HashMap<String, String> urlInfo) {
		mActivity = activity;
		mReturnInfos = new ArrayList<CabNFilterReturnInfo>();
		mPlainTxts = new HashMap<String, String>();
		mEncDatas = new HashMap<String, String>();
		mAesencDatas = new HashMap<String, String>();
		
		NFilterLOG.debug = false;
        nfilter = new NFilter(this.mActivity);
        nfilter.setNoPadding(true);
        nfilter.setPlainDataEnable(true);
        
        // Without urlInfo, ntDelegate stays null and setPublicKeyFromURL does nothing.
        if( urlInfo != null ){
	        mPublicKeyHost = urlInfo.get("publicKeyHost");
	        mPublicKeyPath = urlInfo.get("publicKeyPath");
	        ntDelegate = new CabTaskDelegate();
        }   
	}

	//방법1
	public void setPublicKey( HashMap<String,Object> webParam, final WebView webview){
		 mPublicKey = (String) webParam.get("publicKey");
		 nfilter.setPublicKey( mPublicKey );
		 CSLog.e("examplecorp", "publicKey := "+mPublicKey);
		 
		 // Drops results stored under the previous key, so the ForId accessors return null until
		 // new input arrives.
		 mPlainTxts.clear();
		 mEncDatas.clear();
		 mAesencDatas.clear();
	}
	//방법2
	public void setPublicKeyFromURL( HashMap<String,Object> webParam, final WebView webview ){
		// Silently does nothing if the component was built without URL info or a host or path was
		// absent.
		if( mPublicKeyHost != null && mPublicKeyPath != null && ntDelegate != null ){
	        ICabTaskModel ntModel = ntDelegate.getModelInstance();
	        ntModel.setHttpMethod(CabHttpMethod.POST)
	        	.setHost(mPublicKeyHost).addPath(mPublicKeyPath)
	        	.setReceiveDataFilter( new ICabReceiveDataFilter() {
					// Turns a transport success into "fail" when data.succ is false or publicKey
					// is missing, so the handler's single "success" check covers both cases;
					// data.succ must be present as a Boolean.
					public HashMap<String, Object> correctRecieveData( HashMap<String, Object> result ){
						Map<String, Object> data = (Map<String, Object>) result.get("data");
						if( ((Boolean)data.get("succ")) == false || data.get("publicKey") == null ){
							result.put("type", "fail");
						}
						return result;
					}
				});
	        // The response is delivered to the looper of the thread calling this method, and the
	        // page is not notified either way.
	        ntDelegate.sendRequest( ntModel , new Handler() {
					@Override
					public void handleMessage(Message msg) {
						ICabTaskModel ntModel = (ICabTaskModel) msg.obj;
						// On failure the previously set key, if any, stays in effect.
						if( ntModel.getResult().get("type").equals("success") ){
							Map<String, Object> data = (Map<String, Object>) ntModel.getResult().get("data");
							mPublicKey = (String) data.get("publicKey");
							
							nfilter.setPublicKey( mPublicKey );
						}
				}
			});
		}
	}
	
	/**
	 * The three show methods differ only in the keypad type passed to onNFilter.
	 */
	public void showTextPad(HashMap<String,Object> webParam, final WebView webview){
		String 	instanceName = (String) webParam.get("instanceName");
		String 	callbackName = (String) webParam.get("callbackName");

		// maxLen and masking must be Integer values in webParam, because the unboxing casts throw
		// if they are missing.
		int		maxLen = (Integer) webParam.get("maxLen");
		String	desc = (String) webParam.get("desc");
		int		masking = (Integer) webParam.get("masking");
		String	id = (String) webParam.get("ID");
		
		// Recorded before launching, so that onActivityResult can route the result back to this
		// WebView and callback.
		mReturnInfos.add( new CabNFilterReturnInfo( webview, id, instanceName, callbackName) );
        
        nfilter.setMasking( masking );
        nfilter.setDesc(desc);
        nfilter.setMaxLength( maxLen );
        nfilter.onNFilter(webview, NFilter.KEYPAD_TEXT, NFILTER_REQUEST_CODE);
	}
	public void showNumberPad(HashMap<String,Object> webParam, final WebView webview){
		String 	instanceName = (String) webParam.get("instanceName");
		String 	callbackName = (String) webParam.get("callbackName");

		int		maxLen = (Integer) webParam.get("maxLen");
		String	desc = (String) webParam.get("desc");
		int		masking = (Integer) webParam.get("masking");
		String	id = (String) webParam.get("ID");
		
		mReturnInfos.add( new CabNFilterReturnInfo( webview, id, instanceName, callbackName) );
        
        nfilter.setMasking( masking );
        nfilter.setDesc(desc);
        nfilter.setMaxLength( maxLen );
        nfilter.onNFilter(webview, NFilter.KEYPAD_NUMBER, NFILTER_REQUEST_CODE);
	}
	public void showSerialPad(HashMap<String,Object> webParam, final WebView webview){
		String 	instanceName = (String) webParam.get("instanceName");
		String 	callbackName = (String) webParam.get("callbackName");

		int		maxLen = (Integer) webParam.get("maxLen");
		String	desc = (String) webParam.get("desc");
		int		masking = (Integer) webParam.get("masking");
		String	id = (String) webParam.get("ID");
		
		mReturnInfos.add( new CabNFilterReturnInfo( webview, id, instanceName, callbackName) );
        
        nfilter.setMasking( masking );
        nfilter.setDesc(desc);
        nfilter.setMaxLength( maxLen );
        nfilter.onNFilter(webview, NFilter.KEYPAD_SERIAL, NFILTER_REQUEST_CODE);
	}
	
	
	public NFilter getNFilter(){
		return nfilter;
	}
	
	
	@Override
	public Boolean onActivityResult( int request, int result, Intent data, WebView webview) {
		if ( result == Activity.RESULT_OK && request == NFILTER_REQUEST_CODE) {
			// Example: opening pads for IDs "a" then "b" before any result means the first OK
			// result is attributed to "b". A result other than RESULT_OK leaves the pending entry
			// in the list.
			CabNFilterReturnInfo info = mReturnInfos.get(mReturnInfos.size()-1);
			mReturnInfos.remove(info);
			
			// Replaces the passed WebView with the one that opened the pad.
			webview = info.getWebview();
			
			//최종 암호화 결과값 받기
			Map<String, Object> param = new HashMap<String, Object>();
			// Only the dummy and enc data go to the page; the plain and aesenc values stay on the
			// native side.
			param.put("dummyData", data.getStringExtra("dummydata") );
			param.put("encData", data.getStringExtra("encdata") );	
            
            //암호화 버퍼 저장
            String encData = data.getStringExtra("encdata");
			String aesencData = data.getStringExtra("aesencdata");
			String plainTxt = data.getStringExtra("plaintxt");
			mPlainTxts.put( info.getId(), plainTxt);
			mEncDatas.put( info.getId(), encData);
			mAesencDatas.put( info.getId(), aesencData);
			
            
			//여기서 웹뷰로 async방식을 이용하여 데이터 전송
			postLoadUrl(webview, info.getInstanceName(), info.getCallbackName(), 0, param);  	
			    
			
			return true;
		} 
		// Returned for any other request code or any non-OK result.
		return false;
	}
	
	/**
	 * Passes the stored plaintxt value through NFilterUtils.decrypt and builds a String with the
	 * platform default charset; returns null when no result is stored for id.
	 */
	public String decryptStringForId( String id ){
		String ret = null;
		String plainTxt = mPlainTxts.get(id);
		
		if( plainTxt != null ){
			byte[] plainByte = NFilterUtils.getInstance().decrypt( plainTxt );
			ret = new String(plainByte);
		}
		
		return ret;
	}
	public String encDataForId( String id ){
		return mEncDatas.get(id);
	}
	public String aesencDataForId( String id ){
		return mAesencDatas.get(id);
	}
	/**
	 * Returns whichever key was set last by either method, or null if none was set.
	 */
	public String getPublishKey(){
		return mPublicKey;
	}
	
	
	/**
	 * Holds the routing for one pending keypad request: the WebView, callback and input ID.
	 */
	class CabNFilterReturnInfo{
		private WebView mWebview = null;
		private String mInstanceName = null;
		private String mCallbackName = null;
		private String mId = null;
		
		public CabNFilterReturnInfo( WebView webview, String id, String instanceName, String callbackName ){
			mWebview = webview;
			mInstanceName = instanceName;
			mCallbackName = callbackName;
			mId = id;
		}
		
		public WebView getWebview(){
			return mWebview;
		}
		
		public String getInstanceName(){
			return mInstanceName;
		}
		
		public String getCallbackName(){
			return mCallbackName;
		}
		
		public String getId(){
			return mId;
		}
	}
	
}
