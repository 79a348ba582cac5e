/*
 * Builds a Twitter4J client from the given consumer key and secret; when a token is stored in
 * ObnoRixPref, the client is set up with that token and secret at once. authorize fetches a
 * request token for the callback URL on a background thread and opens the returned sign-in address
 * in a browser. Failures reach the listener on the main thread through mHandler. updateStatus
 * posts only while a token is stored, and throws otherwise.
 */
package com.obnorix.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitter sign-in and posting for TwitterActivity. The access token is kept in the ObnoRixPref
 * preferences under the keys MyTwitter reads, so both see the same sign-in.
 */
public class TwitterApp {
	private static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	private static final String PREF_KEY_OAUTH_SECRET = "oauth_token_secret";
	private static final String CALLBACK_URL = "oauth://t4jsample";

	public interface TwDialogListener {
		void onComplete(String value);

		void onError(String value);
	}

	private final Activity mActivity;
	private final Twitter mTwitter;
	private final SharedPreferences mPrefs;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private TwDialogListener mListener;

	public TwitterApp(Activity activity, String consumerKey, String secretKey) {
		mActivity = activity;
		mPrefs = activity.getApplicationContext().getSharedPreferences("ObnoRixPref", 0);
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(consumerKey);
		builder.setOAuthConsumerSecret(secretKey);
		mTwitter = new TwitterFactory(builder.build()).getInstance();
		if (hasAccessToken()) {
			mTwitter.setOAuthAccessToken(new AccessToken(mPrefs.getString(PREF_KEY_OAUTH_TOKEN, null),
					mPrefs.getString(PREF_KEY_OAUTH_SECRET, null)));
		}
	}

	public void setListener(TwDialogListener listener) {
		mListener = listener;
	}

	public boolean hasAccessToken() {
		// Only the token's presence is checked; its secret is read only in the constructor.
		return mPrefs.getString(PREF_KEY_OAUTH_TOKEN, null) != null;
	}

	/** Opens Twitter's sign-in page in the browser; a failure is reported to the listener. */
	public void authorize() {
		new Thread() {
			@Override
			public void run() {
				try {
					RequestToken requestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
				} catch (final Exception e) {
					// Posted to the main looper so that the listener can update views.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) mListener.onError(e.getMessage());
						}
					});
				}
			}
		}.start();
	}

	public void updateStatus(StatusUpdate status) throws TwitterException {
		// Checks the stored preference, not the client's own state.
		if (!hasAccessToken()) {
			throw new TwitterException("Not signed in to Twitter");
		}
		mTwitter.updateStatus(status);
	}
}
