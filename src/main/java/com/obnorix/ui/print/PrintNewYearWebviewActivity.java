/*
 * Shows a web page in a WebView. The address comes from the PRINT_NY_URL extra, with a fixed
 * fallback when that extra is absent. A non-cancelable progress dialog appears when each page
 * starts loading and is hidden when the page finishes or a link is intercepted. The back key is
 * swallowed, so the way out is onBtnCloseClick, which returns to the home screen.
 */
package com.obnorix.ui.print;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;

public class PrintNewYearWebviewActivity extends BaseActivity {

    public static final String PRINT_NY_URL = "print_ny_url";

    /**
     * Created in onCreate before the client is attached, so the WebViewClient callbacks below
     * never see it null.
     */
    private ProgressDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_new_year_webview);

        String url = getIntent().getStringExtra(PRINT_NY_URL);
        mDialog = new ProgressDialog(this);
        mDialog.setMessage(getResources().getString(R.string.loading));
        // Not cancelable, so only the page-finished and link-override callbacks can hide it.
        mDialog.setCancelable(false);
        
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                             android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        WebView wvNewYear = (WebView) findViewById(R.id.wvNewYear);
        
        if (url == null) {
            wvNewYear.loadUrl("http://www.google.co.jp");
        } else {
            wvNewYear.loadUrl(url);
        }

        wvNewYear.getSettings().setJavaScriptEnabled(true);
        wvNewYear.getSettings().setBuiltInZoomControls(true);
        wvNewYear.getSettings().setSupportZoom(true);
        wvNewYear.getSettings().setUseWideViewPort(true);
        wvNewYear.getSettings().setLoadWithOverviewMode(true);
        wvNewYear.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mDialog.show(); 
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Turns on app-wide cookie acceptance each time a page finishes loading.
                CookieManager.getInstance().setAcceptCookie(true);
                mDialog.dismiss();
                super.onPageFinished(view, url);
            }
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mDialog.dismiss();
                ALog.i("shouldOverrideUrlLoading", url);
                // The base WebViewClient returns false, so the WebView loads the link itself,
                // which fires onPageStarted and shows the dialog again.
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    public void onBtnCloseClick(View v) {
        Intent intent = new Intent(this, HomeScreenActivity.class);
        // CLEAR_TOP pops activities above an existing home screen instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finishWithoutAnimation();
    }
    
    /**
     * Empty and without super, so the system back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }
}
