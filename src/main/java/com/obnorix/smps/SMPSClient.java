/*
 * Decides whether the current user counts as an SMPS user, stores that as a boolean in the private
 * "HomeScreenActivity" preferences under "is_smpsuser", and turns it into a request query
 * fragment. checkIsSMPSUser creates a single shared instance on first use, binds an ALMLClient,
 * resets the stored flag to false and asks for license authorization. The callback logs each
 * reported status, sets the flag to true only when apassStatus is 1, and unbinds. getSMPSUserReq
 * reads the flag back, or overrides it from Define.AU_USER_CONFIG.
 */
package com.obnorix.smps;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.kddi.market.alml.lib.ALMLClient;
import com.obnorix.config.Define;
import com.obnorix.custom.ALog;
import com.obnorix.utils.ContextManager;
import com.obnorix.utils.DateUtils;

import java.util.Map;

public class SMPSClient {
    /**
     * These values are appended to REQNAME_SMPS by getSMPSUserReq, so a joined user yields
     * "&is_smpsuser=1".
     */
    public final static String IS_SMPSUSER_JOINED = "1";
    public final static String IS_SMPSUSER_NOT_JOINED = "0";
    /**
     * Passed as the last argument of authorizeLicense.
     */
    public final static String SEED = "SEED";
    public final static String REQNAME_SMPS = "&is_smpsuser=";
    
    /**
     * Created on first use by getSharedInstance and reused by both public static entry points.
     */
    public static SMPSClient sharedInstance = null;
    private static SMPSClient getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SMPSClient();
        }
        
        return sharedInstance;
    }
    
    private SMPSClient() {}
    
    /**
     * A new client is assigned on each check, and the callback unbinds whichever client this field
     * holds when it runs.
     */
    public ALMLClient mAlmlClient = null;
    /**
     * Clears the stored flag before binding, so the flag stays false unless a later callback
     * reports apassStatus 1. Only a bind result of 0 leads to authorization. In that case the
     * client stays bound until the callback unbinds it. For any other result the client is unbound
     * at the end of this method.
     */
    private void checkIsSMPSUser2() {
        mAlmlClient = new ALMLClient();
        // This reset runs on every check, even when the bind then fails. A user who had joined
        // earlier reads as not joined until a callback sets the flag again.
        setIsSMPSUser(false);
        
        boolean needUnbind = true;
        int result = mAlmlClient.bind(ContextManager.getContext());
        if (result == 0) {
            ALog.d("TAG", "Success bind");
            mAlmlClient.authorizeLicense(ContextManager.getContext().getPackageName(), mAlmlCallback, SEED);
            // Not unbind. (call unbind method in the callback)
            needUnbind = false;

        }else if (-1 == result) {
            ALog.d("TAG", "This device didn't install au one Market application.");
        }else if (-2 == result) {
            ALog.d("TAG", "Didn't define permission.");
        }else if (-99 == result) {
            ALog.d("TAG", "Unknown Error.");
        }else {
            ALog.d("TAG", "Another Error. result = " + result);
        }
        
        if (needUnbind) {
            // unbind
            mAlmlClient.unbind();
        }
    }
    
    /**
     * Runs with the result of authorizeLicense. Each status in the result map is logged. Only
     * apassStatus changes the stored flag, and only result code -6 causes a side effect besides
     * logging.
     */
    private ALMLClient.IALMLClientCallback mAlmlCallback = new ALMLClient.IALMLClientCallback() {
        @Override
        public void onAuthorizeLicenseResult(int aResultCode, String aLicense, String aCreateTime,
                Map<String, Object> aResultInfo) {
            ALog.d("TAG", "onAuthorizeLicenseResult");
            ALog.d("TAG", "license = " + aLicense);
            ALog.d("TAG", "createTime = " + aCreateTime);

            // With no result map, this branch writes one log line and nothing else.
            if (aResultInfo == null) {
                ALog.d("IALMLClientCallback resultInfo", "" + aResultInfo);
                
            }else {
                // auID利用状態取得
                int accountStatus = (Integer)aResultInfo.get("accountStatus");
                // The account status is only logged and does not affect the stored flag.
                if (accountStatus == 0) {
                    ALog.d("accountStatus", "ALML_STATUS_NOT_ACCOUNT_APPLI");
                }else if (1 == accountStatus) {
                    ALog.d("accountStatus", "ALML_STATUS_JOINED");
                }else if (2 == accountStatus) {
                    ALog.d("accountStatus", "ALML_STATUS_NOT_JOINED");
                }else if (-1 == accountStatus) {
                    ALog.d("accountStatus", "ALML_STATUS_ERROR");
                }else {
                    ALog.d("accountStatus", "Unknown error.");
                }
               
                // auPassport利用状態取得
                int apassStatus = (Integer)aResultInfo.get("apassStatus");
                // This is the only status that sets the flag. It is set to true before aResultCode
                // is examined, so a value of 1 marks the user as joined whatever the result code
                // is.
                if (apassStatus == 0) {
                    ALog.d("apassStatus", "ALML_APASS_STATUS_NOT_APASS_APPLI");
                }else if (1 == apassStatus) {
                    ALog.d("apassStatus", "ALML_APASS_STATUS_JOINED");
                    setIsSMPSUser(true);
                }else if (2 == apassStatus) {
                    ALog.d("apassStatus", "ALML_APASS_STATUS_NOT_JOINED");
                }else if (-1 == apassStatus) {
                    ALog.d("apassStatus", "ALML_APASS_STATUS_ERROR");
                }else {
                    ALog.d("apassStatus", "Unknown error.");
                }
               
                // ライフログ利用状態取得
                int lifelogStatus = (Integer)aResultInfo.get("lifelogStatus");
                // The lifelog status is only logged.
                if (lifelogStatus == 0) {
                    ALog.d("lifelogStatus", "ALML_LOG_STATUS_NOT_APASS_APPLI");
                }else if (1 == lifelogStatus) {
                    ALog.d("lifelogStatus", "ALML_LOG_STATUS_LICENSE");
                }else if (2 == lifelogStatus) {
                    ALog.d("lifelogStatus", "ALML_LOG_STATUS_NOT_LICENSE");
                }else if (-1 == lifelogStatus) {
                    ALog.d("lifelogStatus", "ALML_LOG_STATUS_ERROR");
                }else {
                    ALog.d("lifelogStatus", "Unknown error.");
                }
               
                // インテント取得
                Intent intent = (Intent)aResultInfo.get("intent");
                // The intent is only checked for presence and logged, and is never started here.
                if (intent != null) {
                    ALog.d("intent", "Intent Exist.");
                    
                }else {
                    ALog.d("intent", "Intent Not Exist.");
                }
           
                // 実行結果取得
                if (aResultCode == 0) {
                    ALog.d("resultCode", "ALML_SUCCESS");
                }else if (-1 == aResultCode) {
                    ALog.d("resultCode", "ALML_CONNECT_ERROR");
                }else if (-2 == aResultCode) {
                    ALog.d("resultCode", "ALML_SERVER_ERROR");
                }else if (-3 == aResultCode) {
                    ALog.d("resultCode", "ALML_SERVER_MAINTENANCE");
                }else if (-4 == aResultCode) {
                    ALog.d("resultCode", "ALML_AUTH_ERROR");
                }else if (-5 == aResultCode) {
                    ALog.d("resultCode", "ALML_UPDATING");
                }else if (-6 == aResultCode) {
                    ALog.d("resultCode", "ALML_NEED_VERSION_UP");
                    // This is the only result code with an effect beyond logging.
                    // DateUtils.setDateGettingALML_NEED_VERSION_UP is called, and checkIsSMPSUser
                    // decides whether to run later checks through
                    // DateUtils.isSpentOneDayWhenGettingALML_NEED_VERSION_UP.
                    DateUtils.setDateGettingALML_NEED_VERSION_UP();
                    
                }else if (-7 == aResultCode) {
                    ALog.d("resultCode", "ALML_ILLEGAL_ACCESS");
                }else if (-8 == aResultCode) {
                    ALog.d("resultCode", "ALML_INPUT_ERROR");
                }else if (-9 == aResultCode) {
                    ALog.d("resultCode", "ALML_CAPTCHA_ERROR");
                }else if (-40 == aResultCode) {
                    ALog.d("resultCode", "ALML_AUONE_TOKEN_NOT_SETUP");
                }else if (-93 == aResultCode) {
                    ALog.d("resultCode", "ALML_DISABLED_AUIDSETTING");
                }else if (-98 == aResultCode) {
                    ALog.d("resultCode", "ALML_MARKET_APP_DISCONNECT");
                }else if (-99 == aResultCode) {
                    ALog.d("resultCode", "ALML_APPLICATION_ERROR");
                }else {
                    ALog.d("resultCode", "Unknown error.");
                }
                
                // unbind
                mAlmlClient.unbind();
            }
        }
    };
    
    /**
     * When the DateUtils check returns false, no bind happens and the stored flag keeps its
     * previous value.
     */
    public static void checkIsSMPSUser() {
        if (DateUtils.isSpentOneDayWhenGettingALML_NEED_VERSION_UP()) {
            SMPSClient client = getSharedInstance();
            client.checkIsSMPSUser2();
        }
    }
    
    /**
     * A true flag gives "&is_smpsuser=1" and a false flag gives "&is_smpsuser=0".
     */
    public static String getSMPSUserReq() {
        SMPSClient client = getSharedInstance();
        return client.getIsSMPSUser() ? REQNAME_SMPS + IS_SMPSUSER_JOINED : REQNAME_SMPS + IS_SMPSUSER_NOT_JOINED;
    }
    
    private boolean getIsSMPSUser() {
        boolean isSMPSUser = false;
        // AU_USER always reports true. ALML_CHECK reads the flag stored by setIsSMPSUser.
        // NOT_AU_USER and any other value report false.
        switch (Define.AU_USER_CONFIG) {
        case AU_USER:
            isSMPSUser = true;
            break;
        case ALML_CHECK:
            // Without a context the stored flag cannot be read, so the result stays false.
            if (ContextManager.getContext() != null) {
                SharedPreferences prefs = ContextManager.getContext().getSharedPreferences("HomeScreenActivity",Activity.MODE_PRIVATE);
                isSMPSUser = prefs.getBoolean("is_smpsuser", false);
            }
            break;
        case NOT_AU_USER:
            break;
        default:
            break;
        }
        return isSMPSUser; 
    }
    
    private void setIsSMPSUser(boolean flg) {
        SharedPreferences prefs = ContextManager.getContext().getSharedPreferences("HomeScreenActivity",Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_smpsuser", flg);
        // commit writes synchronously, so a getIsSMPSUser call made right after sees the new
        // value.
        editor.commit();
    }
}
