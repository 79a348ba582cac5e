/*
 * Entry menu of the print flow. onResume resets the static sPrintFlow to "PrintMenu_", and each
 * button handler appends its label, so later screens extend the latest path. Handlers commit a
 * type code before starting the next activity: 15 combini, 19 new year card, 18 musubi, 16 seal;
 * one handler writes none. With from_print_combini true, the combini and new year choices go to
 * photo editing and seal goes to its options, each with the incoming photo id, and the menu
 * finishes. Otherwise these three open PrintCombiniActivity.
 */
package com.obnorix.ui.print;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.SessionData;

/**
 * Print type menu. Each choice appends a label to sPrintFlow, and most also store a numeric type
 * under KEY_PRINT_TYPE in "obnorix prefs" for later screens to read.
 */
public class PrintTypeOptionsActivity extends BaseActivity {
    /**
     * Static and shared across the print screens; it is null until this activity first resumes.
     */
    public static String sPrintFlow;
    public static final String KEY_PRINT_TYPE = "print_type_key";
    /**
     * Read from the from_print_combini extra; it also changes where back navigation goes.
     */
    private boolean mFromPreviewPhoto = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_type_options_new);
        mFromPreviewPhoto = getIntent().getBooleanExtra("from_print_combini", false);

        // The new year card entry is hidden once "new_year_end_day" is true in
        // SessionData.PAPE_PREFS.
        SharedPreferences pref = getSharedPreferences(SessionData.PAPE_PREFS, Context.MODE_PRIVATE);
        RelativeLayout rlNewYear = (RelativeLayout) findViewById(R.id.rlNewYearCard);
        ImageView ivPhotoNewYear = (ImageView) findViewById(R.id.iv_photo_new_year);
        if (pref.getBoolean("new_year_end_day", false)) {
            rlNewYear.setVisibility(View.GONE);
            ivPhotoNewYear.setVisibility(View.GONE);
        } else {
            rlNewYear.setVisibility(View.VISIBLE);
            ivPhotoNewYear.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        // Reset before super so each return to the menu starts a fresh label, e.g. "PrintMenu_"
        // then "PrintMenu_Seal".
        sPrintFlow = "PrintMenu_";
        super.onResume();
    }

    public void onBtnCombiniPrintClick(View v) {
        sPrintFlow += "Combini";
        AnalyticUtils.sendEvent(getClass().getSimpleName(), "clickCombiniPrint", "Print", 1L);

        SharedPreferences prefs = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_PRINT_TYPE, 15);
        editor.commit();

        if (mFromPreviewPhoto) {
            Intent intent = new Intent(this, NewEditPhotoActivity.class);
            intent.putExtra("from_print_combini", true);
            // The photo id is forwarded only on this branch; getInt gives 0 if it is absent.
            intent.putExtra("id", getIntent().getExtras().getInt("id"));
            startActivity(intent);
            finishWithoutAnimation();
        } else {
            Intent intent = new Intent(this, PrintCombiniActivity.class);

            startActivity(intent);
        }

    }

    public void onBtnNewYearCardPrintClick(View v) {
        sPrintFlow += "NewYearCard";
        AnalyticUtils.sendEvent(getClass().getSimpleName(), "clickNewYearCardPrint", "Print", 1L);

        SharedPreferences prefs = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_PRINT_TYPE, 19);
        editor.commit();

        ALog.i("onBtnNewYearCardPrintClick", "printType" + prefs.getInt(KEY_PRINT_TYPE, 0));

        if (mFromPreviewPhoto) {
            Intent intent = new Intent(this, NewEditPhotoActivity.class);
            intent.putExtra("from_print_combini", true);
            intent.putExtra("id", getIntent().getExtras().getInt("id"));
            startActivity(intent);
            finishWithoutAnimation();
        } else {
            Intent intent = new Intent(this, PrintCombiniActivity.class);
            startActivity(intent);
        }
    }

    /**
     * No type code is written here, so KEY_PRINT_TYPE keeps whatever value was stored last.
     */
    public void onBtnBrotherPrintClick(View v) {
        sPrintFlow += "Brother";
        AnalyticUtils.sendEvent(getClass().getSimpleName(), "clickBrotherPrint", "Print", 1L);
        Intent intent = new Intent(this, PrintBrotherOptionActivity.class);
        startActivity(intent);
    }

    public void onBtnMusubiPrintClick(View v) {
        sPrintFlow += "Musubi";
        AnalyticUtils.sendEvent(getClass().getSimpleName(), "clickMusubiPrint", "Print", 1L);
        SharedPreferences prefs = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
        prefs.edit().putInt(KEY_PRINT_TYPE, 18).commit();

        Intent intent = new Intent(this, PrintMusubiIntroductionActivity.class);
        startActivity(intent);
    }

    public void onBtnSealPrintClick(View v) {
        sPrintFlow += "Seal";
        AnalyticUtils.sendEvent(getClass().getSimpleName(), "clickSealPrint", "Print", 1L);

        SharedPreferences prefs = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_PRINT_TYPE, 16);
        editor.commit();

        if (mFromPreviewPhoto) {
            // Seal from a preview goes to the divide options rather than the editor and forwards
            // only the photo id.
            Intent intent = new Intent(this, PrintSealOptionActivity.class);
            intent.putExtra("from_print_combini", true);
            intent.putExtra("id", getIntent().getExtras().getInt("id"));
            startActivity(intent);
            finishWithoutAnimation();
        } else {
            Intent i = new Intent(this, PrintCombiniActivity.class);
            startActivity(i);
        }
    }

    @Override
    public void onBtnBackClick(View v) {
        // From a preview the menu just finishes back to the caller; otherwise it clears back to
        // the home screen first.
        if (!mFromPreviewPhoto) {
            Intent i = new Intent(this, HomeScreenActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (!mFromPreviewPhoto) {
            Intent i = new Intent(this, HomeScreenActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
        finish();
        super.onBackPressed();
    }

}
