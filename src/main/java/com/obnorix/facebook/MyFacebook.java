/*
 * Wraps Facebook SDK session handling for an Activity: login, login state, publish permission,
 * photo posting with a caption, and passing activity results on to the session. The static active
 * Session is the state every method reads, so login, permission requests and posting all act on
 * whatever session is active at call time. PostStatus uploads only when that session is open and
 * already holds publish_actions; otherwise it asks for the permission instead. A preference flag
 * records each permission request, and isRequestPermissions reads it back. mContext is cast to
 * Activity in many places, so it must be an Activity, and that Activity must forward
 * onActivityResult here so login and permission results reach the session.
 */
package com.obnorix.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.fb.FbSessionUtil;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.SessionData;

import java.util.Arrays;
import java.util.List;

public class MyFacebook {

    /**
     * Preference key for the flag written whenever publish permission is requested; nothing in
     * this class ever sets it back to false.
     */
    private final String IS_REQUESTPERMISSION = "face_permission";
    private Context mContext;
    private android.content.SharedPreferences mSharedPreferences;
    private android.content.SharedPreferences.Editor mEditor;

    public MyFacebook(Context context) {
        mContext = context;
        // Preferences come from the file named by SessionData.PAPE_PREFS, and the one editor
        // created here is reused for every later write.
        mSharedPreferences = mContext.getSharedPreferences(SessionData.PAPE_PREFS, Context.MODE_PRIVATE);
        mEditor = mSharedPreferences.edit();
    }


    /**
     * Picks the login path by hasFacebookApp. With a recent app installed, it opens a session with
     * login UI and asks for publish permission once it is OPENED. Otherwise it builds a publish
     * OpenRequest and opens it through FbSessionUtil. Both paths fetch the user and send the same
     * analytics event only when a user comes back.
     */
    public void loginFacebook() {
        if (hasFacebookApp()) {
            ALog.e("loginFacebook", "loginFacebook hasFacebookApp");
            Session.openActiveSession((Activity) mContext, true, new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // The status callback can arrive for states other than OPENED; only the exact
                    // OPENED state goes on to the permission request and the user query.
                    if (state == SessionState.OPENED) {
                        // The publish permission request is sent before the user query, so both
                        // run against the same just-opened session.
                        requestPermissions(session);
                        Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                if (user != null) {
                                    // Google Analytic Tracking here //
                                    AnalyticUtils.sendEvent("SavePhotoActivity", "SuccessLoginFacebook", "login", 1L);
                                    // Google Analytic Tracking here //
                                }
                            }
                        });
                    }
                }
            });
        } else {
            //Open new acticity for Login
            ALog.e("loginFacebook", "loginFacebook openRequest");
            // Without the app, or with a major version below 3, publish_actions is requested at
            // open time rather than after a separate read login.
            Session.OpenRequest openRequest = new Session.OpenRequest((Activity) mContext);
            openRequest.setCallback(new Session.StatusCallback() {
                @Override
                public void call(Session session, SessionState state, Exception exception) {
                    // Any opened state passes this check, unlike the exact OPENED comparison in
                    // the other branch.
                    if (session.isOpened()) {
                        Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                if (user != null) {
                                    // Google Analytic Tracking here //
                                    AnalyticUtils.sendEvent("SavePhotoActivity", "SuccessLoginFacebook", "login", 1L);
                                    // Google Analytic Tracking here //
                                }
                            }
                        });
                    }
                }
            });

            openRequest.setPermissions(PERMISSIONS);
            // The flag is committed before the open call, so it stays set even if the user cancels
            // or the login fails.
            mEditor.putBoolean(IS_REQUESTPERMISSION, true);
            mEditor.commit();
            // allowLoginUI is passed as true, so FbSessionUtil always sets this session active and
            // opens it. The returned session is not kept, because later calls read it back through
            // Session.getActiveSession.
            FbSessionUtil.openActiveSessionWithPublicPermission((Activity) mContext, true, openRequest);
        }
    }

    public void logOutFacebook() {
        // With no active session this does nothing; otherwise the session is closed and its cached
        // token cleared.
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Reads the version name of the installed Facebook app. A major version below 3 sets
     * Session.isLowVersion and returns false, and so does an app that is not installed.
     */
    public boolean hasFacebookApp() {
        try {
            // A missing app throws NameNotFoundException, which the catch logs before the method
            // returns false.
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            String version = pInfo.versionName;
            ALog.i("hasFacebookApp", "hasFacebookApp version: " + version);
            // Only the part before the first dot is compared. For example, "2.5" gives 2, which is
            // below 3, so the result is false; "10.0.1" gives 10, so the result is true.
            String[] versionS = version.split("\\.");

            if (Integer.parseInt(versionS[0]) < 3) {
                // isLowVersion is set through the Session class, so the flag is shared and stays
                // true for any later reader.
                Session.isLowVersion = true;
                return false;
            }

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }

        return false;
    }

    /**
     * This is the only permission requested, both at login and in requestPermissions, and
     * hasPublishPermission checks for the same name.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Returns a boxed Boolean that is never null: true only when an active session exists and is
     * open.
     */
    public Boolean isLogged() {
        Session sesson = Session.getActiveSession();
        Boolean logged = false;
        if (sesson != null && sesson.isOpened()) {
            logged = true;
        }
        return logged;
    }

    /**
     * Holds the photo for the next upload. PostStatus writes it and UpdateFacebookStatus reads it
     * on its worker thread, so a later PostStatus call replaces what a pending task will decode.
     */
    private byte[] mPhotoByte;

    /**
     * Three outcomes: with an open session holding publish_actions it uploads; with an open
     * session lacking it, it requests the permission and nothing is uploaded; with no open session
     * it does nothing.
     */
    public void PostStatus(String status, byte[] photo, boolean isShowProgressDialog, Request.Callback callback) {

        Session session = Session.getActiveSession();
        // A null callback becomes an empty one, so the upload request always has a callback to
        // receive its response.
        if (callback == null) {
            callback = new Request.Callback() {

                @Override
                public void onCompleted(Response response) {

                }
            };
        }

        // The bytes are stored before the session checks, so they are kept even when no upload
        // starts.
        mPhotoByte = photo;
        if (session != null && session.isOpened()) {
            if (hasPublishPermission()) {
                new UpdateFacebookStatus(isShowProgressDialog, callback).execute(status);
            } else requestPermissions(Session.getActiveSession());
        }
    }

    /**
     * Shows an optional progress dialog, then uploads mPhotoByte with the caption as a photo
     * request on a worker thread. Afterwards it dismisses the dialog and finishes the host
     * Activity, whatever the result.
     */
    public class UpdateFacebookStatus extends AsyncTask<String, String, String> {
        Request.Callback mCallback;
        boolean mIsShowProgressDialog;

        public UpdateFacebookStatus(boolean isShowProgressDialog, Request.Callback callback) {
            mCallback = callback;
            mIsShowProgressDialog = isShowProgressDialog;
        }

        ProgressDialog pDialog;

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // If creating or showing the dialog fails, the error is only logged and pDialog may
            // remain null.
            if (mIsShowProgressDialog)
                try {
                    pDialog = new ProgressDialog(mContext);
                    pDialog.setMessage(mContext.getString(R.string.updateFaceMessage));
                    pDialog.setIndeterminate(false);
                    pDialog.setCancelable(false);
                    pDialog.show();
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
        }

        /**
         * Uploads the photo with the status message in background thread
         */
        @Override
        protected String doInBackground(String... args) {
            // Only the first argument is used, as the caption.
            String status = args[0];
            Bitmap image;
            try {
                // A null mPhotoByte throws here, and the catch below turns that into the error
                // toast rather than a crash.
                image = BitmapFactory.decodeByteArray(mPhotoByte, 0, mPhotoByte.length);
                Request request = Request.newUploadPhotoRequest(Session.getActiveSession(), image, mCallback);

                // The caption goes into the request's own parameter bundle under the message key,
                // and the bundle is set back before the request runs.
                Bundle params = request.getParameters();
                params.putString("message", status);
                request.setParameters(params);
                // Blocks this worker thread until the upload returns, and mCallback receives the
                // response.
                request.executeAndWait();
            } catch (Exception e) {
                try {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, R.string.tvStr_PostFace_Error, Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the upload finished
            if (mIsShowProgressDialog)
                try {
                    // If onPreExecute failed to create the dialog, pDialog is null and the
                    // resulting exception is caught and logged.
                    pDialog.dismiss();
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            ((Activity) mContext).finish();

        }
    }

    /**
     * Sets the flag and asks an open session for publish_actions; a null or closed session is
     * ignored and the flag is left unchanged.
     */
    public void requestPermissions(Session session) {

        if (session != null && session.isOpened()) {

            mEditor.putBoolean(IS_REQUESTPERMISSION, true);
            mEditor.commit();
            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest((Activity) mContext,
                    PERMISSIONS);
            session.requestNewPublishPermissions(newPermissionsRequest);
        }
    }

    public boolean isRequestPermissions() {
        boolean permission = false;
        // The flag defaults to false when it was never written.
        if (mSharedPreferences != null) permission = mSharedPreferences.getBoolean(IS_REQUESTPERMISSION, false);
        return permission;
    }

    public boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        Boolean mm = false;
        // No active session gives false; otherwise the result is whether the session's permission
        // list contains publish_actions.
        return session != null ? session.getPermissions().contains("publish_actions") : mm;
    }

    public void removePublishPermission() {

    }

    /**
     * The host Activity must call this from its own onActivityResult so login and permission
     * results reach the active session; without an active session the result is dropped.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult((Activity) mContext, requestCode, resultCode, data);
        }
    }
}
