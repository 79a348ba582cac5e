package com.obnorix.ui.newphotos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.http.HttpUtils;
import com.obnorix.memory.MemoryManager;
import com.obnorix.newcropimage.CropImageActivity2;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment;
import com.obnorix.ui.dialog.add_text.TextDrawable;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.EncodeImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

	// AddTextDialog
	private AddTextDialogFragment mTextDialog;
	private ArrayList<AddTextDialogFragment.FontItem> mFonts;
	public static boolean sIsShowingTextDialog = false;

	private PhotoView photoView;
	public MultiTouchEntity mCurrentSelectedImg;

	// check background change
	public Boolean isNewBackground = false;
	private int mBackgroundCategoryID;

	// Add text to PhotoView
	private ArrayList<String> mListProductUsed;
	private ArrayList<Integer> mListProducrUsedCount;

	private Boolean mOutHeapSize;

	// USED TO SAVE DRAFT
	private String mBackgroundProductIdentifier;
	private String mBackgroundPath;
	// identify is load background from web or sdcard
	String IF_IS_GET_IMAGE_FROM_WEB;

	// background
	private Drawable mBackgroundDrawable;

	private boolean mFromPrintCombini;

	public void onClickEditText(View view) {
		// While the fonts are still loading, only a loading dialog is shown.
		if (mFonts == null) {
			DialogUtil.showDialog(this,
					R.string.loading,
					R.string.loading_font).show();
		} else {
			sIsShowingTextDialog = true;

			if (mCurrentSelectedImg != null) {
				ImageItem item = (ImageItem) mCurrentSelectedImg;
				String oldProductIdentifier = item.getProductIdentifier();

				ALog.e("old text prouct", oldProductIdentifier + "_");
				// update number text used
				if (mListProductUsed.contains(oldProductIdentifier)) {
					// mListProductUsed and mListProducrUsedCount are parallel lists, and the same
					// index refers to one product in both. The old text's count drops by one here,
					// for example from 2 to 1. Its entry keeps its slot even when the count
					// reaches 0.
					int index = mListProductUsed.indexOf(oldProductIdentifier);
					int count = mListProducrUsedCount.get(index);
					mListProducrUsedCount.set(index, count - 1);
				}

				Drawable drawable = item.getmDrawable();

				if (drawable instanceof TextDrawable) {
					final TextDrawable oldText = new TextDrawable(
							(TextDrawable) drawable);

					mTextDialog = new AddTextDialogFragment(this,
							(TextDrawable) drawable, mFonts,
							new AddTextDialogFragment.OnFinishCallback() {

								@Override
								public void onFinished(
										final TextDrawable textDrawable,
										final String productIdentifier) {
									ALog.e("new text prouct", productIdentifier
											+ "_");

									// replace with old
									photoView.editText(mCurrentSelectedImg,
											oldText, productIdentifier);

									// hide buttons
									hideButton();

									// update number text used
									if (!mListProductUsed
											.contains(productIdentifier)) {
										// A new identifier is appended to both lists together so
										// the indices stay aligned, starting with a count of 1.
										mListProductUsed.add(productIdentifier);
										mListProducrUsedCount.add(1);
									} else {
										int index = mListProductUsed
												.indexOf(productIdentifier);
										int count = mListProducrUsedCount
												.get(index);
										mListProducrUsedCount.set(index,
												count + 1);
									}

									Runnable runnable = new Runnable() {
										@Override
										public void run() {
											updateMetadataImageItemDraft(item);
										}
									};
									// The draft metadata is written on a separate thread, off the
									// UI thread.
									Thread t = new Thread(runnable);
									t.start();
								} // end onFinished addtextdialog
							}); // end AddTextDialogFragment

					mTextDialog.show(getSupportFragmentManager(), "");

					// Runs the show() commit now instead of on a later main-loop pass, so the
					// dialog fragment is attached before this method returns.
					getSupportFragmentManager().executePendingTransactions();
				}
			}
		}
	}

	public void onClickPhotoClip(View view) {
		// This check only ever sets the flag to true. Once set, every later clip request shows the
		// error dialog.
		if (MemoryManager.gonnaOutOfHeapSize()) {
			mOutHeapSize = true;
		}

		if (mOutHeapSize) {
			DialogUtil.showDialog(this, getString(R.string.error),
					getString(R.string.out_heap_size_clip),
					new DialogUtil.DialogOnClickListener() {

						@Override
						public void onOKButtonOnClick() {

						}
					});
		} else {

			if (mCurrentSelectedImg != null) {

				ImageItem imageItem = (ImageItem) mCurrentSelectedImg;
				Drawable drawable = imageItem.getmDrawable();

				// Pass the Source bitmap to next page crop image portion
				CropImageActivity2.setSourceBitmap(EncodeImageUtil
						.drawableToBitmap(drawable));

				Intent i = new Intent(NewEditPhotoActivity.this,
						CropImageActivity2.class);

				// The crop result comes back under request code 9993.
				startActivityForResult(i, 9993);

				overridePendingTransition(R.anim.slide_in_bottom,
						R.anim.slide_out_to_top);
			}
		}
	}

	public void onClickBarOk(View v) {
		hideButton();
		photoView.mIsMultitouch = true;
		PhotoView.sIsSelectObject = false;
		photoView.invalidate();
	}

	@Override
	public void onBackPressed() {
		// When opened from the print flow, back only deletes the draft on a background thread. No
		// cancel dialog is shown.
		if (mFromPrintCombini) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					deleteDraft();
				}
			}).start();

		} else {
			cancelSaveDraftAsync();
			showCancelDialog();
		}
	}

	// set background to photoView
	public void addBackgroundToScreen() {
		ALog.i("", "addBackgroundToScreen mBackgroundPath: "
				+ mBackgroundPath);

		try {
			// A path containing the IF_IS_GET_IMAGE_FROM_WEB marker is loaded from the web, and
			// any other path is read as a local file. A null path or marker throws here, and the
			// catch below only logs it.
			if (mBackgroundPath.indexOf(IF_IS_GET_IMAGE_FROM_WEB) != -1) { // if
																			// download
																			// online
																			// background
				if (HttpUtils.internetAvailable(this)) {
					new LoadingBackgroundFromWeb().execute(mBackgroundPath);

				} else {
					DialogUtil.showDialog(this,
							R.string.error,
							R.string.internet_error_message).show();
				}

			} else { // if select background from sdcard

				Bitmap bm = BitmapUtil.getBitmapFromSdCard(mBackgroundPath,
						getResources());

				// save it to suitable location for background draft
				File f = BitmapUtil
						.createImageFile(BitmapUtil.createDirectory("temp"));
				FileOutputStream fOut = new FileOutputStream(f);
				bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);

				// The draft now points at the temp PNG copy, and the drawable below is decoded
				// from that copy.
				mBackgroundPath = f.getAbsolutePath();

				fOut.flush();
				fOut.close();

				bm.recycle();

				float screenW = photoView.getWidth();
				float screenH = photoView.getHeight();

				mBackgroundDrawable = DecodeImageUtil.decodeFileToDrawable(this,
						mBackgroundPath, screenW, screenH);

				if (mBackgroundDrawable != null) {
					// setBackground exists from API 16. Older versions use setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= 16) {
						photoView.setBackground(mBackgroundDrawable);
					} else {
						photoView.setBackgroundDrawable(mBackgroundDrawable);
					}
				} else {
					// If decoding fails, the view falls back to a plain white background.
					photoView.setBackgroundColor(Color.WHITE);
				}
			}

		} catch (IOException e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());

		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
	}

	public void setBackgroundFromStack(Drawable oldDrawable) {
		// A null drawable means no background: the view turns white and the draft background
		// fields are reset.
		if (oldDrawable == null) {
			isNewBackground = false;
		}
		mBackgroundDrawable = oldDrawable;
		Runnable runner = new Runnable() {

			@Override
			public void run() {
				updateBackgroundDraft();
			}
		};
		Thread t = new Thread(runner);
		t.start();

		if (mBackgroundDrawable != null) {
			if (android.os.Build.VERSION.SDK_INT >= 16) {
				photoView.setBackground(mBackgroundDrawable);
			} else {
				photoView.setBackgroundDrawable(mBackgroundDrawable);
			}
		} else {
			photoView.setBackgroundColor(Color.WHITE);

			// clear the background draft data
			mBackgroundPath = null;
			mBackgroundCategoryID = -1;
			mBackgroundProductIdentifier = null;
		}
	}

}
