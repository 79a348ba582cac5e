/*
 * Second step of the seal flow: the user picks how many pieces a photo is divided into (1, 2, 4 or
 * 6). The choice is added to the shared PrintTypeOptionsActivity.sPrintFlow label, print type 16
 * and the edit-mode flags are stored, and NewEditPhotoActivity opens. The photo ids, photo id and
 * divide list read in onCreate are forwarded unchanged. onResume strips any divide suffix added
 * earlier, so coming back and choosing again leaves one suffix.
 */
package com.obnorix.ui.print;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.SessionData;

import java.util.ArrayList;

public class PrintSealOptionActivity extends BaseActivity {
    private ArrayList<Integer> listPhotoID;
    private int mPhotoId;
    private ArrayList<Integer> mDivideNumArr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_new_option);

        listPhotoID = getIntent().getIntegerArrayListExtra("list_photo_id");
        // getInt gives 0 if "id" is absent.
        mPhotoId = getIntent().getExtras().getInt("id");
        mDivideNumArr = getIntent().getIntegerArrayListExtra("list_divide");
        ALog.i("PrintSealOptionActivity onCreate", "listPhotoID:" + listPhotoID);
    }

    @Override
    protected void onResume() {
        // Example: "PrintMenu_Seal_divide--4" is cut at the first "_divide" to "PrintMenu_Seal",
        // so the next choice appends to a clean label.
        if (PrintTypeOptionsActivity.sPrintFlow != null
                && PrintTypeOptionsActivity.sPrintFlow.contains("_divide")) {
            PrintTypeOptionsActivity.sPrintFlow = PrintTypeOptionsActivity.sPrintFlow.substring(0,
                    PrintTypeOptionsActivity.sPrintFlow.indexOf("_divide"));
        }
        super.onResume();
    }

    /**
     * The four handlers differ only in the view they pass; its id selects the divide count.
     */
    public void onBtnClick1(View v) {
        onBtnDivideClick(v.getId());
    }

    public void onBtnClick2(View v) {
        onBtnDivideClick(v.getId());
    }

    public void onBtnClick3(View v) {
        onBtnDivideClick(v.getId());
    }

    public void onBtnClick4(View v) {
        onBtnDivideClick(v.getId());
    }

    private void onBtnDivideClick(int viewId) {

        // Starts at 1, so an unmatched id still opens the editor with one division, though no
        // suffix or event is recorded.
        int divide = 1;
        switch (viewId) {
            case R.id.button1:
                divide = 1;
                PrintTypeOptionsActivity.sPrintFlow += "_divide--1";
                AnalyticUtils.sendEvent(getClass().getSimpleName(), "Select 1 Divide", "Print", 1L);
                break;
            case R.id.button2:
                divide = 2;
                PrintTypeOptionsActivity.sPrintFlow += "_divide--2";
                AnalyticUtils.sendEvent(getClass().getSimpleName(), "Select 2 Divide", "Print", 1L);
                break;
            case R.id.button3:
                // The third button maps to 4 and the fourth to 6, so the count is not the button's
                // position.
                divide = 4;
                PrintTypeOptionsActivity.sPrintFlow += "_divide--4";
                AnalyticUtils.sendEvent(getClass().getSimpleName(), "Select 4 Divide", "Print", 1L);
                break;
            case R.id.button4:
                divide = 6;
                PrintTypeOptionsActivity.sPrintFlow += "_divide--6";
                AnalyticUtils.sendEvent(getClass().getSimpleName(), "Select 6 Divide", "Print", 1L);
                break;
        }

        SharedPreferences prefs = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PrintTypeOptionsActivity.KEY_PRINT_TYPE, 16);
        // commit writes synchronously, so type 16 is stored before the editor starts.
        editor.commit();

        // Edit mode is set both in memory and in its own prefs file; the prefs copy survives a
        // process restart.
        SessionData.IS_EDIT_PHOTO = true;
        SharedPreferences prefsEdit = getSharedPreferences("NewEditPhotoActivity", Context.MODE_PRIVATE);
        prefsEdit.edit().putBoolean("is_edit_photo", true).commit();

        Intent intent = new Intent(this, NewEditPhotoActivity.class);
        intent.putIntegerArrayListExtra("list_photo_id", listPhotoID);
        intent.putExtra("from_print_combini", true);
        intent.putExtra("id", mPhotoId);
        intent.putExtra("divide_num", divide);
        intent.putIntegerArrayListExtra("list_divide", mDivideNumArr);

        startActivity(intent);
    }

    /**
     * Opens the no-printer web screen instead of the editor, with no extras.
     */
    public void onBtnClick5(View v) {
        Intent intent = new Intent(this, PrintBrotherNoPrinterWebActivity.class);
        startActivity(intent);
    }
}
