/*
 * Shows the photos of one print history record as swipeable full-screen previews and lets the user
 * repeat that print. onCreate reads the print type from shared preferences and the history id and
 * start page from the intent. setPreviewImage then loads the record's print data ids on a
 * background task and hands them to ViewPagerAdapter, which decodes each page's preview bytes from
 * the database when the pager asks for that page. The same id list, with the history id, is what
 * the confirm and print-again buttons pass to the next print screen. Until the load finishes,
 * those buttons send the initial empty list.
 */
package com.obnorix.ui.print;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.MyViewPager;
import com.obnorix.db.table.TablePrintHistory;
import com.obnorix.db.table.TablePrintHistoryData;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.DateUtils;
import com.obnorix.utils.SessionData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class PreviewPrintedHistory extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Intent extra key under which the id of the history being reprinted is passed on; it is
	 * public, so other classes can use the same key.
	 */
	public static final String OLD_PRINT_HIS_ID = "old_print_his_id";
	/**
	 * Also used for its length: its 10 characters set how long the date prefix cut from a
	 * history's creation time is.
	 */
	private static final String PRINT_DATE_FORMAT = "yyyy/MM/dd";
	/**
	 * Reprint window: a day count above 7 shows the print-again overlay instead of going straight
	 * on, while exactly 7 still passes.
	 */
	private static final int PERIOD_DAYS = 7;

	private ViewPager mViewPager;
	private int mPrintType;
	/**
	 * Print data ids shown in the pager and sent with every reprint intent. The background load
	 * replaces this list, so it stays empty until the load finishes.
	 */
	private ArrayList<Integer> mListHisDataId = new ArrayList<Integer>();
	private int mHisId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_print_history);

		// read the selected print type
		SharedPreferences prefs = getSharedPreferences(
				"obnorix prefs", Context.MODE_PRIVATE);
		// Defaults to 0 when nothing is stored. That value matches none of the type checks below,
		// so it takes the else branches.
		mPrintType = prefs.getInt("print_type_key", 0);

		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		TextView tvConfirmAgain = (TextView) findViewById(R.id.tvConfirmAgain);
		// Button text depends on the print type; any other type keeps the text set in the layout.
		if (mPrintType == 19) {
			tvConfirmAgain.setText(R.string.print_ny_his_print_again_btn);
		} else if (mPrintType == 16
				|| mPrintType == 18) {
			tvConfirmAgain
					.setText(R.string.print_shiru_number_confirm_text);
		}
		String title = getIntent().getStringExtra("create_time");
		tvTitle.setText(title);

		Bundle bundle = this.getIntent().getExtras();
		// The intent must carry extras, because the bundle is used without a null check.
		// photoPosition is the page shown first, and id is the history record.
		int photoPos = bundle.getInt("photoPosition");
		mHisId = bundle.getInt("id");

		// get list ids of print_data
		setPreviewImage(mHisId, photoPos);
	}

	/**
	 * Handles the confirm button. For types 15, 16 and 18 it reloads the history record and
	 * compares its creation day with today. Past PERIOD_DAYS it shows the print-again overlay;
	 * otherwise the next screen starts directly. Every other type skips the date check and opens
	 * PrintNewYearOptionActivity with the photo ids.
	 */
	public void onBtnNumberConfirmClick(View v) {
		if (mPrintType == 15) {
			TablePrintHistory printHis = TablePrintHistory.getPrintHistoryById(
					SessionData.getWriteableDb(), mHisId);
			// createTime must begin with a date in yyyy/MM/dd form. Only its first 10 characters
			// are kept, so df can parse it and any time part after them is dropped.
			String printDate = printHis.getCreateTime().substring(0,
					PRINT_DATE_FORMAT.length());
			DateFormat df = new SimpleDateFormat(PRINT_DATE_FORMAT);
			String nowDate = df.format(Calendar.getInstance().getTime());
			try {
				// If differenceDays returns 8, that is above 7, so the overlay appears; for 7 or
				// less the flow continues. A ParseException is only printed, so nothing changes on
				// screen.
				int printedDays = DateUtils.differenceDays(nowDate, printDate,
						df);
				ALog.i("", "printDate:" + printDate + " now:" + nowDate
						+ " days:" + printedDays);
				if (printedDays > PERIOD_DAYS) {
					showDialogPrintAgain();
				} else {
					Intent intent = new Intent(this,
							PrintProcedureNumberActivity.class);
					// The stored record's own print type picks the target here, not mPrintType
					// from preferences.
					if (printHis.getPrintType() == 19) {
						intent = new Intent(this,
								PrintNewYearWebviewActivity.class);
					}
					intent.putExtra("printID",
							printHis.getPrintNumber());
					startActivity(intent);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if (mPrintType == 16
				|| mPrintType == 18) {
			/*
			 * check days before confirm print again
			 */
			TablePrintHistory printHis = TablePrintHistory.getPrintHistoryById(
					SessionData.getWriteableDb(), mHisId);
			String printDate = printHis.getCreateTime().substring(0,
					PRINT_DATE_FORMAT.length());
			DateFormat df = new SimpleDateFormat(PRINT_DATE_FORMAT);
			String nowDate = df.format(Calendar.getInstance().getTime());
			try {
				int printedDays = DateUtils.differenceDays(nowDate, printDate,
						df);
				ALog.i("", "printDate:" + printDate + " now:" + nowDate
						+ " days:" + printedDays);
				if (printedDays > PERIOD_DAYS) {
					showDialogPrintAgain();
				} else {

					Intent intent = new Intent(this,
							PrintConnectServerActivity.class);

					intent.putIntegerArrayListExtra(
							"list_photo_id",
							mListHisDataId);
					// Sends the loaded ids and this record's id under OLD_PRINT_HIS_ID.
					intent.putExtra(OLD_PRINT_HIS_ID, mHisId);
					startActivity(intent);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		} else {
			Intent intent = new Intent(this,
					PrintNewYearOptionActivity.class);
			intent.putIntegerArrayListExtra(
					"list_photo_id", mListHisDataId);
			intent.putExtra(OLD_PRINT_HIS_ID, mHisId);
			startActivity(intent);
		}
	}

	/**
	 * Shows an overlay that is part of the layout rather than a dialog window, and wires its two
	 * buttons to onClick. Calling it again only sets the same listeners again.
	 */
	public void showDialogPrintAgain() {
		RelativeLayout rlPrintAgain = (RelativeLayout) findViewById(R.id.rlPrintAgain);
		rlPrintAgain.setVisibility(View.VISIBLE);
		// Consuming every touch on the overlay keeps taps from reaching the pager and button
		// underneath while it is visible.
		rlPrintAgain.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		Button btnPrintAgain = (Button) findViewById(R.id.btnPrintAgain);
		if (mPrintType == 19) {
			btnPrintAgain.setText(R.string.print_ny_btn_choose);
		}

		btnCancel.setOnClickListener(this);
		btnPrintAgain.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Cancel only hides the overlay; no state is reset.
		case R.id.btnCancel:
			RelativeLayout rlPrintAgain = (RelativeLayout) findViewById(R.id.rlPrintAgain);
			rlPrintAgain.setVisibility(View.GONE);
			break;
		case R.id.btnPrintAgain:
			// Print type 19 goes to the option screen and every other type goes to the server
			// connect screen, both with the same two extras.
			if (mPrintType == 19) {
				Intent intent = new Intent(this,
						PrintNewYearOptionActivity.class);
				intent.putExtra(OLD_PRINT_HIS_ID, mHisId);
				intent.putIntegerArrayListExtra(
						"list_photo_id",
						mListHisDataId);
				startActivity(intent);
			} else {
				Intent intent = new Intent(this,
						PrintConnectServerActivity.class);
				intent.putExtra(OLD_PRINT_HIS_ID, mHisId);
				intent.putIntegerArrayListExtra(
						"list_photo_id",
						mListHisDataId);
				startActivity(intent);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Loads the ids for hisId off the main thread behind a progress dialog that cannot be
	 * cancelled, then builds the pager and jumps to photoPos.
	 */
	private void setPreviewImage(final int hisId, final int photoPos) {
		final PreviewPrintedHistory history = PreviewPrintedHistory.this;
		new AsyncTask<String, String, String>() {
			ProgressDialog pDialog;
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pDialog = new ProgressDialog(history);
				pDialog.setMessage(getString(R.string.loadingPhotoMessage));
				pDialog.setIndeterminate(false);
				pDialog.setCancelable(false);
				pDialog.show();
			}
			
			@Override
			protected String doInBackground(String... params) {
				TablePrintHistory printHis = TablePrintHistory
						.getPrintHistoryById(SessionData.getDb(), hisId);
				// A nonzero old history id means this record refers to an earlier one, and the
				// pages show that earlier record's data. A value of 0 means the record's own data
				// is used.
				if (printHis.getOldHisId() != 0) {
					mListHisDataId = TablePrintHistoryData
							.getAllPrintDataIdOfPrintHistory(
									SessionData.getWriteableDb(),
									printHis.getOldHisId());
				} else {
					mListHisDataId = TablePrintHistoryData
							.getAllPrintDataIdOfPrintHistory(
									SessionData.getWriteableDb(), hisId);
				}
				ALog.i("PreviewPrintedHis",
						"setPreviewImage: mListHisData:"
								+ mListHisDataId.size());
				return null;
			}

			@Override
			protected void onPostExecute(String file_url) {
				try {
					// A failure while dismissing is only logged, so the pager is still set up.
					pDialog.dismiss();
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
				// The adapter is set before setCurrentItem, so photoPos refers to the pages just
				// loaded.
				mViewPager.setAdapter(new ViewPagerAdapter(mListHisDataId));
				mViewPager
						.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

							@Override
							public void onPageSelected(int position) {
								ALog.e("onPageSelected", "onPageSelected:"
										+ position);
							}

							@Override
							public void onPageScrolled(int position,
									float positionOffset,
									int positionOffsetPixels) {
								ALog.i("onPageScrolled", "onPageScrolled:"
										+ position + "||" + positionOffset
										+ "||" + positionOffsetPixels);
							}

							@Override
							public void onPageScrollStateChanged(int state) {
								ALog.e("onPageScrollStateChanged",
										"onPageScrollStateChanged:" + state);
							}
						});
				mViewPager.setCurrentItem(photoPos);
			}
		}.execute();
	}

	/**
	 * Pages over a fixed list of print data ids. It creates one ImageView per page the pager asks
	 * for and recycles that page's bitmap when the page is dropped.
	 */
	private class ViewPagerAdapter extends PagerAdapter {
		ArrayList<Integer> mHisDataIds;

		public ViewPagerAdapter(ArrayList<Integer> hisDataIds) {
			mHisDataIds = hisDataIds;
		}

		@Override
		public int getCount() {
			return mHisDataIds.size();
		}

		/**
		 * Create the page for the given position. The adapter is responsible
		 * for adding the view to the container given here, although it only
		 * must ensure this is done by the time it returns from
		 * {@link #finishUpdate(ViewGroup)}.
		 * 
		 * @param collection
		 *            The containing View in which the page will be shown.
		 * @param position
		 *            The page position to be instantiated.
		 * @return Returns an Object representing the new page. This does not
		 *         need to be a View, but can be some other container of the
		 *         page.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ImageView imvPhoto = new ImageView(PreviewPrintedHistory.this);
			imvPhoto.setLayoutParams(imageParams);

			// Decoding runs on the main thread each time a page is created, reading the preview
			// bytes from the database by id.
			int id = mHisDataIds.get(position);
			byte[] preview = TablePrintHistoryData.getPrintPreviewBytesById(
					SessionData.getWriteableDb(), id);
			ALog.i("pagerAdapter", "preview:" + preview);
			// With no stored bytes, or when decoding throws, the page is still added but stays
			// blank.
			if (preview != null) {
				try {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888. A 1000 x 1000
					// preview therefore needs about 2 MB rather than 4 MB, and it has no alpha
					// channel.
					opts.inPreferredConfig = Bitmap.Config.RGB_565;

					Bitmap bmp = BitmapFactory.decodeByteArray(preview, 0,
							preview.length, opts);
					imvPhoto.setImageBitmap(bmp);
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}

			((MyViewPager) collection).addView(imvPhoto, 0);
			// Returning the ImageView itself makes it the page key that isViewFromObject compares
			// against.
			return imvPhoto;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager treat every page as gone on notifyDataSetChanged, so
			// all pages are destroyed and rebuilt.
			return POSITION_NONE;
		}

		/**
		 * Determines whether a page View is associated with a specific key
		 * object as returned by instantiateItem(ViewGroup, int). This method is
		 * required for a PagerAdapter to function properly.
		 * 
		 * @param view
		 *            Page View to check for association with object
		 * @param object
		 *            Object to check for association with view
		 * @return true if view is associated with the key object object
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((ImageView) object);
		}

		/**
		 * Remove a page for the given position. The adapter is responsible for
		 * removing the view from its container, although it only must ensure
		 * this is done by the time it returns from {@link #finishUpdate(View)}.
		 * 
		 * @param collection
		 *            The containing View from which the page will be removed.
		 * @param position
		 *            The page position to be removed.
		 * @param view
		 *            The same object that was returned by
		 *            instantiateItem(View, int).
		 */
		@Override
		public void destroyItem(View collection, int position, Object view) {
			// The drawable is taken before the image is cleared, because clearing drops the view's
			// reference to it.
			BitmapDrawable bitmapDrawable = ((BitmapDrawable) ((ImageView) view)
					.getDrawable());
			((ImageView) view).setImageBitmap(null);
			((MyViewPager) collection).removeView((ImageView) view);

			// The bitmap is recycled only after the view stops showing it. This frees its pixel
			// memory at once without the view drawing a recycled bitmap.
			if (bitmapDrawable != null) {
				try {
					Bitmap bmp = bitmapDrawable.getBitmap();
					if (bmp != null) {
						bmp.recycle();
					}

				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
			ALog.d("updateImage", "delete: " + position);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null means the pager keeps no adapter state across a save and restore.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}
}
