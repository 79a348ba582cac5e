/*
 * Push notification setting screen. A toggle shows the stored EnablePush preference, and each
 * change stages the new value in a SharedPreferences editor and reports register or unregister to
 * a server. If the device has no GCM registration id yet, GCM registration is requested instead
 * and no server request is sent. The background task commits the staged value only when the server
 * returns a JSON object. Otherwise, if this screen is still started, a dialog reports the error,
 * flips the toggle back and closes the screen.
 */
package com.obnorix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.google.android.gcm.GCMRegistrar;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.http.HttpUtils;
import com.obnorix.ui.base.BaseActivity;

import java.util.Locale;

import org.json.JSONObject;

public class PushNotiSettingActivity extends BaseActivity {

    private ToggleButton mBtnSettingNoti;
    private SharedPreferences mSharePre;
    private SharedPreferences.Editor mEditor;
    /**
     * Last toggle state chosen by the user. Each UpdateDeviceInfo copies it when it is built, so a
     * later toggle does not change a request already running.
     */
    private boolean mPushNoti;
    /**
     * A static flag that is true between onStart and onStop. A failed server update shows its
     * dialog only while it is true and its own activity instance is started.
     */
    private static boolean mActive = false;
    /**
     * Per-instance counterpart of the static mActive. Both must be true for the error dialog,
     * because mActive is shared by every instance of this activity.
     */
    private boolean mStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_push_noti_setting);

        mBtnSettingNoti = (ToggleButton) findViewById(R.id.togglebtn_setting_noti);
        mBtnSettingNoti.setTextOn(getResources().getString(R.string.push_notification_on_button));
        mBtnSettingNoti.setTextOff(getResources().getString(R.string.push_notification_off_button));

        mSharePre = PreferenceManager.getDefaultSharedPreferences(this);

        // EnablePush defaults to off when it has never been stored. The initial setChecked runs
        // before the listener is attached, so restoring the state sends no update.
        boolean enable = mSharePre.getBoolean("EnablePush", false);
        if (enable == true) mBtnSettingNoti.setChecked(true);
        else mBtnSettingNoti.setChecked(false);

        // One editor is kept for the whole activity. Values put in the listener stay staged until
        // a successful server reply commits them.
        mEditor = mSharePre.edit();

        mBtnSettingNoti.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPushNoti = true;
                    mEditor.putBoolean("EnablePush", true);
                    updateDeviceInfo();
                } else {
                    mPushNoti = false;
                    mEditor.putBoolean("EnablePush", false);
                    updateDeviceInfo();
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        mActive = true;
        mStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        mActive = false;
        mStarted = false;
    }

    public void updateDeviceInfo() {
        // An empty registration id means the device is not registered with GCM. In that branch
        // only registration is requested; the staged preference is not committed and no server
        // update runs.
        final String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals(""))
        {
            ALog.e("", "regId.equals(null)");
            // Register with GCM
            GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } else {
            //  Device is already registered on GCM Server
            new UpdateDeviceInfo(regId).execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.push_noti_setting, menu);
        return true;
    }

    private class UpdateDeviceInfo extends AsyncTask<Void, Void, Void> {
        String regId;
        /**
         * Final copy of mPushNoti taken at construction. Both the request type and the toggle
         * rollback in the dialog use this value.
         */
        final boolean pushNoti;
        private JSONObject jsObj;

        UpdateDeviceInfo(String regId) {
            this.regId = regId;
            this.pushNoti = mPushNoti;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = pInfo.versionName;
                String language = Locale.getDefault().getLanguage();
                String type;
                // register is sent when notifications were switched on and unregister when they
                // were switched off. The URL also carries the ANDROID_ID, versionName,
                // default-locale language code, client_type 2 and the GCM id.
                if (pushNoti) type = "register";
                else type = "unregister";
                String url = String.format("https://stamp.service.example/app/api/update_device_info?type=%s&device_id=%s&client_type=%s&language=%s&version=%s&token=%s",
                        type, deviceId, 2, language, version, regId);
                ALog.e("postUpdateDevice", "postUpdateDevice url: " + url);
                jsObj = HttpUtils.getJSONFromUrl(url);
                ALog.e("postUpdateDevice", "postUpdateDevice jsObj: " + jsObj);
            } catch (PackageManager.NameNotFoundException e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // A non-null JSON reply is the only success test. Its contents are not inspected
            // before the staged preference is committed.
            if (jsObj != null) {
                mEditor.commit();
            } else {
                // When the screen is stopped, no dialog is shown. A failure then leaves the
                // preference uncommitted and the toggle unchanged.
                if (mActive && mStarted) {
                    AlertDialog.Builder confirm = new AlertDialog.Builder(PushNotiSettingActivity.this);
                    confirm.setCancelable(false);
                    confirm.setMessage(getResources().getString(R.string.push_notification_error));
                    confirm.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Sets the toggle to the opposite of the value this request sent. This
                            // fires the checked-change listener again, which stages that value and
                            // starts another update before finish runs.
                            if (pushNoti) mBtnSettingNoti.setChecked(false);
                            else mBtnSettingNoti.setChecked(true);
                            finish();
                        }
                    });
                    confirm.show();
                }
            }
        }
    }
}
