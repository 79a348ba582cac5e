/*
 * Shows a grid of photos picked for printing, with a copy count per photo for some print types,
 * and sends the list on to the next print screen chosen by a print type read from shared
 * preferences. Photo ids come in through the launching intent. A 0 entry kept at the end of the id
 * list stands for an "add" tile that opens the picker. Each screen transition strips this tile,
 * and onResume or leaving edit mode puts it back. Copy counts, divide values and front drawables
 * are separate lists that share indexes with the photo ids. Edit mode lets the user check tiles
 * and delete them, which also removes the matching database rows in the background.
 */
package com.obnorix.ui.print;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.ExpandableHeightGridView;
import com.obnorix.custom.view.roundedimageview.RoundedImageView;
import com.obnorix.db.table.TablePrintHistoryData;
import com.obnorix.ui.AlbumActivityNew;
import com.obnorix.ui.WebViewActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.SessionData;

import java.util.ArrayList;

/**
 * The activity is its own grid click listener, so onItemClick handles both the add tile and
 * edit-mode selection.
 */
public class PrintCombiniActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	public static final int REQUEST_GET_PHOTO = 3579;
	public static final String FROM_PRINT_COMBINI = "from_print_combini";
	public static final String TAG = "PrintCombiniActivity";
	public static final String LIST_PHOTO_ID = "list_photo_id";
	public static final String PHOTO_ID = "photo_id";
	public static final String KEY_LIST_NUMBER = "list_number";
	public static final String KEY_LIST_DIVIDE = "list_divide";
	public static final String KEY_DIVIDE_NUM = "divide_num";
	
	/**
	 * This field is static, so every instance shares it. onCreate resets it to 5, or to 1 for
	 * print type 19, and each placeholder check compares against it.
	 */
	public static int MAX_PHOTO_NUM = 5;
	
	private SharedPreferences mPref;
	private int mPrintType;
	
	//Client Ui
	private Button mBtnPrint;
	private	Button mBtnEdit;
	private	Button mBtnBack;
	private ExpandableHeightGridView mGvPhoto;
	private RelativeLayout mRlEditModeBar;
	private RelativeLayout mRlDelete;
	private RelativeLayout mRlHistory;
	
	//Data
	private ArrayList<Integer> mListPhotoId = new ArrayList<Integer>();
	/**
	 * Holds the photo ids of checked tiles, not their positions. Removal uses remove(Object)
	 * because the elements are Integer.
	 */
	private ArrayList<Integer> mCheckedIdList = new ArrayList<Integer>();
	private PrintPhotoGvAdapter mAdapter;
	/**
	 * Copies per photo, at the same index as its id in mListPhotoId. The plus and minus buttons
	 * keep each value between 1 and 7.
	 */
	private ArrayList<Integer> mListNumber = new ArrayList<Integer>();
	/**
	 * Filled only for print type 18: drawable ids at the same indexes as the photo ids, drawn as
	 * the left half of each thumbnail.
	 */
	private ArrayList<Integer> mListMusubiFrontRes;
	private boolean mIsEditMode = false;
	private TextView mHypeText;
	private int divideNum;
	/**
	 * Divide values at the same indexes as the photos. A null extra is replaced by an empty list
	 * so later size checks can run.
	 */
	private ArrayList<Integer> divideNumArr;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_combini_print);
		divideNum = getIntent().getIntExtra(KEY_DIVIDE_NUM, 0);
		divideNumArr = getIntent().getIntegerArrayListExtra(KEY_LIST_DIVIDE);
		if (divideNumArr == null) {
			divideNumArr = new ArrayList<Integer>();
		}
		TextView tvTitle = (TextView)findViewById(R.id.tvTitlePrint);
		mPref = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE);
		// The print type picks the title, the photo limit, the grid columns and the next screen.
		// It defaults to 0, which matches none of the branches.
		mPrintType = mPref.getInt("print_type_key", 0);
		
		MAX_PHOTO_NUM = 5;
		if (mPrintType == 19) {
			((RelativeLayout)findViewById(R.id.rlCountImageNY)).setVisibility(View.VISIBLE);
			tvTitle.setText(R.string.print_new_year_card_text);
			MAX_PHOTO_NUM = 1;
		} else if (mPrintType == 12 
				|| mPrintType == 17) {
			tvTitle.setText(R.string.print_brother_title);
		} else if (mPrintType == 16) {
			tvTitle.setText(R.string.print_shiru_title);
		} else if (mPrintType == 18) {
			tvTitle.setText(R.string.print_musubi_text);
			mListMusubiFrontRes = getIntent().getIntegerArrayListExtra("list_front_res");
		}
		mRlDelete = (RelativeLayout)findViewById(R.id.rlDelete);
		mRlHistory = (RelativeLayout)findViewById(R.id.rlHistory);
		mRlEditModeBar = (RelativeLayout)findViewById(R.id.rlTextWhenEdit);
		
		// Restores the counts that onItemClick saved before opening the picker, e.g. "2,1,3"
		// becomes [2,1,3]. An empty string leaves the list empty.
		String listNumber = mPref.getString(KEY_LIST_NUMBER, "");
		if (!listNumber.isEmpty()) {
			String[] arrNumber = listNumber.split(",");
			for (int i = 0; i < arrNumber.length; i++) {
				ALog.i("number", arrNumber[i]);
				mListNumber.add(Integer.parseInt(arrNumber[i]));
			}
		}
		
		mListPhotoId = getIntent().getIntegerArrayListExtra(LIST_PHOTO_ID);
		if (mListPhotoId == null) {
			mListPhotoId = new ArrayList<Integer>();
		}
		
		int photoId = getIntent().getIntExtra(PHOTO_ID, -1);
		ALog.i(TAG, "onCreate:" + mListPhotoId.size() + " || photoId:" + photoId);
		// A single id passed as PHOTO_ID is appended only if it is positive and not already
		// present. It gets one copy, so mListNumber keeps the same indexes.
		if (photoId > 0 && !mListPhotoId.contains(photoId)) {
			mListPhotoId.add(photoId);
			mListNumber.add(1);
		}
		
		mBtnPrint = (Button)findViewById(R.id.btnPrint);
		mBtnEdit = (Button)findViewById(R.id.btnEdit);
		mBtnBack = (Button)findViewById(R.id.btnBack);
		// With no photos there is nothing to print or edit, so print is disabled and edit is
		// hidden.
		if (mListPhotoId.isEmpty()) {
			mBtnPrint.setEnabled(false);
			mBtnPrint.setClickable(false);
			mBtnEdit.setVisibility(View.GONE);
		} else {
			mBtnPrint.setEnabled(true);
			mBtnPrint.setClickable(true);
			mBtnEdit.setVisibility(View.VISIBLE);
		}
		
		// The count is set before the placeholder is appended, so it counts only real photos. Type
		// 19 shows it in a separate view.
		TextView tvCount = (TextView)findViewById(R.id.tvCountImage);
		if (mPrintType == 19) {
			tvCount = (TextView)findViewById(R.id.tvCountImageNY);
			mBtnPrint.setText(R.string.print_ny_btn_choose);
		}
		tvCount.setText(mListPhotoId.size() + "");
		mGvPhoto = (ExpandableHeightGridView)findViewById(R.id.gv_print_combini);
		mGvPhoto.setExpanded(true);
		mGvPhoto.setOnItemClickListener(this);
		
		if (mPrintType == 18) {
			mBtnPrint.setText(R.string.print_ny_btn_choose);
			mGvPhoto.setNumColumns(2);
		}
		//Add plus to last
		if (mListPhotoId.size() < MAX_PHOTO_NUM) {
			// The add tile appears only while there is room. With type 19 (limit 1) and one photo,
			// no add tile is shown.
			mListPhotoId.add(0);
		}
		
		mAdapter = new PrintPhotoGvAdapter(this, mListPhotoId);
		mGvPhoto.setAdapter(mAdapter);
		
		mHypeText = (TextView) findViewById(R.id.hypetext);
		// For type 16 the hype text is shown, and its link substring becomes tappable through
		// UrlClickable.
		if (mPrintType == 16) {
			mHypeText.setVisibility(View.VISIBLE);
			markClickableText(mHypeText, getResources().getString(R.string.print_shiru_hypetext),
					new UrlClickable(getResources().getString(R.string.print_shiru_hypetext_url)));
		} 
		
	}
	
	@Override
	protected void onResume() {
		ALog.i(TAG, "onResume");
		// Puts back the placeholder that onItemClick or onBtnPrintClick stripped before starting
		// another screen. The contains(0) check stops a second one from being added.
		if (mListPhotoId != null && !mListPhotoId.contains(0) && mListPhotoId.size() < MAX_PHOTO_NUM) {
			mListPhotoId.add(0);
		}

		mAdapter.notifyDataSetChanged();
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		// Grid items are Integer photo ids. The comparison with 0 unboxes the value, and 0 means
		// the add tile.
		Integer adapter = (Integer) adapterView.getItemAtPosition(position);
		ALog.i("PrintCombiniActi", "onItemClick position:" + position + " || adapter.getItem():" + adapter);
		if (adapter == 0) {
			// Saves the counts as a comma-separated string, e.g. [2,1,3] gives "2,1,3," and
			// deleteCharAt drops the trailing comma. An empty list is skipped, so deleteCharAt
			// never runs on an empty builder.
			if (!mListNumber.isEmpty()) {
				SharedPreferences.Editor editor = mPref.edit();
				StringBuilder listNum = new StringBuilder();
				for (int num : mListNumber) {
					listNum.append(num).append(",");
				}
				listNum.deleteCharAt(listNum.length()-1);
				editor.putString(KEY_LIST_NUMBER, listNum.toString());
				// commit writes synchronously, so the string is stored before the next screen
				// starts.
				editor.commit();
			}
			
			Intent i;
			if (mPrintType == 18) {
				i = new Intent(this, PrintMusubiChooseTypeActivity.class);
				i.putIntegerArrayListExtra("list_front_res", mListMusubiFrontRes);
			} else 
				i = new Intent(this, AlbumActivityNew.class);
			i.putExtra(FROM_PRINT_COMBINI, true);
			// The next screen must receive only real ids, so the placeholder is removed here.
			// onResume adds it back.
			if (mListPhotoId.contains(0)) {
				mListPhotoId.remove((Integer)0);
			}
			i.putIntegerArrayListExtra(LIST_PHOTO_ID, mListPhotoId);
			if (mPrintType == 16) {
				i.putIntegerArrayListExtra(KEY_LIST_DIVIDE, divideNumArr);
			}
			startActivity(i);
			
		} else {
			if (mIsEditMode) {
				RoundedImageView ivPhoto = (RoundedImageView)v.findViewById(R.id.ivPhoto);
				ImageView ivChecked = (ImageView)v.findViewById(R.id.ivChecked);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				// Checked state is read from the overlay's visibility. The border switches between
				// grey at 1dp and green at 2dp to match; both widths are scaled by density.
				if (ivChecked.isShown()){
					ivChecked.setVisibility(View.GONE);
					ivPhoto.setBorderColor(Color.parseColor("#a9a9a9"));
					ivPhoto.setBorderWidth(1*metrics.density);
					// Because adapter is an Integer, this removes the id value, not the element at
					// that index.
					mCheckedIdList.remove(adapter);
				} else {
					ivChecked.setVisibility(View.VISIBLE);
					ivPhoto.setBorderColor(Color.parseColor("#90dc0f"));
					ivPhoto.setBorderWidth(2*metrics.density);
					mCheckedIdList.add(adapter);
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Runs the same cleanup as the back button before the default back handling.
		onBtnBackClick(null);
		super.onBackPressed();
	}
	
	@Override
	public void onBtnBackClick(View v) {
		// Clears the saved counts so the next visit starts fresh. Print data of type 0 is deleted
		// on a separate thread, and finish does not wait for it.
		mPref.edit().remove(KEY_LIST_NUMBER).commit();
		new Thread(new Runnable() {
			@Override
			public void run() {
				TablePrintHistoryData.deleteAllPrintDataByType(SessionData.getWriteableDb(), 0);
			}
		}).start();
		finish();
	}
	
	public void onBtnEditClick(View v) {
		AnalyticUtils.sendEvent(this.getClass().getSimpleName(), "clickEdit", "Print", 1L);
		ImageView ivLine = (ImageView)findViewById(R.id.ivLine);
		String btnText = ((Button)v).getText().toString();
		// The mode is chosen from the button's current label. The label flips to cancel on
		// entering edit mode and back on leaving, so one button toggles the mode.
		if (btnText.equals(getResources().getString(R.string.btStr_AlbumPhoto_Edit))) {
			// The placeholder is removed in edit mode so it can't be checked. getView also hides a
			// placeholder in edit mode.
			if (mListPhotoId.contains(0)) {
				mListPhotoId.remove((Integer)0);
			}
			mIsEditMode = true;
			mRlDelete.setVisibility(View.VISIBLE);
			mRlHistory.setVisibility(View.INVISIBLE);
			mBtnPrint.setVisibility(View.INVISIBLE);
			mRlEditModeBar.setVisibility(View.VISIBLE);
			mBtnBack.setVisibility(View.INVISIBLE);
			ivLine.setVisibility(View.GONE);
			((Button)v).setText(R.string.cancel_text);
		} else {
			// Leaving edit mode brings back the add tile if there is room for another photo.
			if (mListPhotoId.size() < MAX_PHOTO_NUM && !mListPhotoId.contains(0)) {
				mListPhotoId.add(0);
			}
			mRlDelete.setVisibility(View.INVISIBLE);
			mRlHistory.setVisibility(View.VISIBLE);
			mBtnPrint.setVisibility(View.VISIBLE);
			mRlEditModeBar.setVisibility(View.INVISIBLE);
			mBtnBack.setVisibility(View.VISIBLE);
			ivLine.setVisibility(View.VISIBLE);
			mIsEditMode = false;
			((Button)v).setText(R.string.btStr_AlbumPhoto_Edit);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	public void onBtnDeleteClick(View v) {
		AnalyticUtils.sendEvent(this.getClass().getSimpleName(), "clickDelete", "Print", 1L);
		// Does nothing when no tile is checked.
		if (!mCheckedIdList.isEmpty()) {
			for (Integer id : mCheckedIdList) {
				// Each id gets its own AsyncTask on the thread pool, so the row deletions can run
				// at the same time and in any order.
				new DeletePrintHisDataTemp().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, id);
				// The lists that share indexes are trimmed at the id's current index before the id
				// itself is removed, because indexOf needs the id still present. For ids [7,9,4]
				// with 9 checked, index 1 is dropped from each list, then 9 is removed.
				if (mListMusubiFrontRes != null &&  mListMusubiFrontRes.size() > mListPhotoId.indexOf(id))
					mListMusubiFrontRes.remove(mListPhotoId.indexOf(id));
				if (mListNumber != null && mListNumber.size() > mListPhotoId.indexOf(id))
					mListNumber.remove(mListPhotoId.indexOf(id));
				if (divideNumArr != null && divideNumArr.size() > mListPhotoId.indexOf(id)) {
					divideNumArr.remove(mListPhotoId.indexOf(id));
				}
				mListPhotoId.remove(id);
			}
			mCheckedIdList.clear();
			mAdapter.notifyDataSetChanged();
			
			TextView tvCount = (TextView)findViewById(R.id.tvCountImage);
			if (mPrintType == 19) {
				tvCount = (TextView)findViewById(R.id.tvCountImageNY);
			}
			
			// A placeholder is always present after deletion, so the displayed count is the list
			// size minus one.
			if (!mListPhotoId.contains(0)) {
				mListPhotoId.add(0);
			}
			tvCount.setText((mListPhotoId.size()-1) + "");
			// A size below 2 means only the placeholder remains. Print is disabled, edit is hidden
			// and the screen returns to normal mode.
			if (mListPhotoId.size() < 2) {
				mBtnPrint.setEnabled(false);
				mBtnPrint.setClickable(false);
				
				mBtnBack.setVisibility(View.VISIBLE);
				mBtnEdit.setVisibility(View.GONE);
				mRlDelete.setVisibility(View.INVISIBLE);
				mRlHistory.setVisibility(View.VISIBLE);
				mBtnPrint.setVisibility(View.VISIBLE);
				mRlEditModeBar.setVisibility(View.INVISIBLE);
				mIsEditMode = false;
			}
		}
	}
	
	public void onBtnPrintClick(View v) {
		// The flow label is a static field on PrintTypeOptionsActivity. "_Print" is appended once,
		// so repeated taps do not lengthen it, and the label is sent as the event action.
		if (!PrintTypeOptionsActivity.sPrintFlow.contains("_Print")) {
			PrintTypeOptionsActivity.sPrintFlow += "_Print";
		}
		AnalyticUtils.sendEvent(this.getClass().getSimpleName(), PrintTypeOptionsActivity.sPrintFlow, "Print", 1L);
		ALog.i(TAG, "onBtnPrintClick flow:" + PrintTypeOptionsActivity.sPrintFlow);
		// The counts now travel in the intent, so the saved copy is cleared.
		mPref.edit().remove(KEY_LIST_NUMBER).commit();
		Intent intent;
		// The placeholder is stripped so only real ids are passed on.
		if (mListPhotoId.contains(0)) {
			mListPhotoId.remove((Integer)0);
		}
		if (mPrintType == 19) {
			intent = new Intent(this, PrintNewYearOptionActivity.class);
			intent.putIntegerArrayListExtra(LIST_PHOTO_ID, mListPhotoId);
			startActivity(intent);
			
		} else if (mPrintType == 15) {
			// For type 15 the term screen opens until the "print_term" preference is true, after
			// which the server screen opens directly.
			boolean alreadyTerm = mPref.getBoolean("print_term", false);
			if (alreadyTerm) {
				intent = new Intent(this, PrintConnectServerActivity.class);
			} else {
				intent = new Intent(this, PrintTermActivity.class);
			}
			intent.putIntegerArrayListExtra(LIST_PHOTO_ID, mListPhotoId);
			startActivity(intent);
		} else if (mPrintType == 12 || mPrintType == 17){
			intent = new Intent(this, PrintBrotherListPrinterActivity.class);
			intent.putIntegerArrayListExtra(KEY_LIST_NUMBER, mListNumber);
			intent.putIntegerArrayListExtra(LIST_PHOTO_ID, mListPhotoId);
			startActivity(intent);
			
		} else if (mPrintType == 16) {
			// Sums the copies over all photos. Counts [1] total 1 and show the error dialog; [1,1]
			// total 2 and continue.
			int sheetNumber = 0;
			for (int num : mListNumber) {
				ALog.i(TAG, "num:" + num);
				sheetNumber += num;
			}
			if (sheetNumber <= 1) { // If no item can be partitioned
				showSheetNumberErrorDialog();						
				// The screen stays open on this path, so the placeholder stripped above is
				// restored.
				if (!mListPhotoId.contains(0) && mListPhotoId.size() < MAX_PHOTO_NUM) {
					mListPhotoId.add(0);
				}
				return;
			}
			intent = new Intent(this, PrintConnectServerActivity.class);
			intent.putIntegerArrayListExtra(KEY_LIST_NUMBER, mListNumber);
			intent.putIntegerArrayListExtra(LIST_PHOTO_ID, mListPhotoId);
			// The divide list forwarded here is read again from the launching intent, not taken
			// from divideNumArr.
			intent.putIntegerArrayListExtra(KEY_LIST_DIVIDE, getIntent().getIntegerArrayListExtra(KEY_LIST_DIVIDE));
			startActivity(intent);
		} else if (mPrintType == 18) {
			intent = new Intent(this, PrintConnectServerActivity.class);
			intent.putIntegerArrayListExtra(KEY_LIST_NUMBER, mListNumber);
			intent.putIntegerArrayListExtra(LIST_PHOTO_ID, mListPhotoId);
			intent.putIntegerArrayListExtra("list_front_res", mListMusubiFrontRes);
			startActivity(intent);
		}
		
	}
	
	public void onBtnPrintHistoryClick(View v) {
		AnalyticUtils.sendEvent(this.getClass().getSimpleName(), "clickHistory", "Print", 1L);
		Intent intent = new Intent(this, PrintHistoryActivity.class);
		startActivity(intent);
		// Opens print history with a slide-in from the bottom.
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
	}
	
	/**
	 * Draws one tile per id. It reads the outer fields mPrintType, mIsEditMode, mListNumber and
	 * mListMusubiFrontRes directly.
	 */
	private class PrintPhotoGvAdapter extends BaseAdapter {
		
		private ArrayList<Integer> listId = new ArrayList<Integer>();
		private Context mContext;
		
		public PrintPhotoGvAdapter(Context context, ArrayList<Integer> listId) {
			this.listId = listId;
			mContext = context;
		}

		@Override
		public int getCount() {
			return listId.size();
		}

		@Override
		public Integer getItem(int position) {
			return listId.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Item ids are not used; every position returns 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ALog.i("gvadapter", "convertView:" + convertView);
			GvViewHolder viewHolder;
			
			// A recycled view is reused only if it carries a holder and has been laid out. A view
			// with zero width is inflated again.
			if (convertView == null || convertView.getTag() == null || convertView.getWidth() == 0) {
				LayoutInflater inflate = ((Activity)mContext).getLayoutInflater();
				convertView = inflate.inflate(R.layout.print_combini_item_list, parent, false);
				viewHolder =  new GvViewHolder();
				
				viewHolder.ivPhoto = (RoundedImageView)convertView.findViewById(R.id.ivPhoto);
				viewHolder.ivBorder = (ImageView)convertView.findViewById(R.id.ivBorder);
				viewHolder.ivChecked = (ImageView)convertView.findViewById(R.id.ivChecked);
				viewHolder.tvNumber = (TextView)convertView.findViewById(R.id.tvNumberPrint);
				viewHolder.btnMinus = (ImageButton)convertView.findViewById(R.id.btnMinusNumber);
				viewHolder.btnPlus = (ImageButton)convertView.findViewById(R.id.btnPlusNumber);
				viewHolder.rlPrintNumber = (RelativeLayout)convertView.findViewById(R.id.rlPrintNumber);
				viewHolder.llMusubiFrontback =  (LinearLayout)convertView.findViewById(R.id.ll_musubi_frontback);
				convertView.setTag(viewHolder);
				
				ALog.i("gvadapter", "convertView Tag:" + convertView.getTag());
				
			} else {
				ALog.i("gvadapter", "convertView.getTag:" + convertView.getTag());
				viewHolder = (GvViewHolder) convertView.getTag();
			} 
			// For type 18 the front/back bar is shown, and the border image is stretched from the
			// bar's top to the counter row's bottom across the photo's width.
			if (mPrintType == 18) {
				viewHolder.llMusubiFrontback.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams paramIv = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				paramIv.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.rlPrintNumber);
				paramIv.addRule(RelativeLayout.ALIGN_TOP, R.id.ll_musubi_frontback);
				paramIv.addRule(RelativeLayout.ALIGN_LEFT, R.id.ivPhoto);
				paramIv.addRule(RelativeLayout.ALIGN_RIGHT, R.id.ivPhoto);
				viewHolder.ivBorder.setLayoutParams(paramIv);
			} else {
				viewHolder.llMusubiFrontback.setVisibility(View.GONE);
			}
			
			// Outside edit mode, types 12, 17, 16 and 18 show the copy counter. Its text is set
			// only when a count exists for this position.
			if (!mIsEditMode && 
					(mPrintType == 12 
					|| mPrintType == 17 
					|| mPrintType == 16
					|| mPrintType == 18)) {
				viewHolder.rlPrintNumber.setVisibility(View.VISIBLE);
				viewHolder.ivBorder.setVisibility(View.VISIBLE);
				if (!mListNumber.isEmpty() && mListNumber.size() > position) {
					viewHolder.tvNumber.setText(mListNumber.get(position).toString() + "枚");
				}
			} else {
				viewHolder.rlPrintNumber.setVisibility(View.GONE);
				viewHolder.llMusubiFrontback.setVisibility(View.GONE);
			}
			final GvViewHolder holder = viewHolder;
			// Records which position this holder now shows. The image task compares against it
			// when it finishes.
			holder.boundPosition = position;
			// A recycled view may still carry the plus icon and label added for a placeholder.
			// They are removed so a photo tile does not show them.
			if (holder.imPlus != null) {
				((RelativeLayout)convertView).removeView(holder.imPlus);
				((RelativeLayout)convertView).removeView(holder.tvAdd);
				holder.imPlus = null;
				holder.tvAdd = null;
			}
			// The listeners are replaced on every bind and capture this position. Minus stops at 1
			// and plus stops at 7, e.g. a count of 7 ignores plus. The label and mListNumber
			// change together without a rebind.
			viewHolder.btnMinus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int curNumber = mListNumber.get(position);
					if (curNumber > 1) {
						holder.tvNumber.setText((curNumber - 1) + "枚");
						mListNumber.set(position, curNumber - 1);
					}
				}
			});
			
			viewHolder.btnPlus.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int curNumber = mListNumber.get(position);
					
					if (curNumber < 7) {
						holder.tvNumber.setText((curNumber + 1) + "枚");
						mListNumber.set(position, (curNumber + 1));
					}
				}
			});
			
			// Sizes come from the system display metrics, not the activity's resources.
			Resources resources = Resources.getSystem();
			ALog.i("gvadapter", "viewHolder:" + viewHolder);
			// Each bind resets the checked overlay and the grey border, so a recycled view does
			// not keep another tile's checked look. mCheckedIdList is not changed.
			viewHolder.ivChecked.setVisibility(View.GONE);
			viewHolder.ivPhoto.setBorderColor(Color.parseColor("#a9a9a9"));
			viewHolder.ivPhoto.setBorderWidth(1*resources.getDisplayMetrics().density);
			
			if (!listId.isEmpty() && listId.size() > position) {
				ALog.i(TAG, "listId.get(position):" + listId.get(position));
				// In edit mode the placeholder is hidden and returned before any sizing or image
				// loading.
				if (listId.get(position) == 0) {
					if (mIsEditMode) {
						convertView.setVisibility(View.INVISIBLE);
						return convertView;
					}
					convertView.setVisibility(View.VISIBLE);
				}
				
				// Uses three columns. At 1080px and density 3: (1080-60)/3 = 340 wide and 340*1.37
				// = 465.8, giving 465 high. Type 18 uses two columns: 510 wide and 510*1144/1488 =
				// 392 high.
				int width = (int) ((resources.getDisplayMetrics().widthPixels-20*resources.getDisplayMetrics().density)/3);
				int height = (int) (width * 1.37F);
				if (mPrintType == 18) {
					width = (int) ((resources.getDisplayMetrics().widthPixels - 20 * resources.getDisplayMetrics().density) / 2);
					height = width * 1144 / 1488;
				}
				ALog.e(TAG, "convertView width:" + convertView.getWidth());
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
				params.addRule(RelativeLayout.BELOW, R.id.ll_musubi_frontback);
				viewHolder.ivPhoto.setLayoutParams(params);
				viewHolder.ivPhoto.setAdjustViewBounds(true);
				viewHolder.ivPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
				
				// The preview loads off the UI thread on each bind. The result is dropped unless
				// the tile still shows the same position.
				new AsyncTask<String, String, String>() {
					Bitmap scaleBitmap = null;
					byte[] preview;
					@Override
					protected String doInBackground(String... params) {
						if (!listId.isEmpty() && listId.size() > position) {
							int fileId = listId.get(position);
							// The placeholder has no preview, so nothing is loaded for it.
							if (fileId != 0) {
								preview = TablePrintHistoryData.getPrintPreviewBytesById(SessionData.getWriteableDb(), listId.get(position));
	
								if (preview == null) {
									return null;
								}
								try {
									// The decode target width is a third of the grid's width at
									// the moment the task runs.
									int width = mGvPhoto.getWidth() / 3;
									scaleBitmap = DecodeImageUtil.decodeBlobToBitmap565(preview, width);
									// For type 18 the front drawable at the same position is
									// joined with the decoded preview. A failure is only logged,
									// and scaleBitmap keeps whatever value it had reached.
									if (mPrintType == 18) {
										Bitmap frontBmp = BitmapFactory.decodeResource(getResources(), mListMusubiFrontRes.get(position));
										scaleBitmap = createMusubiThumbnail(PrintCombiniActivity.this, frontBmp, scaleBitmap);
									}
								} catch (Exception e) {
									ALog.e("TAG", "ERROR = " + e.getMessage());
								}
							} 
						}
						return null;
					}
	
					@Override
					protected void onPostExecute(String file_url) {
						if (!listId.isEmpty() && listId.size() > position) {
							// Nothing is set if decoding produced no bitmap or the position now
							// holds the placeholder.
							if (scaleBitmap == null || listId.get(position) == 0) return;
							int first = mGvPhoto.getFirstVisiblePosition();
			                int last = mGvPhoto.getLastVisiblePosition();
			                // The holder may have been rebound by the time the bitmap is ready.
			                // The bitmap is set only while this position is on screen and still bound to this holder.
			                if (position >= first && position <= last && holder.boundPosition == position) {
								holder.ivPhoto.setImageBitmap(scaleBitmap);
								ALog.i("PrintPhoto", "position: " + position + " scaleBitmap: " + scaleBitmap.getWidth() + " - " + scaleBitmap.getHeight());
							}
						}
					}
				}.execute();
				
				
			
				// The placeholder tile shows a blank drawable, a centered plus icon and an add
				// label placed below the centre.
				if (listId.get(position) == 0) {
					//Default photo to plus sign display
					if (mPrintType == 18) {
						viewHolder.llMusubiFrontback.setVisibility(View.INVISIBLE);
					}
					// At height 465 and density 3 the margin is 232 + 60 = 292. The counted types
					// use 36dp, giving 232 + 108 = 340.
					int addTextMarginTop = (int) (height / 2 + 20 * resources.getDisplayMetrics().density);
					
					ImageView iv = viewHolder.ivPhoto;
					viewHolder.ivPhoto.setBorderColor(0);
					
					// For the counted types the blank goes into the border image, and the counter
					// row is hidden and made non-interactive.
					if (mPrintType == 12 
							|| mPrintType == 17 
							|| mPrintType == 16
							|| mPrintType == 18) {
						iv = viewHolder.ivBorder;
						viewHolder.rlPrintNumber.setVisibility(View.INVISIBLE);
						viewHolder.rlPrintNumber.setFocusable(false);
						viewHolder.rlPrintNumber.setClickable(false);
						addTextMarginTop = (int) (height / 2 + 36 * resources.getDisplayMetrics().density);
					}
					
					iv.setImageResource(R.drawable.temp_none);
					iv.setBackgroundColor(0);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.CENTER_IN_PARENT);
					
					ImageView imPlus = new ImageView(mContext);
					imPlus.setImageResource(R.drawable.print_combini_plus_no_photo);
					
					RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					param2.addRule(RelativeLayout.CENTER_HORIZONTAL);
					param2.topMargin = addTextMarginTop;
					TextView tvAdd = new TextView(mContext);
					tvAdd.setText(R.string.add_text);
					tvAdd.setTextColor(Color.GRAY);
					tvAdd.setTextSize(6 * resources.getDisplayMetrics().density);
					
					((RelativeLayout)convertView).addView(imPlus, param);
					((RelativeLayout)convertView).addView(tvAdd, param2);
					// Kept in the holder so the next bind of this view can remove them.
					viewHolder.imPlus = imPlus;
					viewHolder.tvAdd = tvAdd;
				}
				
			} else {
				// A position past the end of the list gets a null view.
				convertView = null;
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * A span that, when tapped, opens the given address in WebViewActivity through the "url"
	 * extra.
	 */
	class UrlClickable extends ClickableSpan {
        private final String URL;

        private UrlClickable(String url) {
            URL = url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(PrintCombiniActivity.this, WebViewActivity.class);
            intent.putExtra("url", URL);
            startActivity(intent);
        }
    }

	/**
	 * Holds one tile's views, the position it is bound to, and any placeholder views added at run
	 * time.
	 */
	private class GvViewHolder {
		RoundedImageView ivPhoto;
		ImageView ivBorder;
		ImageView ivChecked;
		TextView tvNumber;
		ImageButton btnMinus;
		ImageButton btnPlus;
		RelativeLayout rlPrintNumber;
		LinearLayout llMusubiFrontback;
		int boundPosition;
		ImageView imPlus;
		TextView tvAdd;
	}
	
	/**
	 * Deletes one print history row by id off the UI thread. Only the first argument is used.
	 */
	private class DeletePrintHisDataTemp extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			int hisDataId = params[0];
			TablePrintHistoryData.deletePrintHistoryData(SessionData.getWriteableDb(), hisDataId);
			return null;
		}
	}
	
	/**
	 * Shown for type 16 when the total copies are 1 or less.
	 */
	private void showSheetNumberErrorDialog() {
		DialogUtil.showDialog(this, R.string.print_seal_sheet_number_dialog_title,
				R.string.print_seal_sheet_number_dialog_message);
	}
	
	/**
	 * Makes the first occurrence of targetText tappable. It throws IllegalArgumentException when
	 * an argument is null or the text is missing.
	 */
	private void markClickableText(TextView textView, String targetText, ClickableSpan span) {

	    // rudimentary argument validation
	    if (textView == null || targetText == null || span == null) {
	        throw new IllegalArgumentException("All arguments are mandatory");
	    }

	    String originalText = textView.getText().toString();
	    if (!originalText.contains(targetText)) {
	        throw new IllegalArgumentException("Target text is not preset: " + targetText
	                + ", is not present in original text: " + originalText);
	    }

	    int startIndex = originalText.indexOf(targetText);
	    SpannableStringBuilder ssb = new SpannableStringBuilder(originalText);
	    // The span covers startIndex up to but not including startIndex plus the target's length,
	    // with flags 0.
	    ssb.setSpan(span, startIndex, targetText.length() + startIndex, 0);

	    textView.setText(ssb);

	    // LinkMovementMethod is needed for taps to reach the span. It is set only if another
	    // method is in place.
	    MovementMethod m = textView.getMovementMethod();
	    if ((m == null) || !(m instanceof LinkMovementMethod)) {
	        textView.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	}
	
	/**
	 * Draws the front and back side by side into a new ARGB_8888 bitmap. Width is (screen -
	 * 20dp)/2 and height is width/1.2653811; at 1080px and density 3 that is 510 by 403. The
	 * front, cropped 27px at each edge, fills the left half.
	 */
	public static Bitmap createMusubiThumbnail(Context context, Bitmap front, Bitmap back) {
		ALog.i(TAG, "createMusubiThumbnail: front " + front.getWidth() + " - back:" + back.getWidth());
		int width = (int)((context.getResources().getDisplayMetrics().widthPixels - 20 * context.getResources().getDisplayMetrics().density) / 2);
		int height = (int)(width / 1.2653811F);
		Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(thumbnail);
		Paint paint = new Paint();
		int margin = 27;
		//resize crop to match ratio
		int resizeMargin = back.getWidth() * margin / 744;
		canvas.drawBitmap(front, new Rect(margin, margin, front.getWidth() - margin, front.getHeight() - margin), new Rect(0, 0, width / 2, height), paint);
		canvas.drawBitmap(back, new Rect(resizeMargin, resizeMargin, back.getWidth() - resizeMargin, back.getHeight() - resizeMargin), new Rect(width / 2, 0, width, height), paint);
		return thumbnail; 
	}
}
