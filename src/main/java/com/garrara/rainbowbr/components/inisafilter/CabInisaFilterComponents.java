/*
 * Connects a WebView's certificate requests to a secure keypad. When a request names the "nFilter"
 * keypad, each override sets the keypad's public key, replaces field ids in the parameter map with
 * the keypad's encrypted values, and then passes the map to the parent's handling. Certificate
 * import takes two steps. showPwInputAlert stores the request in mImportData and opens the keypad.
 * onActivityResult then saves the certificate with the returned encrypted password, reports the
 * outcome and clears the stored request.
 */
package com.garrara.rainbowbr.components.inisafilter;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.garrara.rainbowbr.components.inisafe.CabInisafeComponent;
import com.garrara.rainbowbr.components.nfilter.CabNFilterComponent;
import com.initech.core.util.URLEncoder;
import com.initech.xsafe.util.NFilterXSafePublicKey;
import com.nshc.nfilter.NFilter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class CabInisaFilterComponents extends CabInisafeComponent {
    public static final String COMPONENT_KEY = "inisafe";

    /**
     * Keypad component given to the constructor; every encrypted value and the keypad itself come
     * from it.
     */
    CabNFilterComponent mNFilterComponent = null;

    public CabInisaFilterComponents(Activity activity, CabNFilterComponent nFilterComponent) {
        super(activity);
        mNFilterComponent = nFilterComponent;
    }

    @Override
    public void certChangePw(HashMap<String, Object> param, WebView webview)
    {
        String type = (String)param.get("keypad");
        if (type != null && type.equals("nFilter")) {
            // The public key is set on each call, before any field is encrypted.
            NFilterXSafePublicKey.setPublicKey(mNFilterComponent.getPublishKey());
            String oldPw = mNFilterComponent.aesencDataForId((String)param.get("oldPwId"));
            String newPw = mNFilterComponent.aesencDataForId((String)param.get("newPwId"));
            String confirmPw = mNFilterComponent.aesencDataForId((String)param.get("confirmPwId"));
            // The encrypted values go under new keys beside the original ids, so the parent
            // receives both.
            param.put("oldPw", oldPw);
            param.put("newPw", newPw);
            param.put("confirmPw", confirmPw);
        }
        super.certChangePw(param, webview);
    }
    @Override
    public void certLogin(HashMap<String, Object> param, WebView webview)
    {
        String type = (String)param.get("keypad");
        if (type != null && type.equals("nFilter")) {
            NFilterXSafePublicKey.setPublicKey(mNFilterComponent.getPublishKey());
            String ssn1 = (String)param.get("ssn1");
            // ssn2 uses encDataForId rather than the AES variant. Its result is URL-encoded so it
            // can sit inside the query-style string built below. If encoding throws, the unencoded
            // value is kept.
            String ssn2 = mNFilterComponent.encDataForId((String)param.get("ssn2Id"));
            String pw = mNFilterComponent.aesencDataForId((String)param.get("passwordId"));
            String ssn;
            try {
                ssn2 = URLEncoder.encode(ssn2, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // For example, ssn1 "900101" and an encoded ssn2 "ab%2B" give
            // "ssn1=900101&ssn2=ab%2B".
            ssn = "ssn1="+ssn1+"&ssn2="+ssn2;
            param.put("ssn", ssn);
            param.put("password", pw);
        }
        super.certLogin(param, webview);
    }

    @Override
    public void certSign(HashMap<String, Object> param, WebView webview)
    {
        String type = (String)param.get("keypad");
        if (type != null && type.equals("nFilter")) {
            NFilterXSafePublicKey.setPublicKey(mNFilterComponent.getPublishKey());
            String pw = mNFilterComponent.aesencDataForId((String)param.get("passwordId"));
            param.put("password", pw);
        }
        super.certSign(param, webview);
    }

    static final int INISAFILTER_REQUEST_CODE = 50101;
    /**
     * Import request waiting between showPwInputAlert and onActivityResult; it is null when none
     * is pending.
     */
    HashMap<String, Object> mImportData;

    @Override
    protected void showPwInputAlert(Map<String,Object> param)
    {
        mImportData = (HashMap<String, Object>)param;
        WebView webView = (WebView)param.get("webView");
        NFilter nfilter = mNFilterComponent.getNFilter();
        nfilter.setDesc(getString("inisafilter_cert_import_pw_desc"));
        // The keypad accepts up to 60 characters for the import password.
        nfilter.setMaxLength(60);
        nfilter.onNFilter(webView, NFilter.KEYPAD_TEXT, INISAFILTER_REQUEST_CODE);
    }

    @Override
    public Boolean onActivityResult(int requestCode, int resultCode, Intent data, WebView webview)
    {
        if (resultCode == Activity.RESULT_OK && requestCode == INISAFILTER_REQUEST_CODE) {
            NFilterXSafePublicKey.setPublicKey(mNFilterComponent.getPublishKey());
            String aesencData = data.getStringExtra("aesencdata");
            Map<String, Object> mapRet = super.saveCert((String)mImportData.get("pkcs12Data"), aesencData, true);
            // Unboxing means "succ" must be present in the save result.
            boolean isSuccess = (Boolean)mapRet.get("succ");
            if (!isSuccess) {
                mapRet.put("code", "INI0001");
            }
            else {
                mapRet.put("code", "INI0000");
            }
            mImportData.put("data", mapRet);
            super.sendResult(mImportData);
            // Cleared so a later keypad result cannot reuse a finished request.
            mImportData = null;
            return true;
        }
        // Reached when this keypad's result is anything other than OK.
        if (requestCode == INISAFILTER_REQUEST_CODE) {
            // The keypad was cancelled: the import ends as a failed save.
            super.sendCancelResult(mImportData);
            mImportData = null;
            return true;
        }
        // Results for other request codes are left to other handlers.
        return false;
    }
}
