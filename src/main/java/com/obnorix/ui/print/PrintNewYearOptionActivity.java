/*
 * Offers three print options as rows with buttons, and hides the first two once the current time
 * passes each one's end time. A tap on a row or on its button resolves to the same option
 * constant. That constant is sent on with the old history id and the photo id list taken from this
 * screen's intent.
 */
package com.obnorix.ui.print;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.obnorix.R;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.DateUtils;

import java.util.Date;

public class PrintNewYearOptionActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Option codes travel as an extra under PRINT_NY_OPTION_KEY; they only need to differ from
     * each other and from 0.
     */
    public static final int PRINT_NY_OPTION1 = 669;
    public static final int PRINT_NY_OPTION2 = 699;
    public static final int PRINT_NY_OPTION3 = 696;
    public static final String PRINT_NY_OPTION_KEY = "print_ny_option";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_new_year_option);

        Button btnPrintOption1 = (Button)findViewById(R.id.btnPrintOption1);
        Button btnPrintOption2 = (Button)findViewById(R.id.btnPrintOption2);
        Button btnPrintOption3 = (Button)findViewById(R.id.btnPrintOption3);
        RelativeLayout rlPrintOption1 = (RelativeLayout)findViewById(R.id.rlPrintOption1);
        RelativeLayout rlPrintOption2 = (RelativeLayout)findViewById(R.id.rlPrintOption2);
        RelativeLayout rlPrintOption3 = (RelativeLayout)findViewById(R.id.rlPrintOption3);

        rlPrintOption1.setOnClickListener(this);
        rlPrintOption2.setOnClickListener(this);
        rlPrintOption3.setOnClickListener(this);
        btnPrintOption1.setOnClickListener(this);
        btnPrintOption2.setOnClickListener(this);
        btnPrintOption3.setOnClickListener(this);

        // hide option 1 and 2 when it expired
        Date nowDate = new Date();
        // Both end times are parsed and checked only when the screen is created, so a screen left
        // open past an end time still shows that option.
        Date endOption1Date = DateUtils.stringToDate("2015/12/29 11:30:00", "yyyy/MM/dd HH:mm:ss");
        Date endOption2Date = DateUtils.stringToDate("2016/01/03 11:30:00", "yyyy/MM/dd HH:mm:ss");
        // compareTo above 0 means strictly after the end, so at the exact end instant the option
        // is still shown. Option 3 has no end check here.
        if (nowDate.compareTo(endOption1Date) > 0) {
            rlPrintOption1.setVisibility(View.GONE);
        } else {
            rlPrintOption1.setVisibility(View.VISIBLE);
        }

        if (nowDate.compareTo(endOption2Date) > 0) {
            rlPrintOption2.setVisibility(View.GONE);
        } else {
            rlPrintOption2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBtnBackClick(View v) {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Stays 0 only for a view id outside the six handled; every view registered in onCreate
        // maps to an option.
        int printOption = 0;
        switch (v.getId()) {
            case R.id.rlPrintOption1:
            case R.id.btnPrintOption1:
                printOption = PRINT_NY_OPTION1;
                break;
            case R.id.rlPrintOption2:
            case R.id.btnPrintOption2:
                printOption = PRINT_NY_OPTION2;
                break;
            case R.id.rlPrintOption3:
            case R.id.btnPrintOption3:
                printOption = PRINT_NY_OPTION3;
                break;
        }

        Intent intent;
        intent = new Intent(this, PrintNewYearWebviewActivity.class);
        intent = new Intent(this, PrintConnectServerActivity.class);

        // The old history id defaults to 0 when absent; the photo id list is forwarded as received
        // and is null if the caller sent none.
        intent.putExtra(PRINT_NY_OPTION_KEY, printOption);
        intent.putExtra("old_print_his_id", getIntent().getIntExtra("old_print_his_id", 0));
        intent.putIntegerArrayListExtra("list_photo_id",getIntent().getIntegerArrayListExtra("list_photo_id"));
        startActivity(intent);
    }
}
