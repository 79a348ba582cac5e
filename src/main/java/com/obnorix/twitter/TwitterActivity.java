/*
 * A screen that authorizes with Twitter through TwitterApp when no access token is stored, then
 * posts the status text and optional photo passed as extras. When authorization is needed, posting
 * waits for the listener's onComplete, which also writes the login flag to the ObnoRixPref
 * preferences that MyTwitter reads. The post runs on a plain thread and reports a result code to
 * mHandler, which shows a toast and dismisses the progress dialog. The thread then opens
 * AdvActivity with the ad extras, or HomeScreenActivity when there are none, and finishes this
 * screen.
 */
package com.obnorix.twitter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.AdvActivity;
import com.obnorix.ui.HomeScreenActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import twitter4j.StatusUpdate;
import twitter4j.TwitterException;

public class TwitterActivity extends Activity {

    private TwitterApp mTwitter;
    private static final String PREF_KEY_TWITTER_LOGIN = "isTwitterLogedIn";

    private ProgressDialog mDialog;

    private String twitterTag = "TestPost";
    private String status = null;
    private String mJsonAdv = null;
    private ArrayList<String> mListProductId = null;
    private byte[] mPhotoBytes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter);

        ALog.d("Oncreate twitter", "Oncreate twitter");
        try {
            // An IllegalStateException from the TwitterApp constructor is treated as already
            // logged in: a toast is shown and the screen closes before the listener or any extras
            // are used.
            mTwitter = new TwitterApp(this, getResources().getString(R.string.twitter_consumer_key),
                    getResources().getString(R.string.twitter_secret_key));

        } catch (IllegalStateException e) {

            Toast.makeText(TwitterActivity.this, "You are logged in!", Toast.LENGTH_SHORT).show();

            TwitterActivity.this.finish();
            return;
        }

        // The listener is attached before authorize, so authorization results reach this screen.
        mTwitter.setListener(mTwLoginDialogListener);

        // Without a stored token the authorize flow starts, and posting waits until it completes.
        final boolean authorizing = !mTwitter.hasAccessToken();
        if (authorizing) {
            mTwitter.authorize();
            Log.i(twitterTag, twitterTag + " authorize ");

        }
        // Extras are read even while authorizing, so onComplete can post the same fields later.
        if (getIntent().getExtras() != null) {
            ALog.d("Extra != null", "Extra != null");
            status = getIntent().getExtras().getString("Status");
            mPhotoBytes = getIntent().getExtras().getByteArray("PhotoBytes");
            mJsonAdv = getIntent().getExtras().getString("json_adv");
            mListProductId = getIntent().getStringArrayListExtra("list_product");
            if (!authorizing) {
                sendToTwitter();
            }
        }
    }

    @Override
    protected void onStop() {
        // mDialog stays null until a post starts, so this check is needed before dismissing it
        // when the screen stops.
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while this screen is shown
    }

    /**
     * On success this stores the login flag, then posts the extras if present, and otherwise
     * closes the screen.
     */
    private final TwitterApp.TwDialogListener mTwLoginDialogListener = new TwitterApp.TwDialogListener() {
        @Override
        public void onComplete(String value) {

            // Uses the same preference file and key as MyTwitter, so
            // MyTwitter.isTwitterLoggedInAlready reports this login as well.
            android.content.SharedPreferences sharePreferences = getApplicationContext().getSharedPreferences(
                    "ObnoRixPref", 0);

            android.content.SharedPreferences.Editor editor = sharePreferences.edit();
            editor.putBoolean(PREF_KEY_TWITTER_LOGIN, true);
            editor.commit(); // save changes

            // Checks the launching Intent's extras again rather than the fields; with no extras
            // nothing is posted and the screen closes.
            if (getIntent().getExtras() != null) {
                sendToTwitter();
            } else {
                TwitterActivity.this.finish();
            }
        }

        @Override
        public void onError(String value) {
            // The value passed in is not shown; a fixed error string is shown instead, and the
            // screen closes.
            Toast.makeText(TwitterActivity.this,
                    TwitterActivity.this.getResources().getString(R.string.message_twitter_connection_error),
                    Toast.LENGTH_LONG).show();
            TwitterActivity.this.finish();
        }
    };

    /**
     * Posts the status and photo fields filled from the extras in onCreate; either may be null.
     */
    private void sendToTwitter() {

        String review = status;
        byte[] photoBytes = mPhotoBytes;
        postToTwitter(review, photoBytes);


        Log.i(twitterTag, twitterTag + " postToTwitter ");
    }

    private void postToTwitter(final String review, final byte[] photoBytes) {

        ALog.d("Post to Twitter", "Post to Twitter");
        // The dialog is shown on the UI thread before the worker starts, and mHandler dismisses it
        // for each of the three result codes.
        mDialog = new ProgressDialog(this);
        mDialog.setMessage("Twitter is uploading your photo. Please wait...");
        mDialog.setCancelable(false);
        mDialog.show();

        new Thread() {
            @Override
            public void run() {
                try {
                    TwitterActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });

                    StatusUpdate status = new StatusUpdate(review);

                    // Without photo bytes only the status text is posted.
                    if (mPhotoBytes != null) {
                        // Reads the field mPhotoBytes rather than the photoBytes argument; through
                        // sendToTwitter both refer to the same array.
                        InputStream is = new ByteArrayInputStream(mPhotoBytes, 0, mPhotoBytes.length);
                        status.setMedia("none", is);
                        is.close();
                    }
                    // Blocking network call, run on this worker thread.
                    mTwitter.updateStatus(status);
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);


                } catch (TwitterException e) {
                    // A 403 status maps to the duplicate-tweet message (code 2), and every other
                    // TwitterException maps to the failure message (code 3).
                    if (e.getStatusCode() == 403) {
                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    } else {
                        Log.e("Send Error", "Send Error");
                        Message msg = new Message();
                        msg.what = 3;
                        mHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    // An IOException sends no message, so the dialog stays up until onStop
                    // dismisses it.
                    e.printStackTrace();
                }

                // Navigation runs after any outcome, directly on this worker thread, and always
                // finishes this screen.
                if (mJsonAdv != null) {
                    Intent intent = new Intent(TwitterActivity.this, AdvActivity.class);
                    intent.putStringArrayListExtra("list_product", mListProductId);
                    intent.putExtra("json_adv", mJsonAdv.toString());
                    startActivity(intent);
                    TwitterActivity.this.finish();
                } else {
                    Intent i = new Intent(TwitterActivity.this, HomeScreenActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing HomeScreenActivity forward and
                    // removes the activities above it, instead of stacking a new copy.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    TwitterActivity.this.finish();
                }
            }
        }.start();
    }

    private static final int TWITTER_ON_COMPLETE = 1;
    private static final int TWITTER_RECEIVED_SAME_TWEET = 2;
    private static final int TWITTER_RECEIVED_FAILED = 3;
    /**
     * The Handler is created while the activity is constructed on the UI thread, so handleMessage
     * runs there and can show toasts and touch the dialog; codes other than 1 to 3 are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TWITTER_ON_COMPLETE:
                    Toast.makeText(TwitterActivity.this, R.string.twitter_post_complete, Toast.LENGTH_LONG).show();
                    // mDialog is set in postToTwitter before the thread that sends this message
                    // starts, so it is not null here.
                    mDialog.dismiss();
                    break;
                case TWITTER_RECEIVED_SAME_TWEET:
                    Toast.makeText(TwitterActivity.this, R.string.twitter_duplicate_message, Toast.LENGTH_LONG).show();
                    mDialog.dismiss();
                    break;
                case TWITTER_RECEIVED_FAILED:
                    Toast.makeText(TwitterActivity.this, R.string.twitter_post_fail, Toast.LENGTH_LONG).show();
                    mDialog.dismiss();
                    break;
            }
        }
    };
}
