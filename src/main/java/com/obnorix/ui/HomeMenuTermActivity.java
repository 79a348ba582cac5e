/*
 * Terms screen that renders the term_text string resource as HTML in a TextView and, on back,
 * finishes with the slide-out-right animation.
 */
package com.obnorix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.obnorix.R;

public class HomeMenuTermActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_menu_term);
        TextView tvTerm = (TextView) findViewById(R.id.tv_term);
        // Html.fromHtml turns the markup in the string resource into styled text before it is
        // shown.
        tvTerm.setText(Html.fromHtml(getResources().getString(R.string.term_text)));
    }

    public void onClickBackTerm(View v) {
        finish();
        overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
    }
}
