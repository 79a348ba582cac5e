/*
 * Shows a static tutorial layout; the close handler calls finish, which goes through
 * finishWithoutAnimation instead of the normal finish.
 */
package com.obnorix.ui.newphotos;

import android.os.Bundle;
import android.view.View;

import com.obnorix.R;
import com.obnorix.ui.base.BaseActivity;

public class FirstTutorialScreenActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.first_tutorial_layout);

	}
    public void finish() {
    	super.finishWithoutAnimation();
    }

	public void onClickTutorialClose(View view) {
		finish();
	}
}
