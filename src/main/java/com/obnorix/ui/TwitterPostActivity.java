/*
 * Posts a message with one stored file's preview image through MyTwitter, then closes. onCreate
 * reads the file id from the int extra "id". The done button loads the TableFile row for that id
 * and passes the message, its preview bytes and its last update time, used as the photo name, to
 * postStatusToTwitter. The Request.Callback type comes from the Facebook SDK. That callback logs
 * an analytics event and finishes the activity.
 */
package com.obnorix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Response;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableFile;
import com.obnorix.twitter.MyTwitter;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.SessionData;

public class TwitterPostActivity extends BaseActivity {
	private MyTwitter mTweet;
	private int 	  mFileId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_post);

		mTweet = new MyTwitter(this);
		mFileId = getIntent().getExtras().getInt("id");
	}

	@Override
	protected void onStart() {
		super.onStart();

		AnalyticUtils.sendView("/TwitterPostActivity");
	}

	@Override
	public void onBtnCancelClick(View v) {
		finish();
	}

	public void onBtnDoneClick(View view) {
		
		ALog.d("TwitterPostActivity", "onBtnDoneClick");
		// Disabled first so repeated taps do not start a second post while this one runs.
		view.setEnabled(false);
		EditText edMessage = (EditText) findViewById(R.id.ed_TweetPost_Message);

		// The whole row is loaded rather than just the preview, because its last update time is
		// also needed as the photo name.
		TableFile file = TableFile.getFileByID(SessionData.getWriteableDb(),
				mFileId);
		String message = edMessage.getText().toString();
		byte[] photo = file.getPreviewBytes();
		String photoName = file.getLastUpdateTime();

		mTweet.postStatusToTwitter(message, photo, photoName, true, new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				AnalyticUtils.sendEvent("TwitterPostActivity",
						"postToTwitter ", "Tweet", (long) 1);
				
				// The qualified this is needed here, since a plain this would refer to the
				// anonymous callback.
				TwitterPostActivity.this.finish();
			}
		});
	}
}
