/*
 * Runs a DroidX malware check as a chain of library stages behind a horizontal ProgressDialog,
 * mirroring progress to an optional listener. The constructor configures the shared library
 * manager and registers this object as its callback; start launches the service once. Each stage
 * callback starts the next: init leads to update, update to rooting check, rooting check to
 * malware scan. All dialog changes are posted as Messages to CabDroidXProgressHandler, which
 * updates the dialog and calls the listener. A scan with findings opens DroidXServiceListDel with
 * the results and finishes the host activity.
 */
package com.garrara.rainbowbr.components.droidx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.garrara.rainbowbr.components.CabBankXComponent;

import java.util.HashMap;
import java.util.Map;

import net.nshc.droidx3.engine.ScanResult;
import net.nshc.droidx3.manager.DroidXCallbackListenerV2;
import net.nshc.droidx3.manager.library.DroidXLibraryManager;

/**
 * =========================================================
 * DroidX 사용 : DroidX를 이용한 악성코드 스캔 모듈
 */
@SuppressLint({"HandlerLeak"})
public class CabDroidXComponent extends CabBankXComponent implements DroidXCallbackListenerV2 {

	/*
	 * =========================================================
	 * CONSTANTS 
	 * =========================================================
     */
	public static final String COMPONENT_KEY = "droidx";

	// Every message carries this dialog, and the handler reads it back from the message's map.
	ProgressDialog mProgress;
	
	String mBackJS   = null;
	// Guards start against a second launch; only end resets it, so start stays blocked after a
	// scan until end is called.
	Boolean mIsRunning = false;
	
	private DroidXLibraryManager mDroidXLibraryManager = null;
	
	// Created in a field initializer, so it delivers on the looper of the thread that constructs
	// this component.
	private CabDroidXProgressHandler mHandler = new CabDroidXProgressHandler();
	// Stays null with the one-argument constructor; the handler checks for null before each call.
	private CabDroidXListener mListener = null; 
	
	/**
	 * =========================================================
	 * CONSTRUCTION
	 * =========================================================
	 */
	public CabDroidXComponent( Activity activity ) {
		mActivity = activity;
		
		mProgress = new ProgressDialog(mActivity);
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.setMessage(getStepMsg(0));
		
		mDroidXLibraryManager = DroidXLibraryManager.getInstance(mActivity.getApplicationContext());
		mDroidXLibraryManager.setNotificationUse(true, "안전하게 보호하고 있습니다.");
		
		mDroidXLibraryManager.setLogView(true);
		mDroidXLibraryManager.setPUASearch(false);
		mDroidXLibraryManager.setIntroView(true);
		mDroidXLibraryManager.setUpdateMaxTime(4000);
		
		mDroidXLibraryManager.setDefaultRemoveDialogMode(false);
		mDroidXLibraryManager.setDXCallbackListener(this);
		
		// If chkProc reports the service running, it is stopped here, leaving start to begin the
		// run.
		if ( mDroidXLibraryManager.chkProc() ) mDroidXLibraryManager.stopService();
		
		mDroidXLibraryManager.getDroidXVersion();		
	}	
	// Same setup as the one-argument constructor, plus the listener that gets step text, percent
	// and completion.
	public CabDroidXComponent( Activity activity, CabDroidXListener listener ) {
		mActivity = activity;
		
		mProgress = new ProgressDialog(mActivity);
		mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgress.setMessage(getStepMsg(0));
		
		mDroidXLibraryManager = DroidXLibraryManager.getInstance(mActivity.getApplicationContext());
		mDroidXLibraryManager.setNotificationUse(true, "안전하게 보호하고 있습니다.");
		
		mDroidXLibraryManager.setLogView(true);
		mDroidXLibraryManager.setPUASearch(false);
		mDroidXLibraryManager.setIntroView(true);
		mDroidXLibraryManager.setUpdateMaxTime(4000);
		
		mDroidXLibraryManager.setDefaultRemoveDialogMode(false);
		mDroidXLibraryManager.setDXCallbackListener(this);
		
		if ( mDroidXLibraryManager.chkProc() ) mDroidXLibraryManager.stopService();
		
		mDroidXLibraryManager.getDroidXVersion();
		
		mListener = listener;
	}
	
    /**
     * =========================================================
     * DroidX를 이용한 악성코드 스캔 모듈 시작
     */
	public void start( HashMap<String, String> param, WebView webview )
	{
		// The dialog shown here is dismissed later only through a CLOSE_PROGRESS message.
		if ( !mIsRunning )
		{
			mDroidXLibraryManager.startService();
			mProgress.show();
			mIsRunning = true;
		}
	}

	/**
     * =========================================================
     * DroidX를 이용한 악성코드 스캔 모듈 종료
     */
	public void end( HashMap<String, String> param, WebView webview )
	{

		if ( mDroidXLibraryManager != null )
		{
			// Stops the service and re-enables start; the dialog is left as is.
			mDroidXLibraryManager.stopService();
			mIsRunning = false;
		}
	}
	
	/*
	 * =========================================================
	 * PRIVATE METHODS
	 * =========================================================
	 */
	
    /**
     * =========================================================
     * 단계 메시지 문자열 얻기
     */
	private String getStepMsg( int step ) {
		// Step 2 gives the name droidx_step_2, resolved through the inherited getString.
		String stepMsgName = "droidx_step_" + step;
		return this.getString(stepMsgName);
	}
	
    /**
     * =========================================================
     * Window Message Send Functions (단계 메시지 전송)
     */
	private void sendProgressTextMsg( int step ) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		// These keys must match KEY_PROGRESS and KEY_MSG, which the handler reads.
		msgData.put("progress", mProgress);
		msgData.put("msg", getStepMsg(step));
		
		Message msg = new Message();
		msg.obj  = msgData;
		msg.arg1 = CabDroidXProgressHandler.VIEW_TEXTVIEW;
		
		mHandler.sendMessage(msg);
	}

    /**
     * =========================================================
     * Window Message Send Functions (단계 프로그래스 퍼센트 전송)
     */
	private void sendProgressPercentMsg( int progress ) {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("progress", mProgress);
		
		Message msg = new Message();
		msg.obj  = msgData;
		msg.arg1 = CabDroidXProgressHandler.VIEW_PROGRESS;
		// arg2 carries the percent the handler passes to setProgress.
		msg.arg2 = progress;
		
		mHandler.sendMessage(msg);
	}
	
    /**
     * =========================================================
     * Window Message Send Functions (단계 프로그래스 창 닫기)
     */
	private void sendCloseProgressMsg() {
		HashMap<String, Object> msgData = new HashMap<String, Object>();
		msgData.put("progress", mProgress);
		
		Message msg = new Message();
		msg.obj  = msgData;
		msg.arg1 = CabDroidXProgressHandler.CLOSE_PROGRESS;
		
		// Handled 400 ms later, so dismissal and finishedDroidX happen after this call returns.
		mHandler.sendMessageDelayed(msg, 400);
	}

	/*
	 * =========================================================
	 * INTERFACE METHODS
	 * =========================================================
	 */
	
	@Override
	public void callbackEngineVersion(String[] localVersion, String[] serverVersion) {}
	
	@Override
	public void callbackInit(int resultCode) {
		//시작 
		mDroidXLibraryManager.runUpdate();
		// Each stage starts the next and then posts its step text: step 1 is shown while the
		// update runs.
		sendProgressTextMsg(1);
	}

	@Override
	public void callbackUpdate(int resultCode) {
		//엔진 업데이트  
		mDroidXLibraryManager.runRootingCheck();
		sendProgressTextMsg(2);
	}

	@Override
	public void callbackRoot(boolean resultCode) {
		//루팅 체크 
		mDroidXLibraryManager.runMalwareScan();
		// Step 3 accompanies the malware scan, whose findings arrive in callbackMalwareResult.
		sendProgressTextMsg(3);
	}

	/*
	 * 악성코드 스캔 검색 결과: 검출 항목이 있으면 목록 화면을 띄우고 현재 화면을 닫음
 	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public void callbackMalwareResult(int type, int iResult, Map mapResult) {
		// An empty result map only closes the dialog.
		if(mapResult.size()>0){
			Bundle bundle = new Bundle();
			// Each ScanResult goes into the Bundle under its map key.
			for(Map.Entry<String, ScanResult> sre : ((HashMap<String, ScanResult>) mapResult).entrySet()) { 
				ScanResult sr = sre.getValue();
				bundle.putSerializable(sre.getKey(), sr);
			}
			
			Intent intent = new Intent(mActivity.getApplicationContext(), DroidXServiceListDel.class);
			intent.putExtra("DX_TotalSize", iResult);
			intent.putExtra("DX_Malwares", bundle);
			// Starting from the application context requires FLAG_ACTIVITY_NEW_TASK; the other
			// flags bring an existing list screen forward instead of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mActivity.getApplicationContext().startActivity(intent);
			sendCloseProgressMsg();
			// The activity finishes right after the close message is posted, and that message is
			// handled 400 ms later.
			mActivity.finish();
			
		} else {
			sendCloseProgressMsg();
		}
	}

	@Override
	public void measureUpdateEngine(String bytesize) {}
	
	/*
	 * 악성코드 스캔 / 업데이트 진행률을 프로그레스로 전달
 	 */
	@Override
	public void updateProgress(int iProgress, String mAPKPath) {
		// Forwards the percent unchanged; the APK path is not used.
		sendProgressPercentMsg(iProgress);
	}

	/*
	 * 악성코드 스캔 진단결과 콜백: 프로그레스 창 닫기
 	 */
	@Override
	public void callbackMalware(int iScanType) {
		sendCloseProgressMsg();
	}

	@Override
	public void callbackRealTimeMalware(int iScanType) {}
	
	@Override
	public void callbackDetailMalware(int iScanType) {}
	
	// This int overload does nothing; the boolean overload drives the rooting stage.
	@Override
	public void callbackRoot(int iRootState) {}
	
	// Called on the handler's thread with the same step text and percent shown in the dialog, then
	// once when it is dismissed.
	public interface CabDroidXListener
	{
		public void setProgress( int progress );
		public void setMessage( String message );
		public void finishedDroidX();
	}

    /**
     * =========================================================
     * ANDROID HANDLER CLASS
     */
	public class CabDroidXProgressHandler extends Handler {
		public static final int VIEW_TEXTVIEW   = 1;
		public static final int VIEW_PROGRESS   = 2;
		/**
		 * arg1 values that pick a branch in handleMessage; any other value is ignored.
		 */
		public static final int CLOSE_PROGRESS  = 16;
		public static final String KEY_PROGRESS = "progress";
		public static final String KEY_MSG      = "msg";
		
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			@SuppressWarnings("unchecked")
			HashMap<String, Object> msgData = (HashMap<String, Object>) msg.obj;
			ProgressDialog progress = (ProgressDialog) msgData.get(KEY_PROGRESS);
			
			if ( msg.arg1 == VIEW_TEXTVIEW ) { // 텍스트뷰 갱신
				String progressMsg = (String) msgData.get(KEY_MSG);
				progress.setMessage(progressMsg);
				// 콜백으로 넘니다.
				if (mListener!= null) {
					mListener.setMessage(progressMsg);
				}
				
			} else if ( msg.arg1 == VIEW_PROGRESS ) { // 프로그레스바 갱신
				progress.setProgress(msg.arg2);
				// 콜백으로 넘니다.
				if (mListener!= null) {
					mListener.setProgress(msg.arg2);
				}
			} else if ( msg.arg1 == CLOSE_PROGRESS ) {
				progress.dismiss();
				// 콜백으로 넘니다.
				if (mListener!= null) {
					mListener.finishedDroidX();
				}
			}
		}
	}

}
