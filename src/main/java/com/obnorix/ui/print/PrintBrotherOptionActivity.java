/*
 * Lets the user pick a Brother print option, either a paper size for the local print flow or a web
 * page fetched from a server. Each button appends a suffix to the shared static flow label that
 * PrintTypeOptionsActivity holds and sends an analytics event. The two paper-size buttons save a
 * numeric print type in shared preferences and open PrintCombiniActivity. The third button runs
 * GetBrotherUrl, which loads a URL in the background and opens WebViewActivity with it.
 */
package com.obnorix.ui.print;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.obnorix.R;
import com.obnorix.http.HttpUtils;
import com.obnorix.ui.WebViewActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.JSONUtil;

import org.json.JSONObject;

public class PrintBrotherOptionActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_brother_option);
	}

	@Override
	protected void onResume()
	{
		// The label is reset here because onResume runs every time this screen comes back to the
		// front, so suffixes do not pile up: choosing L, going back, then choosing Hagaki gives
		// "PrintMenu_Brother_Hagaki", not "..._Lpan_Hagaki".
		PrintTypeOptionsActivity.sPrintFlow = "PrintMenu_Brother";
		super.onResume();
	}

	public void onBtnLTypeClick(View v)
	{
		PrintTypeOptionsActivity.sPrintFlow = PrintTypeOptionsActivity.sPrintFlow + "_Lpan";
		AnalyticUtils.sendEvent(getClass().getSimpleName(), "clickLPan", "Print", 1);
		SharedPreferences sp = getSharedPreferences("obnorix prefs", MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = sp.edit();

		// The print task screen reads this key and maps 12 to the PhotoL paper size.
		prefEdit.putInt("print_type_key", 12);

		// commit writes synchronously, so the value is stored before the next screen can read it.
		prefEdit.commit();
		Intent printcombini = new Intent(PrintBrotherOptionActivity.this, PrintCombiniActivity.class);
		startActivity(printcombini);
	}

	public void onBtnPostCardTypeClick(View v)
	{
		PrintTypeOptionsActivity.sPrintFlow = PrintTypeOptionsActivity.sPrintFlow + "_Hagaki";
		AnalyticUtils.sendEvent(getClass().getSimpleName(), "clickHagaki", "Print", 1);
		SharedPreferences sp = getSharedPreferences("obnorix prefs", MODE_PRIVATE);
		SharedPreferences.Editor prefEdit = sp.edit();

		// The print task screen maps 17 to the Hagaki paper size.
		prefEdit.putInt("print_type_key", 17);

		prefEdit.commit();
		Intent printcombini = new Intent(PrintBrotherOptionActivity.this, PrintCombiniActivity.class);
		startActivity(printcombini);
	}

	public void onBtnNotWaitPrintClick(View v)
	{
		PrintTypeOptionsActivity.sPrintFlow = PrintTypeOptionsActivity.sPrintFlow + "_URL";
		// Unlike the other buttons, this event uses the whole flow label as its action name.
		AnalyticUtils.sendEvent(getClass().getSimpleName(), PrintTypeOptionsActivity.sPrintFlow, "Print", 1);
		new GetBrotherUrl().execute();
	}

	/**
	 * Fetches a JSON response off the main thread and opens the URL found at data.brother.url, or
	 * a fixed fallback page when none is found.
	 */
	private class GetBrotherUrl extends AsyncTask<Void, Void, String>
	{
		private static final String KEY_URL = "url";

		private static final String KEY_DATA = "data";
		private static final String KEY_BROTHER = "brother";

		private static final String KEY_ERROR = "error";

		public ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			dialog = new ProgressDialog(PrintBrotherOptionActivity.this);
			dialog.setMessage(getResources().getString(R.string.loading));
			// The dialog cannot be dismissed by the user, so it stays up until onPostExecute
			// closes it.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Void... params)
		{
			JSONObject jObj;
			jObj = HttpUtils.getJSONFromUrl("https://stamp.service.example/app/api/printing?client_type=2");
			// url stays null unless the response's error field is 0, and null then selects the
			// fallback page.
			int error = JSONUtil.getIntFromJSON(jObj, KEY_ERROR);
			String url = null;
			if (error == 0)
			{
				jObj = JSONUtil.getJSONObjectFromJSON(jObj, KEY_DATA);
				jObj = JSONUtil.getJSONObjectFromJSON(jObj, KEY_BROTHER);
				url = JSONUtil.getStringFromJSON(jObj, KEY_URL);
			}
			return url;
		}

		@Override
		protected void onPostExecute(String result)
		{
			dialog.dismiss();
			Intent intent = new Intent(PrintBrotherOptionActivity.this, WebViewActivity.class);
			// A null result covers both a nonzero error code and a missing URL in the response.
			if (result == null)
			{
				intent.putExtra("url", "http://www.brother.co.jp/m/product/printer/inkjet/dcpj963n/index.htm?utm_source=obnorix&utm_medium=banner&utm_campaign=dcpj957N_150901_150930");
			}
			else
			{
				intent.putExtra("url", result);
			}
			startActivity(intent);
			super.onPostExecute(result);
		}

	}
}
