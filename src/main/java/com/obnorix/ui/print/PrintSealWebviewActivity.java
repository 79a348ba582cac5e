/*
 * Opens a web page for one photo. The base address is chosen from the print type stored under
 * KEY_PRINT_TYPE, and the photo_id extra is appended to it. The close button and the back key both
 * clear back to the home screen and finish this activity.
 */
package com.obnorix.ui.print;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;

public class PrintSealWebviewActivity extends BaseActivity{    
    
    public static final String BASE_URL_SEAL = "http://katachisystem.com/index.php?photoid=";
    public static final String BASE_URL_MUSUBI = "http://www.omusubi.katachisystem.com/?photoid=";
    public static final String KEY_PHOTO_ID = "photo_id";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_shiru_webview);
        
        WebView webView = (WebView) findViewById(R.id.wv_print_shiru_page);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps link navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        
        int printType = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE).getInt(PrintTypeOptionsActivity.KEY_PRINT_TYPE, 0);
        ALog.i("PrintSealWebviewActivity", "printType:" + printType);
        String url = "";
        // Type 16 is stored by the seal choice and 18 by the musubi choice; for example, type 18
        // with photo_id 42 loads BASE_URL_MUSUBI followed by 42. A missing photo_id appends 0, and
        // any other type leaves url empty.
        if (printType == 16) {
            url =  BASE_URL_SEAL + getIntent().getIntExtra(KEY_PHOTO_ID, 0);
        } else if (printType == 18) {
            url =  BASE_URL_MUSUBI + getIntent().getIntExtra(KEY_PHOTO_ID, 0);
        } 
        webView.loadUrl(url);
        
        Button btnClose = (Button) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                gotoHomeScreen();
            }
        });
    }
    
    /**
     * Back goes home like the close button, not to the previous screen.
     */
    @Override
    public void onBackPressed() {
        gotoHomeScreen();
    }
    
    private void gotoHomeScreen() {
        Intent intent = new Intent(this, HomeScreenActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finishWithoutAnimation();
    }
}
