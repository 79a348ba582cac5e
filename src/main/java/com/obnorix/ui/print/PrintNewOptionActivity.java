/*
 * Lets the user choose how many divisions a seal print gets, then opens the photo editor. onCreate
 * reads the photo id list from the launching intent. Each of the first four button handlers logs
 * an analytics event, stores print type 16 in private preferences, and starts NewEditPhotoActivity
 * with that list, the caller's "id" and "list_divide" extras and a divide count of 1, 2, 4 or 6.
 * The fifth button opens PrintBrotherNoPrinterWebActivity without any extras.
 */
package com.obnorix.ui.print;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;

import com.obnorix.R;
import com.obnorix.ui.HomeMenuActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.AnalyticUtils;

import java.util.ArrayList;

public class PrintNewOptionActivity extends BaseActivity {
	/**
	 * Photo ids from the launching intent, passed unchanged to the editor by every divide button.
	 * It is null if the caller sent no such extra.
	 */
	private ArrayList<Integer> listPhotoID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_new_option);
		Intent intent = getIntent();
		listPhotoID = intent.getIntegerArrayListExtra("list_photo_id");
	}

	//***********************************************
	//***********************************************
	//***********  CLICK LISTENER FUNC   ************ 
	//***********************************************
	//***********************************************
	public void onBtnClick1(View view){
		// The event category is HomeMenuActivity's simple name, not this class's name. The label
		// tells the four divide buttons apart.
		AnalyticUtils.sendEvent(
				HomeMenuActivity.class.getSimpleName(),
				getResources().getString(R.string.ga_action_print_seal_sixth),
				"Seal Print - 1 Divide", 
				1L);
		//store the print type
		SharedPreferences preferences = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("print_type_key", 16);
		// commit writes synchronously, so the print type is saved before the editor activity is
		// started below.
		editor.commit();
		//open the photo editor
		Intent intent = new Intent(this, NewEditPhotoActivity.class);
		intent.putIntegerArrayListExtra("list_photo_id", listPhotoID);
		intent.putExtra("from_print_combini", true);
		// getInt yields 0 when the launching intent carries no "id".
		intent.putExtra("id", getIntent().getExtras().getInt("id"));
		// This is the only value besides the analytics label that differs between the divide
		// buttons. Here it is 1, matching "1 Divide".
		intent.putExtra("divide_num", 1);
		intent.putIntegerArrayListExtra("list_divide", getIntent().getIntegerArrayListExtra("list_divide"));
		
		startActivity(intent);
	}
	
	/**
	 * Same steps as onBtnClick1, with divide_num 2.
	 */
	public void onBtnClick2(View view){
		AnalyticUtils.sendEvent(
				HomeMenuActivity.class.getSimpleName(),
				getResources().getString(R.string.ga_action_print_seal_sixth),
				"Seal Print - 2 Divide", 
				1L);
		//store the print type
		SharedPreferences preferences = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("print_type_key", 16);
		editor.commit();
		//open the photo editor
		Intent intent = new Intent(this, NewEditPhotoActivity.class);
		intent.putIntegerArrayListExtra("list_photo_id", listPhotoID);
		intent.putExtra("from_print_combini", true);
		intent.putExtra("id", getIntent().getExtras().getInt("id"));
		intent.putExtra("divide_num", 2);
		intent.putIntegerArrayListExtra("list_divide", getIntent().getIntegerArrayListExtra("list_divide"));
		
		startActivity(intent);
	}
	
	/**
	 * The third button maps to 4 divisions, not 3.
	 */
	public void onBtnClick3(View view){
		AnalyticUtils.sendEvent(
				HomeMenuActivity.class.getSimpleName(),
				getResources().getString(R.string.ga_action_print_seal_sixth),
				"Seal Print - 4 Divide", 
				1L);
		//store the print type
		SharedPreferences preferences = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("print_type_key", 16);
		editor.commit();
		//open the photo editor
		Intent intent = new Intent(this, NewEditPhotoActivity.class);
		intent.putIntegerArrayListExtra("list_photo_id", listPhotoID);
		intent.putExtra("from_print_combini", true);
		intent.putExtra("id", getIntent().getExtras().getInt("id"));
		intent.putExtra("divide_num", 4);
		intent.putIntegerArrayListExtra("list_divide", getIntent().getIntegerArrayListExtra("list_divide"));
		
		startActivity(intent);
	}

	/**
	 * The fourth button maps to 6 divisions.
	 */
	public void onBtnClick4(View view){
		AnalyticUtils.sendEvent(
				HomeMenuActivity.class.getSimpleName(),
				getResources().getString(R.string.ga_action_print_seal_sixth),
				"Seal Print - 6 Divide", 
				1L);
		//store the print type
		SharedPreferences preferences = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putInt("print_type_key", 16);
		editor.commit();
		//open the photo editor
		Intent intent = new Intent(this, NewEditPhotoActivity.class);
		intent.putIntegerArrayListExtra("list_photo_id", listPhotoID);
		intent.putExtra("from_print_combini", true);
		intent.putExtra("id", getIntent().getExtras().getInt("id"));
		intent.putExtra("divide_num", 6);
		intent.putIntegerArrayListExtra("list_divide", getIntent().getIntegerArrayListExtra("list_divide"));
		
		startActivity(intent);
	}
	
	/**
	 * Unlike the other buttons, this one sends no analytics event, stores no print type and
	 * forwards no extras.
	 */
	public void onBtnClick5(View view){
		Intent intent = new Intent(this, PrintBrotherNoPrinterWebActivity.class);
		startActivity(intent);
	}
}
