package com.obnorix.ui.newphotos;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableFile;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.DateUtils;
import com.obnorix.utils.PapeUtils;
import com.obnorix.utils.SessionData;
import java.util.Date;
import java.util.Locale;
import org.lorlatix.multitouch.controller.ImageItem;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

	private static NewEditPhotoActivity mActivity;

	private PhotoView photoView;

	private Button mBtnCloseEditBar;

	private RelativeLayout mRlBarDelete;

	private Button mBtnNewScreenOk;

	private RelativeLayout mRlBackgroundPager;

	private ViewPager mBackgroundPager;

	private RelativeLayout mRlUndo;

	private RelativeLayout mRlUndoOff;

	private RelativeLayout mRlUndoOn;

	public static float sPhotoviewAspect = 1;

	private ViewPager mItemPager;

	private RelativeLayout mRlItemPager;

	private FrameLayout mFlPager;

	private LinearLayout mLlBarEdit;

	private LoadDraftFromDatabase mLoadDraft;

	private boolean useDraft;

	private int mDraftUsedId;

	public ImageView mImgvPin;

	public Boolean mIsTemplate;

	private RelativeLayout mRlBarCrop;

	private RelativeLayout mRlBarText;

	private RelativeLayout mRlBarOk;

	private RelativeLayout mRlBarTop;

	private RelativeLayout mRlBarBottom;

	private int mCurrentFileId;

	private RelativeLayout mRlBarUndoOff;

	private RelativeLayout mRlBarUndoOn;

	public boolean mHasNotLoadedDraft;

	private boolean mIsShowAllBackground;

	private RelativeLayout mRlBarUndo;

	private boolean mFromPrintCombini;

	private int mPrintType;

	private SQLiteDatabase db;

	int mTemplateId;

	/** 合成印刷の画像分割数 */
	private int divideNum;

	private RelativeLayout mRlTitleBar;

	private RelativeLayout mRlTopBarPrint;

	private LinearLayout llMenuLayout;

	private int mDetaTouchX;

	private int mDetaTouchY;

	public MultiTouchEntity mCurrentSelectedImg;

	private double mD2;

	private float mSelectedImgScale;

	private float mSelectedAngle;

	private float mAngleLine1;

	private double mD1;

	private void initWidgets() {
		mRlBarBottom = (RelativeLayout) findViewById(R.id.bar_bottom);
		mRlBarCrop = (RelativeLayout) findViewById(R.id.bar_crop);
		mRlBarDelete = (RelativeLayout) findViewById(R.id.bar_delete);
		mRlBarOk = (RelativeLayout) findViewById(R.id.bar_ok);
		mRlBarTop = (RelativeLayout) findViewById(R.id.bar_top);
		mRlBarUndo = (RelativeLayout) findViewById(R.id.rl_undo);
		mRlBarText = (RelativeLayout) findViewById(R.id.bar_text);

		photoView = (PhotoView) findViewById(R.id.photoView);
		mLlBarEdit = (LinearLayout) findViewById(R.id.ll_bar_edit);
		llMenuLayout = (LinearLayout) findViewById(R.id.llMenuLayout);

		mBtnNewScreenOk = (Button) findViewById(R.id.btnNewScreenOk);

		mImgvPin = (ImageView) findViewById(R.id.imgvPin);

		mRlUndo = (RelativeLayout) findViewById(R.id.rl_undo);
		mRlUndoOff = (RelativeLayout) findViewById(R.id.rl_undo_off);
		mRlUndoOn = (RelativeLayout) findViewById(R.id.rl_undo_on);

		mRlBarUndoOff = (RelativeLayout) findViewById(R.id.bar_undo_off);
		mRlBarUndoOn = (RelativeLayout) findViewById(R.id.bar_undo_on);

		mBtnCloseEditBar = (Button) findViewById(R.id.btn_close_bar_edit);

		undoDisable();

		mFlPager = (FrameLayout) findViewById(R.id.fl_edit_area);
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		mRlItemPager = (RelativeLayout) layoutInflater.inflate(
				R.layout.dialog_item_pick_new_ui, null);
		mItemPager = (ViewPager) mRlItemPager.findViewById(R.id.pager_item);
		mRlBackgroundPager = (RelativeLayout) layoutInflater.inflate(
				R.layout.dialog_background_pick_new_ui, null);
		mBackgroundPager = (ViewPager) mRlBackgroundPager
				.findViewById(R.id.pager_background);

		if (getResources().getConfiguration().locale.getLanguage().equals(
				Locale.JAPANESE.getLanguage())) {
			mBtnNewScreenOk.setText(R.string.done_text);
		} else {
			mBtnNewScreenOk.setText(R.string.ok);
		}

		mRlTitleBar = (RelativeLayout) findViewById(R.id.rl_top_bar);
		// In print mode the title bar is hidden but still takes its space, and the print top bar
		// is shown in its place.
		if (mFromPrintCombini) {
			mRlTopBarPrint = (RelativeLayout) findViewById(R.id.rlTopBarPrint);
			mRlTitleBar.setVisibility(View.INVISIBLE);
			mRlTopBarPrint.setVisibility(View.VISIBLE);
		}

		View.OnTouchListener touches = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every pin touch, whatever its action, calls cancelSaveDraftAsync first.
				cancelSaveDraftAsync();
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ALog.e("ACTION", "DOWN");
					// Stores the finger's offset inside the pin, so during MOVE the pin follows
					// the finger without jumping its top-left corner under it.
					mDetaTouchX = (int) (event.getRawX() - mImgvPin.getLeft());
					mDetaTouchY = (int) (event.getRawY() - mImgvPin.getTop());
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					ALog.e("ACTION", "MOVE");
					RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) mImgvPin
							.getLayoutParams();
					int x = (int) (event.getRawX() - mDetaTouchX);
					int y = (int) (event.getRawY() - mDetaTouchY);
					int tempX = photoView.getMeasuredWidth()
							- mImgvPin.getWidth();
					int tempY = photoView.getMeasuredHeight()
							- mImgvPin.getHeight();
					// Clamps the pin inside photoView. With a width of 720 and a pin width of 60,
					// x stays in 0..660.
					if (x < 0) {
						x = 0;
					} else if (x > tempX) {
						x = tempX;
					}

					if (y < 0) {
						y = 0;
					} else if (y > tempY) {
						y = tempY;
					}
					if (lps != null && mImgvPin != null) {
						lps.leftMargin = x;
						lps.topMargin = y;
						mImgvPin.setLayoutParams(lps);
					}
					// The pin's new scale is the starting scale times the ratio of the current to
					// the starting pin-to-centre distance. With mD1 = 100, mD2 = 150 and
					// mSelectedImgScale = 1.0, the value is 1.5.
					float centerPinX = x + (mImgvPin.getWidth() / 2);
					float centerPinY = y + (mImgvPin.getHeight() / 2);

					mCurrentSelectedImg = photoView.getCurrentSelectedImg();
					double temp1 = Math.pow(
							mCurrentSelectedImg.getCenterX() - centerPinX, 2);
					double temp2 = Math.pow(
							mCurrentSelectedImg.getCenterY() - centerPinY, 2);
					mD2 = Math.sqrt(temp1 + temp2);
					float value = (float) (mD2 / mD1) * mSelectedImgScale;

					float centerImgX = mCurrentSelectedImg.getCenterX();
					float centerImgY = mCurrentSelectedImg.getCenterY();
					float val1 = centerImgY - centerPinY;
					float val2 = centerImgX - centerPinX;
					// Math.atan2 gives the pin's bearing around the image centre in radians. The
					// rotation applied is the saved angle plus the change in bearing since the
					// drag began. A bearing moving from 0 to π/2 adds π/2.
					float angleLine2 = (float) Math.atan2(val1, val2);

					float selectedAngle = mSelectedAngle
							+ (angleLine2 - mAngleLine1);

					photoView.setPinTransform(mCurrentSelectedImg, value,
							selectedAngle);
					ALog.e("SCALE", "SCALE: " + value);
					ALog.e("D1 D2", "D1 D2: " + mD1 + ", " + mD2);
					ALog.e("TOUCH_IN_ARROW", "XY: "
							+ mCurrentSelectedImg.getCenterX() + ", "
							+ mCurrentSelectedImg.getCenterY());
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// On release the selected item's final transform is written to the draft. The
					// current selection is cast to ImageItem.
					updateMetadataImageItemDraft((ImageItem) mCurrentSelectedImg);
				}
				// Consuming every event keeps the MOVE and UP events coming to this pin.
				return true;
			}
		};
		// set touch event to pin
		mImgvPin.setOnTouchListener(touches);

		SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity",
				MODE_PRIVATE);
		ALog.e("photoview size Prefs", prefs.getInt("phtotoview_width", 0)
				+ ":" + photoView.getHeight());
		final DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The stored size is used only when a positive width was saved. The default of 0 leaves
		// sPhotoviewAspect unchanged.
		if (prefs.getInt("phtotoview_width", 0) > 0) {
			photoView.setWidth(prefs.getInt("phtotoview_width", 0));
			photoView.setHeight(prefs.getInt("photoview_height", 0));

			if (useDraft || SessionData.IS_EDIT_PHOTO) {
				sPhotoviewAspect = photoView.getmWidth()
						/ displaymetrics.widthPixels;
			} else {
				sPhotoviewAspect = 1;
			}
		}

		ViewTreeObserver vto = photoView.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@SuppressLint({ "NewApi", "NewApi" })
			@Override
			public void onGlobalLayout() {
				// Ensure you call it only once :

				final ImageView imvPrintLayout = (ImageView) findViewById(R.id.ivPrintMaskLayout);
				int statusBarHeight = 0;
				// Status bar height comes from the system dimen and stays 0 if the resource is
				// absent.
				int resIdStatusBar = getResources().getIdentifier(
						"status_bar_height", "dimen", "android");
				if (resIdStatusBar > 0) {
					statusBarHeight = getResources().getDimensionPixelSize(
							resIdStatusBar);
				}
				// Height left for the photo is the screen height minus the title bar, the menu and
				// the status bar.
				int heightTotalViewForPhotoView = displaymetrics.heightPixels
						- mRlTitleBar.getHeight()
						- llMenuLayout.getHeight()
						- statusBarHeight;
				ALog.e("photoview size", photoView.getWidth() + ":"
						+ photoView.getHeight() + "||"
						+ heightTotalViewForPhotoView);

				// The height/width ratio is rounded to two decimals. Below 1.37, for example
				// 720x900 giving 1.25, the top bar is turned into a see-through overlay.
				if (PapeUtils.roundUp((float) photoView.getHeight()
						/ (float) photoView.getWidth(), 2) < 1.37F) {

					boolean rlBarTitleHasBackground = false;
					if (useDraft || SessionData.IS_EDIT_PHOTO) {
						SharedPreferences pref = getSharedPreferences(
								SessionData.PAPE_PREFS, MODE_PRIVATE);

						String createTime = null;
						if (useDraft) {
							createTime = TableDraftFile.getCreateTimeOfFile(db,
									mDraftUsedId);
						} else if (SessionData.IS_EDIT_PHOTO) {
							createTime = TableFile.getCreateTimeOfFile(db,
									mCurrentFileId);
						}

						if (createTime != null) {
							ALog.i("createTime", createTime + "");
							Date createDate = DateUtils.stringToDate(
									createTime, "yyyy/MM/dd HH:mm:ss");
							Date updateDate = DateUtils.stringToDate(pref
									.getString("update_time_v34", ""),
									"yyyy/MM/dd HH:mm:ss");

							// Records created before the stored "update_time_v34" time keep
							// sPhotoviewAspect at 1 and keep the title bar's own layout. Other
							// records get the title bar resized below.
							if (updateDate != null
									&& createDate.compareTo(updateDate) < 0) {
								sPhotoviewAspect = 1;
								rlBarTitleHasBackground = true;
							}
						}
					}

					RelativeLayout.LayoutParams flParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					flParams.addRule(RelativeLayout.ABOVE,
							llMenuLayout.getId());
					flParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					FrameLayout flPhotoView = (FrameLayout) findViewById(R.id.flPhotoView);
					flPhotoView.setLayoutParams(flParams);
					int rlTitleBarHeight = mRlTitleBar.getHeight();
					mRlTitleBar.setBackgroundColor(Color.TRANSPARENT);
					// The title bar is shrunk to the OK button's height unless the record predates
					// the update time.
					if (!rlBarTitleHasBackground) {
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT,
								mBtnNewScreenOk.getHeight());
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

						mRlTitleBar.setLayoutParams(layoutParams);
					}

					Button btnNewScreenCancel = (Button) findViewById(R.id.btnNewScreenCancel);
					btnNewScreenCancel
							.setBackgroundResource(R.drawable.edit_btn_cancel_ios4_trans60);
					ImageButton btnHelp = (ImageButton) findViewById(R.id.btnHelp);
					btnHelp.setImageResource(R.drawable.edit_icon_help_trans_70);
					mBtnNewScreenOk
							.setBackgroundResource(R.drawable.edit_btn_save_trans_70);

					mBtnNewScreenOk.setTextColor(Color.WHITE);
					btnNewScreenCancel.setTextColor(Color.WHITE);

					if (mFromPrintCombini) {
						mRlTopBarPrint.setBackgroundColor(Color
								.parseColor("#66000000"));
					}
					// The title bar is now a transparent overlay, so its height is added back to
					// the area the photo may use.
					heightTotalViewForPhotoView += rlTitleBarHeight;
				}

				ALog.e("photoview size-again", photoView.getWidth() + ":"
						+ heightTotalViewForPhotoView);
				float maxAspect = 1.37F;
				float aspect = PapeUtils.roundUp((float) heightTotalViewForPhotoView
						/ photoView.getWidth(), 2);

				int marginBottom = 0;
				// When the available area is at least 1.37 times the width, the photo is capped at
				// width * 1.37. A width of 720 gives h = 986.
				if (aspect >= maxAspect) {

					int w = photoView.getWidth();
					int h = (int) (photoView.getWidth() * maxAspect);

					int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
					if (useDraft || SessionData.IS_EDIT_PHOTO) {
						SharedPreferences pref = getSharedPreferences(
								SessionData.PAPE_PREFS, MODE_PRIVATE);

						String createTime = null;
						if (useDraft) {
							createTime = TableDraftFile.getCreateTimeOfFile(db,
									mDraftUsedId);
						} else if (SessionData.IS_EDIT_PHOTO) {
							createTime = TableFile.getCreateTimeOfFile(db,
									mCurrentFileId);
						}

						if (createTime != null) {

							ALog.i("createTime", createTime + "");
							Date createDate = DateUtils.stringToDate(
									createTime, "yyyy/MM/dd HH:mm:ss");
							Date updateDate = DateUtils.stringToDate(pref
									.getString("update_time_v34", ""),
									"yyyy/MM/dd HH:mm:ss");
							if (updateDate != null
									&& createDate.compareTo(updateDate) >= 0) {
								sPhotoviewAspect = 1;
							} else if (heightTotalViewForPhotoView == photoView
									.getHeight()) {
								// This branch is reached only for records created before the
								// stored "update_time_v34" time, when the available height equals
								// the view height. Width is scaled so that w * 1.37 fits that
								// height. With w = 720 and a height of 900, the aspect is 986.4 /
								// 900 ≈ 1.096 and w becomes 789.
								sPhotoviewAspect = (float) ((w * maxAspect) / heightTotalViewForPhotoView);
								w = (int) (w * sPhotoviewAspect);
							} else if (heightTotalViewForPhotoView > photoView
									.getHeight()) {
								h = photoView.getHeight();
							}
						}
					} else {
						sPhotoviewAspect = 1;
					}

					FrameLayout.LayoutParams frameParams = null;
					// With spare height the photo sits bottom-centre and the aspect resets to 1.
					// Otherwise it is centred, and marginBottom holds half the leftover height,
					// which the mark position below relies on.
					if (heightTotalViewForPhotoView > photoView.getHeight()) {
						frameParams = new FrameLayout.LayoutParams(w, h, gravity);
						sPhotoviewAspect = 1;
					} else {
						frameParams = new FrameLayout.LayoutParams(w, h, Gravity.CENTER);
						marginBottom = (heightTotalViewForPhotoView - h) / 2;
					}
					photoView.setLayoutParams(frameParams);
					// The print mask gets the same params so the guide overlay covers exactly the
					// photo area.
					imvPrintLayout.setLayoutParams(frameParams);

					photoView.requestLayout();
					photoView.invalidate();

					mIsShowAllBackground = true;

					ALog.e("photoview size-aspect", photoView.getWidth() + ":"
							+ photoView.getHeight() + "||" + frameParams.height);

					// These record the new size directly, because getWidth and getHeight do not
					// reflect requestLayout until the next layout pass.
					photoView.setWidth(frameParams.width);
					photoView.setHeight(frameParams.height);

				} else {
					photoView.setWidth(photoView.getWidth());
					photoView.setHeight(photoView.getHeight());
				}

				// 印刷時ガイド枠を表示
				if (mFromPrintCombini) {
					imvPrintLayout.setVisibility(View.VISIBLE);

					if (mPrintType == 19) {
						imvPrintLayout
								.setImageResource(R.drawable.print_layout_on_edit_screen_year_card);
					} else if (mPrintType == 12) {
						imvPrintLayout
								.setImageResource(R.drawable.print_brother_control_size_lpan);
					} else if (mPrintType == 17) {
						imvPrintLayout
								.setImageResource(R.drawable.print_brother_control_size_hagaki);
					} else if (mPrintType == 18) {
						imvPrintLayout
								.setImageResource(R.drawable.musubi_crop);
						final float ratioMark2SWidth = 0.15841584F;
						final float ratioMarkWH = 1.8461539F;
						final float ratioMarkMarginB = 0.07795699F;
						final float ratioMarkMarginL = ratioMarkMarginB + 0.054455444F;
						final FrameLayout.LayoutParams fparSubMask;
						final ImageView ivMusubiMark = (ImageView) findViewById(R.id.iv_musubi_mark);
						final int ivMarkWidth;
						final int markMarginB;
						final int markMarginL;
						// The mark's size and margins are fixed fractions of the photo width. A
						// width of 720 gives a mark of 114 x 61.
						ivMarkWidth = (int) (photoView.getWidth() * ratioMark2SWidth);
						markMarginB = (int) (photoView.getWidth() * ratioMarkMarginB);
						markMarginL = (int) (photoView.getWidth() * ratioMarkMarginL);
						fparSubMask = new FrameLayout.LayoutParams(ivMarkWidth,
								(int) (ivMarkWidth / ratioMarkWH),
								Gravity.BOTTOM | Gravity.LEFT);
						// marginBottom is added so the mark keeps its place relative to a centred
						// photo.
						fparSubMask
								.setMargins(
										markMarginL, 0, 0, marginBottom
												+ markMarginB);
						ivMusubiMark.setLayoutParams(fparSubMask);

						ivMusubiMark.setVisibility(View.VISIBLE);

						SharedPreferences prefs = getSharedPreferences(
								"obnorix prefs", MODE_PRIVATE);
						int markRes = prefs.getInt("musubi_mark_res", 0);
						ivMusubiMark.setImageResource(markRes);

					} else if (mPrintType == 16) {
						if (divideNum == 1) {
							imvPrintLayout
									.setImageResource(R.drawable.print_layout_on_edit_screen_new1);
						} else if (divideNum == 2) {
							imvPrintLayout
									.setImageResource(R.drawable.print_layout_on_edit_screen_new2);
						} else if (divideNum == 4) {
							imvPrintLayout
									.setImageResource(R.drawable.print_layout_on_edit_screen_new3);
						} else {
							imvPrintLayout
									.setImageResource(R.drawable.print_layout_on_edit_screen_new4);
						}

					}

					FrameLayout flPhotoView = (FrameLayout) findViewById(R.id.flPhotoView);
					flPhotoView.setBackgroundColor(0xbf000000);

					SharedPreferences preferences = getSharedPreferences(
							"firstUsePrefName", MODE_PRIVATE);
					boolean firstUsePrint = preferences.getBoolean(
							"firstUsePrint", true);

					// The print size dialog appears only on first use. The flag is written with
					// commit, so it is stored before continuing.
					if (firstUsePrint) {
						// 初回起動時は、プリントのダイアログを表示する
						showDialogPrintSize();
						preferences.edit()
								.putBoolean("firstUsePrint", false).commit();
					} else {
						Button btnPrintDone = (Button) findViewById(R.id.btnPrintDone);
						btnPrintDone.setVisibility(View.VISIBLE);
					}
				}

				hideButton();

				ViewTreeObserver obs = photoView.getViewTreeObserver();
				// The listener removes itself because the changes above trigger further layout
				// passes. The removal method was renamed at API 16.
				if (Build.VERSION.SDK_INT >= 16) {
					obs.removeOnGlobalLayoutListener(this);
				} else {
					obs.removeGlobalOnLayoutListener(this);
				}

				// Content loading starts only here, after the photoView size is set. A template
				// takes precedence. A draft loads only when not editing a photo. An edited file
				// loads unless mHasNotLoadedDraft is set.
				if (mIsTemplate) {
					checkTemplateHasDeletedItem(mTemplateId);
				} else if (!SessionData.IS_EDIT_PHOTO) {
					// 下書き機能
					if (useDraft) {
						mLoadDraft = new LoadDraftFromDatabase();
						mLoadDraft.execute(mDraftUsedId);
					}
				} else {
					if (!mHasNotLoadedDraft) {
						new LoadFileFromDatabase().execute(mCurrentFileId);
					}
				}
			}
		});

		// The static reference is set only after all setup in this method has run.
		mActivity = this;
	}
}
