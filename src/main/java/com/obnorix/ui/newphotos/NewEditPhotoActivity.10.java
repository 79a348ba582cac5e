package com.obnorix.ui.newphotos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnorix.R;
import com.obnorix.config.Define;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.http.HttpUtils;
import com.obnorix.memory.MemoryManager;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.SavePhotoActivityNew;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.buyproduct.activities.FeaturedActivity;
import com.obnorix.ui.buyproduct.web.WebStoreActivity;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment.FontItem;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment.OnFinishCallback;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment.StyleItem;
import com.obnorix.ui.dialog.add_text.TextDrawable;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.DialogUtil.DialogOnClickListener;
import com.obnorix.utils.NewXmlReader;
import com.obnorix.utils.ParcelableBundleArrayList;
import com.obnorix.utils.SessionData;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import org.lorlatix.multitouch.controller.ImageEntity.ImageEntityType;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

	private RelativeLayout mRlHelpScreen;
	private RelativeLayout mRlBarText;
	private RelativeLayout mRlBarCrop;
	private LinearLayout mLlBarEdit;
	private LinearLayout llMenuLayout;
	private Button mBtnCloseEditBar;
	private ArrayList<FontItem> mFonts;
	private AddTextDialogFragment mTextDialog;
	public ImageView mImgvPin;

	private Boolean mOutHeapSize;
	private Button mBtnNewScreenOk;

	public MultiTouchEntity mCurrentSelectedImg;
	private BroadcastReceiver mReceiver;
	private PhotoView photoView;
	public static Boolean sIsNotSave = true;
	private ArrayList<TableItemCategory> mFontCategoryList;
	private ArrayList<String> mListProductUsed;
	private ArrayList<Integer> mListProducrUsedCount;
	private boolean mPossibleDestroy;

	private boolean mIsClickDonePrint;

	private static NewEditPhotoActivity mActivity;
	public static boolean sIsShowingTextDialog = false;

	private double mD1;
	private float mAngleLine1;
	private float mSelectedImgScale;
	private float mSelectedAngle;
	private String mBackgroundProductIdentifier;

	public void displayButton(int x, ImageEntityType type, final MultiTouchEntity img) {
		mCurrentSelectedImg = photoView.getCurrentSelectedImg();
		ALog.i("", "type current: " + mCurrentSelectedImg);
		if (mCurrentSelectedImg != null) {
			ImageItem image = (ImageItem) mCurrentSelectedImg;
			ImageEntityType type1 = image.getmType();
			mLlBarEdit.setVisibility(View.VISIBLE);
			mBtnCloseEditBar.setVisibility(View.VISIBLE);
			// The undo bar state follows redoable(), not an undo check.
			if (photoView.redoable()) {
				undoBarEnable();
			} else {
				undoBarDisable();
			}
			ALog.i("", "type: " + type1);
			// ITEM shows neither the text nor the crop bar, PHOTO shows only crop, and every other
			// type (text) shows only the text bar.
			if (type1 == ImageEntityType.ITEM) {
				mRlBarText.setVisibility(View.INVISIBLE);
				mRlBarCrop.setVisibility(View.INVISIBLE);
			} else if (type1 == ImageEntityType.PHOTO) {
				mRlBarText.setVisibility(View.INVISIBLE);
				mRlBarCrop.setVisibility(View.VISIBLE);
			} else {
				mRlBarText.setVisibility(View.VISIBLE);
				mRlBarCrop.setVisibility(View.INVISIBLE);
			}
			// The main menu and the edit bar are never visible together; hideButton() restores the
			// menu.
			llMenuLayout.setVisibility(View.INVISIBLE);
		}
	}

	public void hideButton() {
		llMenuLayout.setVisibility(View.VISIBLE);
		mLlBarEdit.setVisibility(View.INVISIBLE);
		mBtnCloseEditBar.setVisibility(View.INVISIBLE);
		mImgvPin.setVisibility(View.INVISIBLE);
		mCurrentSelectedImg = null;
	}

	public void displayPin(int x, int y, ImageEntityType type, MultiTouchEntity img) {
		if(img!=null){
			mCurrentSelectedImg = img;
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Centre the pin on the touch point, then clamp it so it stays fully inside the photo
			// view. With a 40 px pin and x = 10, pinX becomes -10 and is clamped to 0.
			int pinX = x - mImgvPin.getWidth() / 2;
			int pinY = y - mImgvPin.getHeight() / 2;
			final int minX = 0;
			final int minY = 0;
			final int maxX = photoView.getMeasuredWidth() - mImgvPin.getWidth();
			final int maxY = photoView.getMeasuredHeight() - mImgvPin.getHeight();
			if (pinX < minX) {
				pinX = minX;
			} else if (pinX > maxX) {
				pinX = maxX;
			}
			if (pinY < minY) {
				pinY = minY;
			} else if (pinY > maxY) {
				pinY = maxY;
			}
			if (type == ImageEntityType.ITEM) {
				lp.setMargins(pinX, pinY, 0, 0);
			} else if (type == ImageEntityType.PHOTO) {
				lp.setMargins(pinX, pinY, 0, 0);
			} else {
				lp.setMargins(pinX, pinY, 0, 0);
			}
			mImgvPin.setLayoutParams(lp);
			mImgvPin.setVisibility(View.VISIBLE);
			// Pin centre after clamping, which can differ from the touch point near the edges
			// (pinX 0 gives ex 20 for a 40 px pin).
			float ex = pinX + mImgvPin.getWidth() / 2;
			float ey = pinY + mImgvPin.getHeight() / 2;
			// distance between pin and center
			mD1 = Math.sqrt(Math.pow(img.getCenterX() - ex, 2) + Math.pow(img.getCenterY() - ey, 2));
			mSelectedImgScale = img.getScaleX();
			// angle between pin and center, and current angle of the image
			mAngleLine1 = (float) Math.atan2(img.getCenterY() - ey, img.getCenterX() - ex);
			mSelectedAngle = img.getAngle();
		}
	}

	@Override
	protected void onDestroy() {
		// Temporary images are cleared only when the activity is allowed to be destroyed for good.
		if (mPossibleDestroy) {
			BitmapUtil.clearImageTemp(this);
		}
		if(mReceiver!=null){
			// Set to null after unregistering so a second pass does not unregister the same
			// receiver again.
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// Drops the static reference so the finished activity can be collected.
		mActivity = null;
		ALog.e("onDestroy", "onDestroy onDestroy onDestroy: " + mPossibleDestroy);
		super.onDestroy();
	}

	public void readFontFromSdcard() {
		ALog.e("readFontFromSdcard", "readFontFromSdcard readFontFromSdcard");
		if (mFontCategoryList != null && mFontCategoryList.size() > 0) {
			new LoadFontProduct().execute();
		}
	}

	private ArrayList<FontItem> readFontsList() {
		// Starts the asynchronous load of downloaded fonts, and only when font categories exist;
		// the asset fonts below are read meanwhile.
		readFontFromSdcard();
		ArrayList<FontItem> fonts = new ArrayList<AddTextDialogFragment.FontItem>();
		try {
			InputStream input = getAssets().open("fonts/fonts.xml");
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();

			// text conversion to string
			String text = new String(buffer);

			//xml to the bundle
			NewXmlReader xmlReader = new NewXmlReader();
			Bundle b = xmlReader.getBundleFromXML(text);

			// The XML reader yields a single Bundle when there is one font element and a
			// ParcelableBundleArrayList when there are several, so both shapes are handled.
			Parcelable res = b.getBundle("font-list").getParcelable("font");
			if (!(res instanceof Bundle)) {
				ParcelableBundleArrayList fontList = (ParcelableBundleArrayList) res;
				for (int i = 0; i < fontList.size(); i++) {
					fonts.add(parseFontBundle(fontList.get(i)));
				}
			} else {
				Bundle fontBundle = (Bundle) res;
				fonts.add(parseFontBundle(fontBundle));
			}
		} catch (IOException e) {
			// On a read failure the method still returns, with whatever fonts were parsed before
			// the error.
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return fonts;
	}

	private FontItem getFontFromSdcard(String name, String type, String typeFace) {
		FontItem font = new FontItem(name);
		font.addStyle(getStyleFromSdcard(type, typeFace));
		return font;

	}

	private StyleItem getStyleFromSdcard(String type, String typeFace) {
		return new StyleItem(this, type, typeFace);
	}

	private FontItem parseFontBundle(Bundle b) {
		FontItem font = new FontItem(b.getString("name"));

		// The same single-versus-list handling as for fonts applies to the styles of one font.
		Parcelable res = b.getBundle("style-list").getParcelable("style");
		if (res instanceof Bundle) {
			Bundle styleBundle = (Bundle) res;
			font.addStyle(parseStyleBundle(styleBundle));
		} else {
			ParcelableBundleArrayList styleList = (ParcelableBundleArrayList) res;
			for (int i = 0; i < styleList.size(); i++) {
				font.addStyle(parseStyleBundle(styleList.get(i)));
			}
		}

		return font;
	}

	private StyleItem parseStyleBundle(Bundle b) {
		StyleItem s;

		s = new StyleItem(this, b.getString("name"), b.getString("res"));

		return s;
	}

	public void onBtnMenuItemClick(View v) {
		ALog.d("NewPhotoScreenActivity", "onBtnMenuItemClick");
		if (mRlHelpScreen != null) {
			mRlHelpScreen.setVisibility(View.GONE);
			mRlHelpScreen = null;
		}
		SessionData.PRODUCT_TYPE = "stamp";
		hideButton();
		itemPickDialogNewUI();

	}

	public void onBtnMenuAddPictureClick(View v) {
		if (mRlHelpScreen != null) {
			mRlHelpScreen.setVisibility(View.GONE);
			mRlHelpScreen = null;
		}
		// Clear the current selection before a new picture is added.
		photoView.setPositionImageSelected(-1);
		ALog.d("NewPhotoScreenActivity", "onBtnMenuAddPictureClick");
		// Once the flag is set, later taps show the warning without checking memory again.
		if (MemoryManager.gonnaOutOfHeapSize()) {
			mOutHeapSize = true;
		}
		if (mOutHeapSize) {
			DialogUtil.showDialog(this, getString(R.string.error), getString(R.string.out_heap_size),
					new DialogOnClickListener() {
						@Override
						public void onOKButtonOnClick() {
						}
					});
		} else {
			// NOT_LIMIT_IMAGE turns the picture cap off completely.
			if (photoView.getNumberPhoto() >= Define.NUMBER_IMAGE_ADD_MAX && !Define.NOT_LIMIT_IMAGE) {
				DialogUtil.showDialog(this, getString(R.string.error),
						String.format(getString(R.string.larger_than_max), Define.NUMBER_IMAGE_ADD_MAX),
						new DialogOnClickListener() {
							@Override
							public void onOKButtonOnClick() {

							}
						});
			} else {
				hideButton();
				showPhotoDialog();
			}
		}
	}

	public void onBtnMenuBackgroundClick(View v) {
		ALog.d("NewPhotoScreenActivity", "onBtnMenuBackgroundClick");
		if (mRlHelpScreen != null) {
			mRlHelpScreen.setVisibility(View.GONE);
			mRlHelpScreen = null;
		}
		if (MemoryManager.gonnaOutOfHeapSize()) {
			mOutHeapSize = true;
		}
		if (mOutHeapSize) {
			DialogUtil.showDialog(this, getString(R.string.error), getString(R.string.out_heap_size_background),
					new DialogOnClickListener() {
						@Override
						public void onOKButtonOnClick() {
						}
					});
		} else {
			SessionData.PRODUCT_TYPE = "background";
			hideButton();
			backgroundPickDialogNewUI();
		}
	}

	@SuppressWarnings("deprecation")
	public void onBtnMenuAddTextClick(View v) {
		ALog.d("NewPhotoScreenActivity", "onBtnAddTextClick");
		if (mRlHelpScreen != null) {
			mRlHelpScreen.setVisibility(View.GONE);
			mRlHelpScreen = null;
		}
		// Fonts may still be loading; the text dialog needs at least one font with one style.
		if (mFonts == null || mFonts.size() == 0) {
			DialogUtil.showDialog(this, R.string.loading, R.string.loading_font).show();
		} else {
			sIsShowingTextDialog = true;
			hideButton();
			TextDrawable.isOldText = false;
			FontItem firstFont = mFonts.get(0);
			// The first style of the first font is the default typeface for new text.
			TextDrawable textDraw = new TextDrawable("", TextDrawable.DEFAULT_TEXT_COLOR,
					TextDrawable.DEFAULT_TEXT_SIZE, ((StyleItem) firstFont.getStyles().get(0)).getTf(),
					firstFont.getName(), "-", 1);

			mTextDialog = new AddTextDialogFragment(this, textDraw, this.mFonts, new OnFinishCallback() {
				public void onFinished(TextDrawable d, String object) {
					ALog.e("font product identifier", object + "_");
					photoView.addImage(d, object, ImageEntityType.TEXT);
					// mListProductUsed and mListProducrUsedCount are parallel lists sharing
					// indexes. A new identifier gets count 1; a repeat increments its count, so
					// identifiers stay unique. Text without an identifier is not counted.
					if (object != null) {
						if (!mListProductUsed.contains(object)) {
							mListProductUsed.add(object);
							mListProducrUsedCount.add(new Integer(1));
						} else {
							int index = mListProductUsed.indexOf(object);
							int count = mListProducrUsedCount.get(index);
							mListProducrUsedCount.set(index, count + 1);
						}
					}
					Runnable runner = new Runnable() {

						@Override
						public void run() {
							saveImageItemDraft();

						}
					};
					// The draft is saved off the UI thread so the dialog callback returns at once.
					Thread t = new Thread(runner);
					t.start();
				}
			});
			mTextDialog.show(this.getSupportFragmentManager(), "");
			// Attach the dialog fragment now rather than on a later pass of the main loop.
			this.getSupportFragmentManager().executePendingTransactions();
		}
	}

	public void onBtnFontPlusClick() {
		if (MemoryManager.gonnaOutOfHeapSize()) {
			mOutHeapSize = true;
		}
		if (mOutHeapSize) {
			DialogUtil.showDialog(this, getString(R.string.error), getString(R.string.out_heap_size),
					new DialogOnClickListener() {
						@Override
						public void onOKButtonOnClick() {
						}
					});
		} else {
			if (HttpUtils.internetAvailable(this)) {
				Boolean login = false;
				AccountManager accountManager = AccountManager.get(this);
				Account account[] = accountManager.getAccounts();
				// The font store is opened only when a Google account exists on the device.
				for (Account a : account) {
					if (a.type.equals("com.google")) {
						login = true;
					}
				}
				if (login) {
					HomeScreenActivity.sIsNewFont = false;
					SessionData.PRODUCT_TYPE = "font";
					// API 14 and up use the web store with request 1010. Older versions save the
					// current font count first, open the featured screen with request 255, and
					// close the text dialog.
					if (Build.VERSION.SDK_INT >= 14) {
						Intent intentFeatured = new Intent(this, WebStoreActivity.class);
						startActivityForResult(intentFeatured, 1010);
					} else {
						SharedPreferences.Editor editor = SessionData.getPrefs().edit();
						editor.putInt("number_font", HomeScreenActivity.sNumberFont).commit();
						Intent intentFeatured = new Intent(this, FeaturedActivity.class);
						startActivityForResult(intentFeatured, 255);
						mTextDialog.dismiss();
					}
				} else {
					AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
					// Set Dialog Title
					helpBuilder.setTitle(getString(R.string.error));
					helpBuilder.setMessage(getString(R.string.setup_ggPlay));
					helpBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getResources()
										.getString(R.string.app_google_play_app, "")))));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(getResources()
										.getString(R.string.app_google_play_html, "")))));
							}
						}
					});

					helpBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Do nothing
						}
					});
					// Remember, create doesn't show the dialog
					AlertDialog helpDialog = helpBuilder.create();
					helpDialog.show();
				}
			} else {
				DialogUtil.showDialog(this, R.string.error, R.string.internet_error_message).show();
			}
		}
	}

	public void onBtnMenuRedoClick(View v) {
		ALog.d("NewPhotoScreenActivity", "onBtnMenuRedoClick");
		try {
			photoView.redo();
		} catch (IndexOutOfBoundsException e) {
			ALog.e("Redo: index out of bound exception",
					"Redo button: index out of bound exception");
			e.printStackTrace();
		}
	}

	public void onBtnNewScreenCancel(View v) {
		sIsNotSave = false;
		cancelSaveDraftAsync();
		showCancelDialog();
	}

	public void onBtnNewScreenTutorial(View v) {
		Intent intentFeatured = new Intent(this, TutorialScreenActivity.class);
		startActivityForResult(intentFeatured, 9992);
	}

	public void onBtnNewScreenOk(View v) {
		ALog.i("NEW SCREEN OK BUTTON", "onBtnNewScreenOk");
		cancelSaveDraftAsync();
		ArrayList<String> listProductIdFinal = new ArrayList<String>();
		// Products whose count has dropped to 0 have all their items deleted and are left out. The
		// background identifier is counted separately and added once.
		for (String productId : mListProductUsed) {
			int index = mListProductUsed.indexOf(productId);
			ALog.e("item product count", String.valueOf(mListProducrUsedCount.get(index)) + " _");
			if (mListProducrUsedCount.get(index) > 0) {
				listProductIdFinal.add(productId);
			}
		}
		if (mBackgroundProductIdentifier != null) {
			listProductIdFinal.add(mBackgroundProductIdentifier);
		}
		ALog.e("item product length", mListProductUsed.size() + " _");
		mBtnNewScreenOk = (Button) findViewById(R.id.btnNewScreenOk);
		// Disabled so a second tap cannot start another save.
		mBtnNewScreenOk.setEnabled(false);
		sIsNotSave = false;
		// Clear the selection and redraw before the picture is saved.
		PhotoView.sSelected = false;
		photoView.invalidate();

		// A new photo is passed to the save screen with its product list. An edited photo drops
		// its draft and is written straight to the database.
		if (!SessionData.IS_EDIT_PHOTO) {
			ALog.i("NEW SCREEN OK BUTTON", "NEW PHOTO");
			Intent intent = new Intent(this, SavePhotoActivityNew.class);
			intent.putStringArrayListExtra("list_product", listProductIdFinal);
			startActivityForResult(intent, 9994);
		} else {
			ALog.i("NEW SCREEN OK BUTTON", "EDIT PHOTO");
			deleteDraft();
			new SaveFileToDatabase().execute();
		}
	}

	public void onBtnBackPrintClick(View v) {
		sIsNotSave = false;
		cancelSaveDraftAsync();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The draft is deleted on a background thread and finish() runs without waiting
				// for it.
				deleteDraft();
			}
		}).start();
		finish();
	}

	public void onBtnDonePrintClick(View v) {
		ALog.i("NEW SCREEN DONE BUTTON", "onBtnDonePrintClick");
		mIsClickDonePrint = true;
		// Here the draft is deleted on the UI thread, before the print save starts.
		deleteDraft();
		new SavePrintPhotoTempToDatabase().execute();
	}

	public void onClickMoveToTrash(View v) {
		if (mCurrentSelectedImg != null) {
			String productIdentifier = null;
			String path = ((ImageItem) mCurrentSelectedImg).getmFileName();
			if (path != null) {
				// Downloaded item paths are the prefix followed by the numeric item id, so
				// "__ITEMDOWNLOADEDPREFIX42" gives id 42. The identifier comes from that item's
				// category, and a non-numeric rest makes parseInt throw.
				if (path.contains("__ITEMDOWNLOADEDPREFIX")) {
					int id = Integer.parseInt(path.replace("__ITEMDOWNLOADEDPREFIX", ""));
					TableItemProduct product = TableItemProduct.getItemById(SessionData.getReadableDb(),
							id);
					TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getReadableDb(),
							product.getCategoryId());
					productIdentifier = cate.getProductIdentifier();
				}
			}
			// Text items carry their own product identifier, which overrides the path lookup.
			if (((ImageItem) mCurrentSelectedImg).getmType().equals(ImageEntityType.TEXT)) {
				productIdentifier = ((ImageItem) mCurrentSelectedImg).getProductIdentifier();
			}
			ALog.e("PRODUCT IDENTIFIER", productIdentifier + "___");
			// Only the count goes down; the entry stays, and a count of 0 is filtered out when
			// saving. Photos have no identifier and change no count.
			if (mListProductUsed.contains(productIdentifier)) {
				int index = mListProductUsed.indexOf(productIdentifier);
				int count = mListProducrUsedCount.get(index);
				mListProducrUsedCount.set(index, count - 1);
			}
			photoView.delete(mCurrentSelectedImg);
			// Removed from the view first, then from the saved draft.
			deleteImageItemDraft((ImageItem) mCurrentSelectedImg);
		}
		hideButton();
	}

	public void onClickMoveToFront(View v) {
		if (mCurrentSelectedImg != null) {
			photoView.moveToFront(mCurrentSelectedImg);
		}
	}

	public void onClickMoveToBottom(View v) {
		if (mCurrentSelectedImg != null) {
			photoView.moveToBottom(mCurrentSelectedImg);
		}
	}
}
