package com.obnorix.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.widget.Toast;

import com.facebook.Request;
import com.obnorix.R;
import com.obnorix.custom.ALog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Handles Twitter OAuth login through the browser, keeping the access token in the shared
 * ObnoRixPref preferences. mTwitter and mRequestToken are static, so the instance that receives
 * the callback Intent can finish a login that another instance started.
 */
public class MyTwitter {


    private static String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

    // Preference Constants
    private static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";
    private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
    private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";

    // Twitter oauth urls
    private static final String TWITTER_CALLBACK_URL = "oauth://t4jsample";
    private static final String URL_TWITTER_OAUTH_VERIFIER = "oauth_verifier";

    // Twitter
    private static Twitter mTwitter;
    private static RequestToken mRequestToken;

    // Shared Preferences
    private static SharedPreferences mSharedPreferences;

    private Context mContext;

    public MyTwitter(Context context) {
        this.mContext = context;
        // Every instance replaces this static field with the same file, read through the
        // application context.
        mSharedPreferences = mContext.getApplicationContext().getSharedPreferences("ObnoRixPref", 0);
    }

    /**
     * Function to check Twitter already login or not
     *
     * @return boolean
     */
    public boolean isTwitterLoggedInAlready() {
        // return twitter login status from Shared Preferences
        return mSharedPreferences.getBoolean(PREF_KEY_TWITTER_LOGIN, false);
    }

    /**
     * Function to login twitter
     */
    public void loginToTwitter() {
        // Allows network calls to run on the main thread.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            // permitAll lets network calls run on the calling thread, which is the main thread
            // when this runs from the UI.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // Check if already logged in
        if (!isTwitterLoggedInAlready()) {
            ConfigurationBuilder builder = new ConfigurationBuilder();
            builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
            builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);
            Configuration configuration = builder.build();

            TwitterFactory factory = new TwitterFactory(configuration);
            mTwitter = factory.getInstance();

            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The callback URL must match the prefix that verifierTwitter checks, so the
                        // browser redirect comes back as an Intent carrying oauth_verifier.
                        mRequestToken = mTwitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mRequestToken.getAuthenticationURL()));
                        mContext.startActivity(i);

                    } catch (TwitterException e) {
                        ALog.e("TAG", "ERROR = " + e.getMessage());
                    }
                }
            }).start();
        } else {
            // user already logged into twitter
            Toast.makeText(mContext.getApplicationContext(), "Already Logged into twitter", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Function to logout from twitter
     * It will just clear the application shared preferences
     */
    public void logoutFromTwitter() {
        // Clear the shared preferences
        android.content.SharedPreferences.Editor e = mSharedPreferences.edit();
        // oauth_token is left in place, but isTwitterLoggedInAlready reads only the flag, so the
        // user counts as logged out.
        e.remove(PREF_KEY_OAUTH_SECRET);
        e.remove(PREF_KEY_TWITTER_LOGIN);
        e.commit();
    }

    private byte[] mPhotoByte;
    private String mPhotoName;

    /**
     * Posts only when the login flag is set; otherwise no task runs and the callback is never
     * called.
     */
    public void postStatusToTwitter(String status, byte[] photo, String photoName, boolean isShowProgressDialog, Request.Callback callback) {
        if (isTwitterLoggedInAlready()) {
            // The task reads the photo and its name from these fields in the background.
            mPhotoByte = photo;
            mPhotoName = photoName;
            new UpdateTwitterStatus(isShowProgressDialog, callback).execute(status);
        }
    }

    /**
     * Builds a fresh client from the stored token for each post, so posting does not depend on the
     * static mTwitter from login.
     */
    public class UpdateTwitterStatus extends AsyncTask<String, String, String> {
        private Request.Callback mCallback;
        private boolean mIsShowProgressDialog;

        public UpdateTwitterStatus(boolean isShowProgressDialog, Request.Callback callback) {
            mCallback = callback;
            mIsShowProgressDialog = isShowProgressDialog;
        }

        ProgressDialog pDialog;

        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (mIsShowProgressDialog)
                try {
                    pDialog = new ProgressDialog(mContext);
                    pDialog.setMessage(mContext.getString(R.string.updateTweetMessage));
                    pDialog.setIndeterminate(false);
                    pDialog.setCancelable(false);
                    pDialog.show();
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }

        }

        /**
         * Posts the status with the photo
         */
        @Override
        protected String doInBackground(String... args) {
            String status = args[0];
            try {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(TWITTER_CONSUMER_KEY);
                builder.setOAuthConsumerSecret(TWITTER_CONSUMER_SECRET);

                String access_token = mSharedPreferences.getString(PREF_KEY_OAUTH_TOKEN, "");
                String access_token_secret = mSharedPreferences.getString(PREF_KEY_OAUTH_SECRET, "");

                AccessToken accessToken = new AccessToken(access_token, access_token_secret);
                Twitter twitter = new TwitterFactory(builder.build()).getInstance(accessToken);

                StatusUpdate statusUpdate = new StatusUpdate(status);
                InputStream is = new ByteArrayInputStream(mPhotoByte, 0, mPhotoByte.length);
                statusUpdate.setMedia(mPhotoName, is);
                // Closing a ByteArrayInputStream has no effect, so updateStatus can still read the
                // media.
                is.close();
                twitter.updateStatus(statusUpdate);
            } catch (Exception e) {
                // Any failure, including null photo bytes, logs the error and shows the same error
                // text as Facebook posts.
                ALog.e("TAG", "ERROR = " + e.getMessage());
                try {
                    Activity activity = (Activity) mContext;
                    activity.runOnUiThread(new Runnable() {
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
         * After completing background task
         * Dismiss the progress dialog
         */
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after the status was posted
            if (mIsShowProgressDialog)
                try {
                    pDialog.dismiss();
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }

            // The callback always receives a null Response, after success and failure alike,
            // because doInBackground catches every exception.
            if (mCallback != null) mCallback.onCompleted(null);
        }
    }

    /**
     * Finishes login from the browser redirect by exchanging the verifier for an access token.
     * Token, secret and login flag are stored in one commit. mTwitter and mRequestToken must have
     * been set by loginToTwitter in this process.
     */
    public void verifierTwitter(Intent i) {
        // twitter not logged in already
        if (!isTwitterLoggedInAlready()) {
            Uri uri = i.getData();
            // Intents whose data does not start with the callback URL are ignored.
            if (uri != null && uri.toString().startsWith(TWITTER_CALLBACK_URL)) {
                // oAuth verifier
                String verifier = uri.getQueryParameter(URL_TWITTER_OAUTH_VERIFIER);
                try {
                    // Get the access token
                    AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
                    // Shared Preferences
                    android.content.SharedPreferences.Editor e = mSharedPreferences.edit();
                    // After getting access token, access token secret store them in application preferences
                    e.putString(PREF_KEY_OAUTH_TOKEN, accessToken.getToken());
                    e.putString(PREF_KEY_OAUTH_SECRET, accessToken.getTokenSecret());
                    // Store login status in shared preferences
                    e.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
                    e.commit(); // save changes
                } catch (Exception e) {
                    // Check log for login errors
                    ALog.e("Twitter Login Error", "> " + e.getMessage());
                    Toast.makeText(mContext.getApplicationContext(), "Twitter login failed", Toast.LENGTH_LONG).show();
                }
            }
        }

    }
}
