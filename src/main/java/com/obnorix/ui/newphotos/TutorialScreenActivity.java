/*
 * Shows a tutorial screen whose layout depends on the boolean FROM_HOME intent extra: without it a
 * fixed layout is shown, and with it a WebView loads the tips page named by a string resource. In
 * that branch a WebViewClient hides the back and forward buttons while a page loads. When the page
 * finishes, it shows each button only when the WebView's history allows that direction, and the
 * button handlers move through that history. Closing skips the base animation and plays a
 * slide-out instead.
 */
package com.obnorix.ui.newphotos;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.obnorix.R;
import com.obnorix.ui.base.BaseActivity;

public class TutorialScreenActivity extends BaseActivity {
	public static final String FROM_HOME = "from_home";
	private WebView mWvTips;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra counts as false, so the older layout is the default.
		boolean fromHome = getIntent().getBooleanExtra(FROM_HOME, false);
		if (!fromHome) {
			setContentView(R.layout.tutorial_layout_old);
		} else {
			setContentView(R.layout.tutorial_layout);
			final ImageButton btnWebBack = (ImageButton) findViewById(R.id.btn_web_back);          
			final ImageButton btnWebForward = (ImageButton) findViewById(R.id.btn_web_forward); 
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		    mWvTips = (WebView) findViewById(R.id.wv_tips);
		    mWvTips.loadUrl(getResources().getString(R.string.url_tips));
		    mWvTips.getSettings().setJavaScriptEnabled(true);
		    mWvTips.getSettings().setBuiltInZoomControls(true);
		    mWvTips.getSettings().setSupportZoom(true);
		    mWvTips.getSettings().setUseWideViewPort(true);
		    mWvTips.getSettings().setLoadWithOverviewMode(true);

		    mWvTips.setWebViewClient(new WebViewClient() {
		        @Override
		        public boolean shouldOverrideUrlLoading(WebView view, String url) {
		        	mWvTips.loadUrl(url);
		            return super.shouldOverrideUrlLoading(view, url);
		        }
		        
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					btnWebBack.setVisibility(View.INVISIBLE);
					btnWebForward.setVisibility(View.INVISIBLE);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// After every page load the page's playVideo() JavaScript function is called,
					// which relies on JavaScript having been enabled above.
					view.loadUrl("javascript:playVideo()");
			        if (mWvTips.canGoBack())
			                btnWebBack.setVisibility(View.VISIBLE);
		    		else
		                btnWebBack.setVisibility(View.INVISIBLE);
		            if (mWvTips.canGoForward())
		                btnWebForward.setVisibility(View.VISIBLE);
		            else
		                btnWebForward.setVisibility(View.INVISIBLE);
		                
					super.onPageFinished(view, url);
				}

		    });
		}
	}

	@Override
	public void finish() {
		super.finishWithoutAnimation();
		// The transition is set right after finishing so it replaces the default exit animation.
		overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
	}

	public void onClickTutorialClose(View v) {
		finish();
	}
	
	public void onBtnWebBackClick(View v){
		// mWvTips is assigned only in the from-home branch, so the web buttons belong to that
		// layout.
		mWvTips.goBack();
	}
	
	public void onBtnWebForwardClick(View v){
		mWvTips.goForward();
	}

}
