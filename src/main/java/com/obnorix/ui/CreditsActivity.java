/*
 * Credits screen that shows the contact_credits layout and finishes itself when the back button is
 * pressed.
 */
package com.obnorix.ui;

import android.os.Bundle;
import android.view.View;

import com.obnorix.R;
import com.obnorix.ui.base.BaseActivity;

public class CreditsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_credits);
    }

    @Override
    public void onBtnBackClick(View v) {
        finish();
    }
}
