/*
 * Shows the print terms from an HTML string resource. Confirming stores acceptance under
 * PRINT_TERM in "obnorix prefs" and moves on to PrintConnectServerActivity. Back just closes with
 * a slide animation.
 */
package com.obnorix.ui.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.utils.AnalyticUtils;

/**
 * Extends plain Activity, so BaseActivity helpers such as finishWithoutAnimation are not available
 * here.
 */
public class PrintTermActivity extends Activity {
    public static final String PRINT_TERM = "print_term";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_term_activity);

        TextView tvTerm = (TextView) findViewById(R.id.tv_term);
        tvTerm.setText(Html.fromHtml(getResources().getString(R.string.print_term_text)));
    }

    public void onClickBackTerm(View v) {
        finish();
        // Called right after finish so this slide replaces the default closing animation.
        overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
    }

    public void onBtnPrintNumberConfirmClick(View v) {
        AnalyticUtils.sendEvent(getClass().getSimpleName(), "Click confirm button", "Print", 1L);

        SharedPreferences prefs = getSharedPreferences("obnorix prefs", MODE_PRIVATE);
        prefs.edit().putBoolean(PRINT_TERM, true).commit();

        Intent intent = new Intent(this, PrintConnectServerActivity.class);
        intent.putIntegerArrayListExtra("list_photo_id", getIntent().getIntegerArrayListExtra("list_photo_id"));
        int printType = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE).getInt(PrintTypeOptionsActivity.KEY_PRINT_TYPE,
                0);
        // Only seal prints (type 16) carry the number list forward.
        if (printType == 16) {
            intent.putIntegerArrayListExtra("list_number", getIntent().getIntegerArrayListExtra("list_number"));
        }
        startActivity(intent);

        // Finishing removes the terms screen from the back stack, so back from the next screen
        // skips it.
        finish();
    }
}
