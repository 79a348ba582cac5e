/*
 * Lets the user write a message and post it, together with the stored preview of one file, through
 * MyFacebook. onCreate reads the file id from the int extra "id" and builds the helper. The done
 * button reads the message, loads the preview bytes for that id and passes both to PostStatus.
 * Activity results are forwarded to mFace, so a flow it starts can finish while this screen is
 * open.
 */
package com.obnorix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.facebook.Request;
import com.facebook.Response;
import com.obnorix.R;
import com.obnorix.db.table.TableFile;
import com.obnorix.facebook.MyFacebook;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.SessionData;

public class FacebookPostActivity extends BaseActivity{

	MyFacebook mFace;
	/**
	 * Set once in onCreate from the launching intent; the intent must carry extras, or getExtras()
	 * returns null and onCreate throws.
	 */
	int mFileId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_post);
		mFace = new MyFacebook(this);
		mFileId = getIntent().getExtras().getInt("id");
	}
	 @Override
	    protected void onStart() {
	        super.onStart();	     
	        AnalyticUtils.sendView("/FacebookPostActivity");
	  }
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFace.onActivityResult(requestCode, resultCode, data);
		
	}
	@Override
	public void	onBtnCancelClick(View v){
		finish();
	}
	public void onBtnDoneClick(View view){
		// Disabled before posting so a second tap cannot send the same message again.
		view.setEnabled(false);
		EditText edMessage = (EditText)findViewById(R.id.ed_FacebookPost_Message);
		String message = edMessage.getText().toString();
		byte[] photo = TableFile.getPreviewById(SessionData.getReadableDb(), mFileId);
		mFace.PostStatus(message, photo, true, new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				// The event is logged whenever the callback runs, without inspecting the response,
				// and the screen stays open afterwards.
				AnalyticUtils.sendEvent("FacebookPostActivity", "postToFaceBook ", "Post To Facebook", (long) 1);				
			}
		});
	}
}
