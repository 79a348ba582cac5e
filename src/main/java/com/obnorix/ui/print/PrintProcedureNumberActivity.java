/*
 * Shows a print number from the "printID" extra together with a collapsible tutorial image, and
 * lets the user save the scrolling content as an image or send it by mail. The tutorial button
 * toggles between an open and a closed state, judged by its own label text. Save and mail both
 * capture llInScroll at its measured size. When the tutorial is hidden, they first open it and
 * wait for the next layout pass before capturing. Done returns to the home screen, and the back
 * key is ignored.
 */
package com.obnorix.ui.print;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.CustomScrollView;
import com.obnorix.email.MyEmail;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.CameraRollUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PrintProcedureNumberActivity extends BaseActivity {
    /**
     * Tutorial image; whether it is shown decides if save and mail must open the content before
     * capturing.
     */
    private ImageView mIvTut;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_number);
        
        mIvTut = (ImageView) findViewById(R.id.ivProcedureTut);
        
        TextView tvPrintId7Eleven = (TextView) findViewById(R.id.tvPrintNumber7eleven);
        tvPrintId7Eleven.setText(getIntent().getStringExtra("printID"));
    }
    
    public void onBtnDoneClick(View v){
        AnalyticUtils.sendEvent(getClass().getSimpleName(), "Click done", "Print", 1L);
        
        Intent intent = new Intent(this, HomeScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finishWithoutAnimation();
    }
    
    /**
     * Empty without super, so back does nothing; only Done leaves this screen.
     */
    @Override
    public void onBackPressed() {
    
    }
    
    public void onBtnSeeProcedureClick(View v) {
        AnalyticUtils.sendEvent(getClass().getSimpleName(), "See procedure", "Print", 1L);
        CustomScrollView svTut = (CustomScrollView)findViewById(R.id.svImageTut);
        
        // The label is the state: if it reads the close text, the tutorial is open and this click
        // closes it; otherwise it opens it. The toggle relies on the label exactly matching
        // R.string.close_text.
        String btnText = ((Button)v).getText().toString();
        if(btnText.equals(getResources().getString(R.string.close_text))){
            // INVISIBLE still keeps the image's space in the layout; scrolling is turned off
            // together with it.
            mIvTut.setVisibility(View.INVISIBLE);
            svTut.setEnableScrolling(false);
            v.setBackgroundResource(R.drawable.print_number_detail_view_bg);
            ((Button)v).setText(R.string.print_number_item_see_procedure_text);
        }else{
            v.setBackgroundResource(R.drawable.print_number_close_view_bg);
            ((Button)v).setText(R.string.close_text);
            mIvTut.setVisibility(View.VISIBLE);
            svTut.setEnableScrolling(true);
        }
    }
    
    public void onBtnSaveToImageClick(View v) {
        AnalyticUtils.sendEvent(getClass().getSimpleName(), "Save image", "Print", 1L);
        final LinearLayout llInScroll = (LinearLayout) findViewById(R.id.llInScroll);
        // isShown is false if the image or any ancestor is not visible, and that is when the
        // content is opened before capture.
        if(!mIvTut.isShown()){
        	Button btnSeeProcedure = (Button)findViewById(R.id.btnSeeProcedure);
        	// Performs a click on the procedure button, then also sets the image visible directly.
        	btnSeeProcedure.performClick();
        	mIvTut.setVisibility(View.VISIBLE);
            ViewTreeObserver vto = llInScroll.getViewTreeObserver(); 
            // The new visibility is not measured until the next layout pass, so the capture waits
            // for it instead of reading sizes now.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
                @Override
                public void onGlobalLayout() { 
                    // The listener removes itself first, so the capture runs once and not on every
                    // later layout.
                    llInScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    final int imageWidth = llInScroll.getMeasuredWidth();
                    final int imageHeight = llInScroll.getMeasuredHeight();
                    CameraRollUtil.saveViewToCameraRoll(PrintProcedureNumberActivity.this, llInScroll, imageWidth, imageHeight);
                    
                    ALog.i("onGlobalLayout", "mImageWidth:" + imageWidth
                                                    + "- height:" + imageHeight
                                                    + " llInScroll:" + llInScroll.getHeight());
                    
                    Toast.makeText(PrintProcedureNumberActivity.this, "Save successful!", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // The tutorial is already shown, so the current measured size is used right away.
            final int imageWidth = llInScroll.getMeasuredWidth();
            final int imageHeight = llInScroll.getMeasuredHeight();
            CameraRollUtil.saveViewToCameraRoll(this, llInScroll, imageWidth, imageHeight);
            
            ALog.i("onBtnSaveToImageClick", "mImageWidth:" + imageWidth
                                            + "- height:" + imageHeight
                                            + " llInScroll:" + llInScroll.getHeight());
            
            Toast.makeText(this, "Save successful!", Toast.LENGTH_SHORT).show();
        }
    }
    
    public void onBtnSendMailClick(View v) {
        AnalyticUtils.sendEvent(getClass().getSimpleName(), "Send mail", "Print", 1L);
        final LinearLayout llInScroll = (LinearLayout) findViewById(R.id.llInScroll);
        // Same open-then-wait sequence as saving, but the captured bitmap goes to sendEmail
        // instead of the camera roll.
        if(!mIvTut.isShown()){
            Button btnSeeProcedure = (Button)findViewById(R.id.btnSeeProcedure);
            btnSeeProcedure.performClick();
            mIvTut.setVisibility(View.VISIBLE);
            ViewTreeObserver vto = llInScroll.getViewTreeObserver(); 
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
                @Override
                public void onGlobalLayout() { 
                    llInScroll.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    final int imageWidth = llInScroll.getMeasuredWidth();
                    final int imageHeight = llInScroll.getMeasuredHeight();
                    Bitmap bitmap = BitmapUtil.loadBitmapFromView(llInScroll, imageWidth, imageHeight);
                    sendEmail(bitmap);
                }
            });
        } else {
            final int imageWidth = llInScroll.getMeasuredWidth();
            final int imageHeight = llInScroll.getMeasuredHeight();
            Bitmap bitmap = BitmapUtil.loadBitmapFromView(llInScroll, imageWidth, imageHeight);
            sendEmail(bitmap);
        }
        
    }
    
    /**
     * Builds a mail with empty recipients and subject and a body carrying app version, device
     * model and OS release. It attaches the bitmap under a timestamped JPEG name and lets MyEmail
     * send it.
     */
    public void sendEmail(Bitmap bitmap) {
        Date date = new Date();
        // HH is the 24-hour hour, so 14:05:09 formats as 140509.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
    
        // For example, a capture at 14:05:09 gives a name ending in _140509.jpg.
        String filename = "print_" + mDateFormat.format(date) + ".jpg";
        
        // Recipients and subject stay empty; only the body is filled below.
        String[] to = {};
        String[] cc = {};
        String[] bcc = {};
        String subject = "";
        String body = "";
        
        try {
            // Flags 0 asks for basic package info only, which includes versionName.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            body = String.format(getString(R.string.edStr_Support_Body_AppVersion),
                                 pInfo.versionName, Build.MODEL, Build.VERSION.RELEASE);
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback body without the version argument, used when the package lookup fails.
            body = String.format(getString(R.string.edStr_Support_Body), Build.MODEL, Build.VERSION.RELEASE);
            ALog.e("TAG", "ERROR = " + e.getMessage());
        }
        
        MyEmail email = new MyEmail(this, to, cc, bcc, subject, body);
        
        try {
            email.setAttachment(filename, bitmap);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not attach the image.", Toast.LENGTH_SHORT).show();
            // A failed attachment stops here, so no mail is sent without the image.
            return;
        }
        
        email.sendMail();
    }
}
