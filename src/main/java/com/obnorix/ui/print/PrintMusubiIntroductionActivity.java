/*
 * Shows an introduction layout and, on confirm, starts the category chooser with no extras, so
 * that flow begins with empty photo and front lists.
 */
package com.obnorix.ui.print;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obnorix.R;
import com.obnorix.ui.base.BaseActivity;

public class PrintMusubiIntroductionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_musubi_introduction);
    }

    @Override
    public void onBtnBackClick(View v) {
        finish();
    }

    public void onBtnConfirmClick(View v) {
        Intent intent = new Intent(this, PrintMusubiChooseTypeActivity.class);
        startActivity(intent);
    }
}
