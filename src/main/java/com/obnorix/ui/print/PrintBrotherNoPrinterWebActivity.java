/*
 * Shows a fixed product web page in a WebView with JavaScript enabled, and lets the back key step
 * back through the pages visited there before leaving the screen.
 */
package com.obnorix.ui.print;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnorix.R;
import com.obnorix.ui.base.BaseActivity;

public class PrintBrotherNoPrinterWebActivity extends BaseActivity {
	private WebView mWvBrother;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_brother_no_printer_web);
		mWvBrother = (WebView) findViewById(R.id.wvBrotherPrint);
		mWvBrother.getSettings().setJavaScriptEnabled(true);
		mWvBrother.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				// The default returns false, so links open inside this WebView rather than in
				// another app.
				return super.shouldOverrideUrlLoading( view, url );
			}

		});
		mWvBrother.loadUrl("http://www.brother.co.jp/m/product/printer/inkjet/dcpj963n/index.htm?utm_source=obnorix&utm_medium=banner&utm_campaign=dcpj957N_150901_150930");
		
	}

	@Override
	public void onBackPressed() {
		if (mWvBrother.canGoBack()) {
			mWvBrother.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
