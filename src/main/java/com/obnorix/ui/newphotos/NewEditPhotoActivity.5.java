package com.obnorix.ui.newphotos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.http.HttpUtils;
import com.obnorix.ui.HomeScreenActivity;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.buyproduct.activities.FeaturedActivity;
import com.obnorix.ui.buyproduct.web.WebStoreActivity;
import com.obnorix.ui.newphotos.newUI.CirclePageIndicator;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.SessionData;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {
	private FrameLayout mFlPager;
	private ViewPager mItemPager;
	private RelativeLayout mRlItemPager;
	private ArrayList<TableItemCategory> mItemCategoryList;
	private int mCurrentItemCategoryIndex;
	private Boolean mOutHeapSize;
	private MotionEvent mHsvTouchEvent;
	private ArrayList<Bitmap> mBitmapDialog;
	private boolean mFirstItemClick;

	@SuppressWarnings("deprecation")
	private void itemPickDialogNewUI() {
		mFlPager.setVisibility(View.VISIBLE);
		// Removing first keeps re-opening from adding mRlItemPager a second time, since addView
		// throws if the view already has a parent.
		mFlPager.removeAllViews();
		mFlPager.addView(mRlItemPager);

		mItemPager.removeAllViews();
		final RelativeLayout rlOldStamp = (RelativeLayout) mRlItemPager
				.findViewById(R.id.rlOldStamp);
		rlOldStamp.setVisibility(View.GONE);

		final CirclePageIndicator indicator = (CirclePageIndicator) mRlItemPager
				.findViewById(R.id.indicator);
		RelativeLayout mRlRoot = (RelativeLayout) mRlItemPager
				.findViewById(R.id.rlRootOnTop);
		mRlRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Closing the picker releases the bitmaps held for its pages.
				mFlPager.setVisibility(View.GONE);
				mFirstItemClick = false;
				if (mBitmapDialog.size() > 0) {
					Iterator<Bitmap> iter = mBitmapDialog.iterator();
					while (iter.hasNext()) {
						Bitmap bm = iter.next();
						if (bm != null) {
							bm.recycle();
						}
					}
				}
			}
		});

		// The selection index uses three forms: -1 for the old stamp tile, the category list size
		// for the default tile, and list size minus tile position for a normal category.
		mCurrentItemCategoryIndex = 0;
		View llShowArea = mRlItemPager.findViewById(R.id.llShowArea);
		// Ignore touch events on the show area
		llShowArea.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

			}
		});
		final ViewSwitcher vsher = (ViewSwitcher) mRlItemPager
				.findViewById(R.id.vscherItem);
		vsher.setDisplayedChild(0);
		final LinearLayout llCategory = (LinearLayout) mRlItemPager
				.findViewById(R.id.llItemCategory);
		// The category strip is rebuilt from scratch each time the picker opens.
		llCategory.removeAllViews();
		final int width = getResources().getDimensionPixelSize(
				R.dimen.item_picker_width);
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		// 8 dp converted to pixels, e.g. density 2.0 gives 16 px of padding.
		int padding = (int) (8 * displaymetrics.density);

		LinearLayout.LayoutParams llLps;
		llLps = new LinearLayout.LayoutParams(width, width);

		// Holds the old stamp tile (if shown) and then the category tiles in list order, so their
		// backgrounds can be reset when the selection changes.
		final ArrayList<ImageView> imv = new ArrayList<ImageView>();

		// Load category default
		final TextView tvStampCategoryName = (TextView) mRlItemPager
				.findViewById(R.id.tvStampCategoryName);
		final ImageView defaultCateView = new ImageView(this);
		defaultCateView.setImageResource(R.drawable.item_category);
		defaultCateView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		defaultCateView.setLayoutParams(llLps);
		defaultCateView.setPadding(padding, padding, padding, padding);
		// With no categories, the default tile starts highlighted under the basic stamps name.
		if ((mItemCategoryList == null) || (mItemCategoryList.size() == 0)) {
			defaultCateView.setBackgroundColor(Color.parseColor("#4C4C4C"));
			tvStampCategoryName.setText(getResources().getString(
					R.string.basic_stamps));
		}
		defaultCateView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clicks do nothing while the category list is null.
				if (mItemCategoryList != null) {
					int onClickedIndex = mItemCategoryList.size();
					ALog.e("NormalCategory", "onClick at index: "
							+ onClickedIndex);
					if (mCurrentItemCategoryIndex != onClickedIndex) {
						ALog.e("DefaultCategory", "Load default category");
						mCurrentItemCategoryIndex = onClickedIndex;
						vsher.setDisplayedChild(0);
						v.setBackgroundColor(Color.parseColor("#4C4C4C"));
						if (imv.size() > 0) {
							for (int j = 0; j < imv.size(); j++) {
								imv.get(j).setBackgroundColor(Color.TRANSPARENT);
							}
						}
						TextView tvStampCategoryName = (TextView) mRlItemPager
								.findViewById(R.id.tvStampCategoryName);
						tvStampCategoryName.setText(getResources().getString(
								R.string.basic_stamps));

						loadItemCategoryAsync(new LoadDefaultItemNew(
								mRlItemPager));
					}
				}
			}
		});

		// Load None category default
		Bitmap bm2 = EncodeImageUtil
				.drawableToBitmap(getResources().getDrawable(R.drawable.sns_null));

		ImageView im = new ImageView(this);
		LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(width,
				width);
		im.setPadding(padding, padding, padding, padding);
		im.setLayoutParams(llLp);
		im.setScaleType(ImageView.ScaleType.FIT_CENTER);
		im.setImageBitmap(bm2);
		llCategory.addView(im, 0);

		// Load Old stamp default
		final SharedPreferences pref = getSharedPreferences(
				SessionData.PAPE_PREFS, MODE_PRIVATE);
		// The old stamp tile shows until its pack appears among the categories or the user deletes
		// the tile; either way the flag is stored false and the tile never returns.
		if (Boolean.valueOf(pref.getBoolean("PRE_OLD_STAMP_DEFAULT", true))) {
			boolean downloadOldStampDefault = false;
			if (mItemCategoryList != null) {
				for (int i = 0; i < mItemCategoryList.size(); i++) {
					String product = mItemCategoryList.get(i)
							.getProductIdentifier();
					if (product
							.equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D")) {
						downloadOldStampDefault = true;
					}
				}
			}
			if (downloadOldStampDefault) {
				// Once the pack is present as a real category, its placeholder tile is no longer
				// offered.
				pref.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false).commit();
			} else {
				Bitmap bmDefault = EncodeImageUtil
						.drawableToBitmap(getResources().getDrawable(
								R.drawable.stamp_default));

				ImageView imvDefault = new ImageView(this);
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
						width, width);
				imvDefault.setPadding(10, 10, 10, 10);
				imvDefault.setLayoutParams(ll);
				imvDefault.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imvDefault.setImageBitmap(bmDefault);
				llCategory.addView(imvDefault, 0);
				// Added before any category tile, so it sits at position 0 in imv and shifts every
				// category's position by one.
				imv.add(imvDefault);

				imvDefault.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TextView tvStampCategoryName = (TextView) mRlItemPager
								.findViewById(R.id.tvStampCategoryName);
						tvStampCategoryName.setText("");
						indicator.setVisibility(View.INVISIBLE);
						mItemPager.setVisibility(View.INVISIBLE);
						mItemPager.removeAllViews();
						rlOldStamp.setVisibility(View.VISIBLE);
						// Mark the old stamp category as selected
						mCurrentItemCategoryIndex = -1;
						ALog.e("imvDefault.setOnClickListener",
								"imvDefault.setOnClickListener");

						// Change background for category
						for (int j = 0; j < imv.size(); j++) {
							imv.get(j).setBackgroundColor(Color.TRANSPARENT);
						}
						v.setBackgroundColor(Color.parseColor("#4C4C4C"));
						Button download = (Button) mRlItemPager
								.findViewById(R.id.btnDownloadOldStamp);
						Button delete = (Button) mRlItemPager
								.findViewById(R.id.btnDeleteOldStamp);
						download.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mFlPager.setVisibility(View.GONE);
								mFirstItemClick = false;
								if (mBitmapDialog.size() > 0) {
									Iterator<Bitmap> iter = mBitmapDialog
											.iterator();
									while (iter.hasNext()) {
										Bitmap bm = iter.next();
										if (bm != null) {
											bm.recycle();
										}
									}
								}
								// Fetches the old stamp pack by the same identifier matched in the
								// category list above.
								new GetCategoryTask()
										.execute("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D");
							}
						});
						delete.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								pref.edit()
										.putBoolean("PRE_OLD_STAMP_DEFAULT",
												false).commit();
								mFlPager.setVisibility(View.GONE);
								if (mBitmapDialog.size() > 0) {
									Iterator<Bitmap> iter = mBitmapDialog
											.iterator();
									while (iter.hasNext()) {
										Bitmap bm = iter.next();
										if (bm != null) {
											bm.recycle();
										}
									}
								}
								mFirstItemClick = false;
							}
						});
					}
				});
			}
		}
		if ((mItemCategoryList != null) && (mItemCategoryList.size() > 0)) {

			for (int i = 0; i < mItemCategoryList.size(); i++) {

				final TableItemCategory category = mItemCategoryList.get(i);
				ALog.e("NAME NAME", i + "  mItemCategoryList NAME: " + category.getName());
				// Categories with no products are deleted from the database and get no tile. The
				// loop index still follows the full list.
				if (TableItemProduct.countItemsOfCategory(SessionData.getReadableDb(), category.getId()) == 0){
					TableItemCategory.deleteCategory(SessionData.getWriteableDb(), category.getId());
				} else {
					Bitmap bm = BitmapUtil.resizePreviewByte(
							TableItemCategory.getBytesOfCategoryById(SessionData
									.getDb(), category.getId()));
					// Icons are fetched only when no stored bytes decode to a bitmap and
					// mFirstItemClick is set.
					if (bm == null && mFirstItemClick) {
						// On Honeycomb and later, plain execute() runs tasks one after another, so
						// the thread pool lets several icon downloads run in parallel.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							new LoadIconOfPack(category.getId())
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR,
											category.getProductIdentifier());
						} else {
							new LoadIconOfPack(category.getId())
									.execute(category.getProductIdentifier());
						}
					}

					ImageView imgv = new ImageView(this);
					LinearLayout.LayoutParams llLps2 = new LinearLayout.LayoutParams(
							width, width);
					imgv.setPadding(padding, padding, padding, padding);
					imgv.setLayoutParams(llLps2);
					imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgv.setLayoutParams(llLps);
					imgv.setImageBitmap(bm);
					imv.add(imgv);
					// Position in imv, not in the category list. Example with 3 categories and no
					// old stamp tile: the last category has position 2, so its click index is 3 -
					// 2 = 1.
					final int position = imv.indexOf(imgv);
					imgv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							indicator.setVisibility(View.VISIBLE);
							mItemPager.setVisibility(View.VISIBLE);
							rlOldStamp.setVisibility(View.GONE);
							int onClickedIndex = mItemCategoryList.size()
									- position;
							
							ALog.e("NormalCategory", "onClick at index: "
									+ onClickedIndex);
							// Clicking the already selected category does not reload its products.
							if (mCurrentItemCategoryIndex != onClickedIndex) {
								
								ALog.e("NormalCategory", "Load normal category");
								mCurrentItemCategoryIndex = onClickedIndex;
								vsher.setDisplayedChild(0);
								// Change background for category
								defaultCateView.setBackgroundColor(Color.TRANSPARENT);
								v.setBackgroundColor(Color.parseColor("#4C4C4C"));
								for (int j = 0; j < imv.size(); j++) {
									if (j != position) {
										imv.get(j).setBackgroundColor(Color.TRANSPARENT);
									}
								}
								ALog.e("",
										"v.getId(): " + v.getId());
								TextView tvStampCategoryName = (TextView) mRlItemPager
										.findViewById(R.id.tvStampCategoryName);
								tvStampCategoryName.setText(category.getName());
								
								loadItemCategoryAsync(new LoadItemProductNew(
										mRlItemPager, category.getId(), category
												.getProductIdentifier()));

								if (mHsvTouchEvent != null) {
									mHsvTouchEvent
											.setAction(MotionEvent.ACTION_DOWN);
								}
							}
						}
					});
					// Each tile is inserted at the front, so the last category in the list ends up
					// leftmost.
					llCategory.addView(imgv, 0);

					// The last category, now leftmost, starts highlighted, which matches the
					// scroll to the left edge and the product load below.
					if (i == (mItemCategoryList.size() - 1)) {
						imgv.setBackgroundColor(Color.parseColor("#4C4C4C"));
						tvStampCategoryName.setText(category.getName());
					}
				}
			}

			HorizontalScrollView hsvItem = (HorizontalScrollView) mRlItemPager
					.findViewById(R.id.hsv_item);

			hsvItem.scrollTo(0, 0);

			int index = mItemCategoryList.size() - 1;
			
			if (index >= 0) {
				((TextView) mRlItemPager.findViewById(R.id.tvStampCategoryName))
						.setText(mItemCategoryList.get(index).getName());
				// Shows the products of the last category, the one highlighted by default.
				loadItemCategoryAsync(new LoadItemProductNew(
						mRlItemPager, mItemCategoryList.get(index).getId(), mItemCategoryList
						.get(index).getProductIdentifier()));
			}

		} else {
			vsher.setDisplayedChild(0);
		}
		final TextView tvItemClose = (TextView) mRlItemPager
				.findViewById(R.id.tvItemClose);
		final ImageView imgvMoreItemProduct = (ImageView) mRlItemPager
				.findViewById(R.id.imgvMoreItemProduct);
		final ImageView ivMoreNew = (ImageView) mRlItemPager
				.findViewById(R.id.iv_more_item_new);
		ALog.i("itempickNewStamp", "isNewStamp:" + HomeScreenActivity.sIsNewStamp);
		if(HomeScreenActivity.sIsNewStamp){
			ivMoreNew.setVisibility(View.VISIBLE);
		}else{
			ivMoreNew.setVisibility(View.INVISIBLE);

		}
		tvItemClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Errors while closing are logged so the click does not crash the activity.
				try {
					mFlPager.setVisibility(View.GONE);
					mFirstItemClick = false;
					if (mBitmapDialog.size() > 0) {
						Iterator<Bitmap> iter = mBitmapDialog.iterator();
						while (iter.hasNext()) {
							Bitmap bm = iter.next();
							if (bm != null) {
								bm.recycle();
							}
						}
					}

				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		});
		imgvMoreItemProduct.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The store is not opened while memory has been flagged as low.
				if (mOutHeapSize) {
					// Show out-of-heap-size dialog
					DialogUtil.showDialog(NewEditPhotoActivity.this,
							getString(R.string.error),
							getString(R.string.out_heap_size),
							new DialogUtil.DialogOnClickListener() {
								@Override
								public void onOKButtonOnClick() {

								}
							});

				} else if (HttpUtils.internetAvailable(NewEditPhotoActivity.this)) {
					// check login google play
					Boolean login = false;
					// Having any account of type "com.google" counts as being logged in to Google
					// Play.
					Account[] accounts = AccountManager.get(
							NewEditPhotoActivity.this).getAccounts();
					for (Account account : accounts) {
						if (account.type.equals("com.google")) {
							login = true;
						}
					}

					if (login) {
						// Opening the store clears the new stamp marker.
						HomeScreenActivity.sIsNewStamp = false;
						SessionData.PRODUCT_TYPE = "stamp";
						// Ice Cream Sandwich and later use the web store. Older versions use
						// FeaturedActivity, which comes back with request code 9990 and gets the
						// current stamp count saved first.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							
							Intent i = new Intent(NewEditPhotoActivity.this,
									WebStoreActivity.class);
							startActivityForResult(i, 1010);
						} else {
							SharedPreferences.Editor editor = SessionData
									.getPrefs().edit();
							editor.putInt("number_stamp",HomeScreenActivity.sNumberStamp).commit();
							Intent i = new Intent(NewEditPhotoActivity.this,
									FeaturedActivity.class);
							startActivityForResult(i, 9990);
						}
					} else {
						// User not logged in
						AlertDialog.Builder helpBuilder = new AlertDialog.Builder(
								NewEditPhotoActivity.this);
						helpBuilder.setTitle(getString(R.string.error));
						helpBuilder.setMessage(getString(R.string.setup_ggPlay));
						helpBuilder.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										try {
											// Tries the Play Store app first. If nothing handles
											// that URI, opens the web page instead.
											startActivity(new Intent(
													android.content.Intent.ACTION_VIEW,
													Uri.parse(String
															.format(getResources()
																	.getString(
																			R.string.app_google_play_app,
																			"")))));
										} catch (ActivityNotFoundException anfe) {
											startActivity(new Intent(
													android.content.Intent.ACTION_VIEW,
													Uri.parse(String
															.format(getResources()
																	.getString(
																			R.string.app_google_play_html,
																			"")))));

										}
									}
								});
						helpBuilder.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// User cancelled the dialog
									}
								});

						// Create the AlertDialog
						AlertDialog helpDialog = helpBuilder.create();
						helpDialog.show();
					}
				} else {
					DialogUtil.showDialog(NewEditPhotoActivity.this,
							R.string.error, R.string.internet_error_message)
							.show();
				}
				// The picker closes and its bitmaps are recycled on every path, including after
				// the error dialogs.
				mFlPager.setVisibility(View.GONE);
				mFirstItemClick = false;
				// Null entries are skipped. The list itself is not cleared here.
				if (mBitmapDialog.size() > 0) {
					Iterator<Bitmap> iter = mBitmapDialog.iterator();
					while (iter.hasNext()) {
						Bitmap bm = iter.next();
						if (bm != null) {
							bm.recycle();
						}
					}
				}
			}
		});
	}
	
}
