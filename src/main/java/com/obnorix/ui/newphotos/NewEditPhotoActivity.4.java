package com.obnorix.ui.newphotos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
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
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.SessionData;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity
{

	private RelativeLayout mRlUndo, mRlUndoOff, mRlUndoOn;
	private RelativeLayout mRlBarUndo, mRlBarUndoOff, mRlBarUndoOn;
	private RelativeLayout mRlHelpScreen;

	/**
	 * Item categories.
	 */
	private ArrayList<TableItemCategory> mItemCategoryList;

	/**
	 * Enable/disable button
	 * */
	public void undoEnable()
	{
		// Clickable is turned off when disabled, so taps on the undo area are ignored while the
		// off image shows.
		mRlUndo.setClickable(true);
		mRlUndoOff.setVisibility(View.INVISIBLE);
		mRlUndoOn.setVisibility(View.VISIBLE);
	}
	
	public void undoDisable()
	{
		mRlUndo.setClickable(false);
		mRlUndoOff.setVisibility(View.VISIBLE);
		mRlUndoOn.setVisibility(View.INVISIBLE);
	}

	/**
	 * Enable/disable button
	 * */
	private void undoBarEnable()
	{
		mRlBarUndo.setClickable(true);
		mRlBarUndoOff.setVisibility(View.INVISIBLE);
		mRlBarUndoOn.setVisibility(View.VISIBLE);
	}

	private void undoBarDisable()
	{
		mRlBarUndo.setClickable(false);
		mRlBarUndoOff.setVisibility(View.VISIBLE);
		mRlBarUndoOn.setVisibility(View.INVISIBLE);
	}

	private void showFirstUseScreen()
	{
		mRlHelpScreen = (RelativeLayout) findViewById(R.id.rl_help_screen);
		mRlHelpScreen.setVisibility(View.VISIBLE);
		final ImageView arrow = (ImageView) findViewById(R.id.iv_arrow);
		final Button closeBtn = (Button) findViewById(R.id.btn_help_close);

		final Animation animMove = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.move);
		animMove.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation arg0)
			{
			}

			@Override
			public void onAnimationRepeat(Animation arg0)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// Restarting on each end keeps the arrow animation looping.
				if (animation == animMove)
				{
					arrow.startAnimation(animMove);
				}
			}
		});
		arrow.startAnimation(animMove);

		closeBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mRlHelpScreen.setVisibility(View.GONE);
				// First use is stored as false under "first", and commit writes it at once.
				SharedPreferences.Editor editor = getSharedPreferences(SessionData.PAPE_PREFS, 0).edit();
				SessionData.setFirstUse(false);
				editor.putBoolean("first", SessionData.isFirstUse()).commit();
			}
		});
	}

	private void showDialogPrintSize()
	{
		final RelativeLayout rlPrintDialog = (RelativeLayout) findViewById(R.id.rlPrintSizeDialog);
		rlPrintDialog.setVisibility(RelativeLayout.VISIBLE);
		// Returning true swallows every touch, so views beneath the overlay get none while it is
		// shown.
		rlPrintDialog.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return true;
			}
		});
		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				rlPrintDialog.setVisibility(RelativeLayout.GONE);
				Button btnPrintDone = (Button) findViewById(R.id.btnPrintDone);
				btnPrintDone.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * List bitmap of item picker dialog
	 * */
	private ArrayList<Bitmap> mBitmapDialog;

	/**
	 * First click item dialog
	 * */
	private boolean mFirstItemClick;

	/**
	 * Last click item category
	 * */
	private int mCurrentItemCategoryIndex;

	/**
	 * Out of heap size
	 * */
	private Boolean mOutHeapSize;

	/**
	 * Touch event on view item picker dialog
	 * */
	private MotionEvent mHsvTouchEvent;

	/**
	 * Show item picker dialog
	 * */
	@SuppressWarnings("deprecation")
	private void itemPickDialog()
	{
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialog_item_pick);
		final RelativeLayout rlOldStamp = (RelativeLayout) dialog.findViewById(R.id.rlOldStamp);
		rlOldStamp.setVisibility(View.GONE);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Every bitmap in mBitmapDialog is recycled on dismiss to free its memory, and
				// null entries are skipped. mBitmapDialog must not be null by now.
				mFirstItemClick = false;
				if (mBitmapDialog.size() > 0)
				{
					Iterator<Bitmap> iter = mBitmapDialog.iterator();
					while (iter.hasNext())
					{
						Bitmap bm = iter.next();
						if (bm != null)
						{
							bm.recycle();
						}
					}
				}
			}
		});

		RelativeLayout mRlRoot = (RelativeLayout) dialog.findViewById(R.id.rlRootOnTop);
		// A tap outside the show area reaches the root and closes the dialog.
		mRlRoot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});

		// Index 0 matches the last list category (size - (size - 1) - 1 = 0), which is preselected
		// and loaded below, so tapping it first does not reload it.
		mCurrentItemCategoryIndex = 0;
		View llShowArea = dialog.findViewById(R.id.llShowArea);
		// This empty listener makes the show area consume taps, so they do not reach the root and
		// close the dialog.
		llShowArea.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
			}
		});
		final ViewSwitcher vsher = (ViewSwitcher) dialog.findViewById(R.id.vscherItem);
		final HorizontalScrollView hsvItem = (HorizontalScrollView) dialog.findViewById(R.id.hsv_item);
		vsher.setDisplayedChild(0);
		final LinearLayout llCategory = (LinearLayout) dialog.findViewById(R.id.llItemCategory);
		final int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width);
		final LinearLayout.LayoutParams llLps = new LinearLayout.LayoutParams(width, width);

		final ArrayList<ImageView> imv = new ArrayList<ImageView>();

		// Default category
		final TextView tvStampCategoryName = (TextView) dialog.findViewById(R.id.tvStampCategoryName);
		final ImageView defaultCateView = new ImageView(this);
		defaultCateView.setImageResource(R.drawable.item_category);
		defaultCateView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		defaultCateView.setLayoutParams(llLps);

		defaultCateView.setPadding(10, 10, 10, 10);
		// With no downloaded categories, the default category is shown as selected and titled
		// basic stamps.
		if (mItemCategoryList == null || mItemCategoryList.size() == 0)
		{
			defaultCateView.setBackgroundColor(Color.parseColor("#4C4C4C"));
			tvStampCategoryName.setText(getResources().getString(R.string.basic_stamps));
		}

		hsvItem.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// The event is copied with obtain because the system reuses the original after
				// dispatch. Returning false lets the scroll view handle the touch as usual.
				mHsvTouchEvent = MotionEvent.obtain(event);
				return false;
			}
		});

		defaultCateView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With a null list, taps on the default category do nothing.
				if (mItemCategoryList != null)
				{
					// The default category uses the list size as its index, which no normal
					// category (0 to size - 1) can produce, so it never collides with one. The
					// old-stamp view uses -1 for the same reason.
					int onClickedIndex = mItemCategoryList.size();
					ALog.e("NormalCategory", "onClick at index: " + onClickedIndex);
					if (mCurrentItemCategoryIndex != onClickedIndex)
					{
						ALog.e("DefaultCategory", "Load default category");
						mCurrentItemCategoryIndex = onClickedIndex;
						vsher.setDisplayedChild(0);
						v.setBackgroundColor(Color.parseColor("#4C4C4C"));
						if (imv.size() > 0)
						{
							for (int j = 0; j < imv.size(); j++)
							{
								imv.get(j).setBackgroundColor(Color.parseColor("#555555"));
							}
						}
						TableRow tableRow1 = (TableRow) dialog.findViewById(R.id.tableRow1);
						TableRow tableRow2 = (TableRow) dialog.findViewById(R.id.tableRow2);
						TableRow tableRow3 = (TableRow) dialog.findViewById(R.id.tableRow3);

						tableRow1.setVisibility(View.INVISIBLE);
						tableRow2.setVisibility(View.INVISIBLE);
						tableRow3.setVisibility(View.INVISIBLE);

						TextView tvStampCategoryName = (TextView) dialog.findViewById(R.id.tvStampCategoryName);
						tvStampCategoryName.setText(getResources().getString(R.string.basic_stamps));

						loadItemCategoryAsync(new LoadDefaultItem(dialog));
						if (mHsvTouchEvent != null)
						{
							// Replaying the saved event as ACTION_DOWN makes the scroll view stop
							// any fling still running, so the scrollTo below is not overridden.
							mHsvTouchEvent.setAction(MotionEvent.ACTION_DOWN);
							hsvItem.onTouchEvent(mHsvTouchEvent);
						}
						hsvItem.scrollTo(0, 0);
					}
				}
			}
		});

		Bitmap bm2 = EncodeImageUtil.drawableToBitmap(getResources().getDrawable(R.drawable.sns_null));
		ImageView im = new ImageView(this);
		LinearLayout.LayoutParams llLp = new LinearLayout.LayoutParams(width, width);
		im.setPadding(10, 10, 10, 10);
		im.setLayoutParams(llLp);
		im.setScaleType(ImageView.ScaleType.FIT_CENTER);
		im.setImageBitmap(bm2);
		// Every later view is also inserted at index 0, so this placeholder ends up at the far end
		// of the strip.
		llCategory.addView(im, 0);

		final SharedPreferences pref = getSharedPreferences(SessionData.PAPE_PREFS, 0);
		// The flag defaults to true and is cleared once the old stamp pack is among the downloaded
		// categories or the user deletes it. The identifier must match the one downloaded below.
		if (Boolean.valueOf(pref.getBoolean("PRE_OLD_STAMP_DEFAULT", true)))
		{
			boolean downloadOldStampDefault = false;
			if (mItemCategoryList != null)
			{
				for (int i = 0; i < mItemCategoryList.size(); i++)
				{
					String product = mItemCategoryList.get(i).getProductIdentifier();
					if (product.equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D"))
					{
						downloadOldStampDefault = true;
					}
				}
			}

			if (downloadOldStampDefault)
			{
				pref.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false).commit();
			}
			else
			{
				Bitmap bmDefault = EncodeImageUtil.drawableToBitmap(getResources().getDrawable(R.drawable.stamp_default));
				ImageView imvDefault = new ImageView(this);
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(width, width);
				imvDefault.setPadding(10, 10, 10, 10);
				imvDefault.setLayoutParams(ll);
				imvDefault.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imvDefault.setImageBitmap(bmDefault);
				llCategory.addView(imvDefault, 0);

				imv.add(imvDefault);
				imvDefault.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						TextView tvStampCategoryName = (TextView) dialog.findViewById(R.id.tvStampCategoryName);
						tvStampCategoryName.setText("");
						rlOldStamp.setVisibility(View.VISIBLE);
						mCurrentItemCategoryIndex = -1;
						ALog.e("imvDefault.setOnClickListener", "imvDefault.setOnClickListener");
						for (int j = 0; j < imv.size(); j++)
						{
							imv.get(j).setBackgroundColor(Color.parseColor("#555555"));
						}
						v.setBackgroundColor(Color.parseColor("#4C4C4C"));

						TableRow tableRow1 = (TableRow) dialog.findViewById(R.id.tableRow1);
						TableRow tableRow2 = (TableRow) dialog.findViewById(R.id.tableRow2);
						TableRow tableRow3 = (TableRow) dialog.findViewById(R.id.tableRow3);

						// These rows are hidden with GONE and emptied here, while the default
						// category only makes them INVISIBLE.
						tableRow1.setVisibility(View.GONE);
						tableRow2.setVisibility(View.GONE);
						tableRow3.setVisibility(View.GONE);

						tableRow1.removeAllViews();
						tableRow2.removeAllViews();
						tableRow3.removeAllViews();

						Button download = (Button) dialog.findViewById(R.id.btnDownloadOldStamp);
						Button delete = (Button) dialog.findViewById(R.id.btnDeleteOldStamp);

						download.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								dialog.dismiss();
								new GetCategoryTask().execute("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D");
							}
						});

						delete.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								pref.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false).commit();
								dialog.dismiss();
							}
						});
					}
				});
			}
		}

		// Categories of the downloaded products
		if (mItemCategoryList != null && mItemCategoryList.size() > 0)
		{
			for (int i = 0; i < mItemCategoryList.size(); i++)
			{

				final TableItemCategory category = mItemCategoryList.get(i);
				ALog.e("NAME NAME", "" + i + "  mItemCategoryList NAME: " + category.getName());
				final Bitmap bm;
				// A category with no products is deleted from the database and gets no icon.
				if (TableItemProduct.countItemsOfCategory(SessionData.getReadableDb(), category.getId()) == 0)
				{
					TableItemCategory.deleteCategory(SessionData.getWriteableDb(), category.getId());
				}
				else
				{
					bm = BitmapUtil.resizePreviewByte(TableItemCategory.getBytesOfCategoryById(SessionData.getDb(), category.getId()));
					// A missing icon is fetched in the background only when mFirstItemClick is
					// set.
					if (bm == null && mFirstItemClick)
					{
						// From Honeycomb, execute runs tasks one at a time, so the thread pool
						// lets several pack icons load in parallel.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							new LoadIconOfPack(category.getId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									category.getProductIdentifier());
						}
						else
						{
							new LoadIconOfPack(category.getId()).execute(category.getProductIdentifier());
						}
					}

					ImageView imgv = new ImageView(this);

					LinearLayout.LayoutParams llLps2 = new LinearLayout.LayoutParams(width, width);
					imgv.setPadding(10, 10, 10, 10);
					imgv.setLayoutParams(llLps2);
					imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgv.setLayoutParams(llLps);

					imgv.setImageBitmap(bm);
					imv.add(i, imgv);

					final int position = i;
					imv.get(i).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							rlOldStamp.setVisibility(View.GONE);
							// Category views are added at index 0, so the strip shows them in
							// reverse list order, and this converts the list position back to the
							// view's place from the left. With 3 categories, list position 0 gives
							// 3 - 0 - 1 = 2, and the last one, position 2, gives 0.
							int onClickedIndex = mItemCategoryList.size() - position - 1;
							ALog.e("NormalCategory", "onClick at index: " + onClickedIndex);
							if (mCurrentItemCategoryIndex != onClickedIndex)
							{
								ALog.e("NormalCategory", "Load normal category");
								mCurrentItemCategoryIndex = onClickedIndex;
								vsher.setDisplayedChild(0);
								defaultCateView.setBackgroundColor(Color.parseColor("#555555"));
								v.setBackgroundColor(Color.parseColor("#4C4C4C"));
								for (int j = 0; j < imv.size(); j++)
								{
									if (j != position)
									{
										imv.get(j).setBackgroundColor(Color.parseColor("#555555"));
									}
								}

								// Fill name of category at title
								ALog.e("", "v.getId(): " + v.getId());
								TextView tvStampCategoryName = (TextView) dialog.findViewById(R.id.tvStampCategoryName);
								tvStampCategoryName.setText(category.getName());

								loadItemCategoryAsync(new LoadItemProduct(dialog, category.getId(), category.getProductIdentifier()));
								if (mHsvTouchEvent != null)
								{
									mHsvTouchEvent.setAction(MotionEvent.ACTION_DOWN);
									hsvItem.onTouchEvent(mHsvTouchEvent);
									ALog.e("TOUCH", " Touch:" + hsvItem.onTouchEvent(mHsvTouchEvent));
								}
							}
						}
					});
					llCategory.addView(imv.get(i), 0);

					// The last list category ends up leftmost and is the one loaded below, so it
					// gets the selected colour and its name goes in the title.
					if (i == mItemCategoryList.size() - 1)
					{
						imgv.setBackgroundColor(Color.parseColor("#4C4C4C"));
						tvStampCategoryName.setText(category.getName());
					}
				}
			}

			// Load the last category, if there is one
			int index = mItemCategoryList.size() - 1;
			if (index >= 0)
			{
				TextView tvStampCategoryName = (TextView) dialog.findViewById(R.id.tvStampCategoryName);
				tvStampCategoryName.setText(mItemCategoryList.get(index).getName());
				loadItemCategoryAsync(new LoadItemProduct(dialog, mItemCategoryList.get(index).getId(), mItemCategoryList.get(index)
						.getProductIdentifier()));
			}
		}
		else
		{
			vsher.setDisplayedChild(0);

		}

		final TextView tvItemClose = (TextView) dialog.findViewById(R.id.tvItemClose);
		final ImageView imgvMoreItemProduct = (ImageView) dialog.findViewById(R.id.imgvMoreItemProduct);
		if (HomeScreenActivity.sIsNewStamp)
		{
			imgvMoreItemProduct.setImageResource(R.drawable.plus_btn_new);
		}

		tvItemClose.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					dialog.dismiss();
				}
				catch (Exception e)
				{
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		});
		imgvMoreItemProduct.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// mOutHeapSize is a Boolean and is unboxed here, so it must be set before this tap
				// or a NullPointerException is thrown.
				if (mOutHeapSize)
				{
					DialogUtil.showDialog(
							NewEditPhotoActivity.this,
							getString(R.string.error),
							getString(R.string.out_heap_size),
							new DialogUtil.DialogOnClickListener()
							{
								@Override
								public void onOKButtonOnClick()
								{
								}
							});
				}
				else
				{
					if (HttpUtils.internetAvailable(NewEditPhotoActivity.this))
					{
						Boolean login = false;
						// The store is opened only when at least one Google account is on the
						// device. Otherwise the user is asked to install the store app.
						Account[] accounts = AccountManager.get(NewEditPhotoActivity.this).getAccounts();
						for (Account account : accounts)
						{
							if (account.type.equals("com.google"))
							{
								login = true;
							}
						}
						if (login)
						{
							// The new-stamp flag is cleared and the stamp count saved before the
							// store opens. The result comes back with request code 9990.
							HomeScreenActivity.sIsNewStamp = false;
							SharedPreferences.Editor editor = SessionData.getPrefs().edit();
							editor.putInt("number_stamp", HomeScreenActivity.sNumberStamp).commit();
							SessionData.PRODUCT_TYPE = "stamp";
							Intent i = new Intent(NewEditPhotoActivity.this, FeaturedActivity.class);
							startActivityForResult(i, 9990);
						}
						else
						{
							AlertDialog.Builder helpBuilder = new AlertDialog.Builder(NewEditPhotoActivity.this);
							helpBuilder.setTitle(getString(R.string.error));
							helpBuilder.setMessage(getString(R.string.setup_ggPlay));

							// "Yes" button.
							helpBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
							{

								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										startActivity(new Intent(Intent.ACTION_VIEW,
												Uri.parse("market://details?id=")));
									}
									catch (ActivityNotFoundException anfe)
									{
										// If no app handles market links, the same request goes to
										// the web store.
										startActivity(new Intent(Intent.ACTION_VIEW, Uri
												.parse("http://play.google.com/store/apps/details?id=")));
									}
								}
							});

							// "No" button.
							helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener()
							{

								public void onClick(DialogInterface dialog, int which)
								{
								}
							});

							// Remember, create doesn't show the dialog
							AlertDialog helpDialog = helpBuilder.create();
							helpDialog.show();
						}

					}
					else
					{
						DialogUtil
								.showDialog(NewEditPhotoActivity.this, R.string.error, R.string.internet_error_message)
								.show();
					}

				}

				// The picker closes after every branch, including the error ones.
				dialog.dismiss();

			}
		});
		// show can throw if the activity is already finishing, so a failure is logged instead of
		// crashing.
		try
		{
			dialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
