package com.obnorix.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.obnorix.R;
import com.obnorix.utils.ContextManager;
import com.obnorix.utils.SessionData;

/**
 * Base of the app's screens: sets up the session state that every screen reads, and slides
 * screens in from the right going forward and out to the right going back.
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (SessionData.getApplicationContext() == null) {
			SessionData.initAllSessionData(this);
		}
		ContextManager.feedContext(getApplicationContext());
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
	}

	public void startActivityWithoutAnimation(Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
	}

	public void finishWithoutAnimation() {
		super.finish();
	}

	public void onBtnBackClick(View v) {
		finish();
	}

	public void onBtnCancelClick(View v) {
		finish();
	}
}
