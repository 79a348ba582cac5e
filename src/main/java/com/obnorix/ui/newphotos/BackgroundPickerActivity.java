/*
 * Activity for choosing a background. It shows a horizontal strip of categories read from the
 * database, a grid of the selected category's products, and actions for the gallery and the
 * featured shop. onCreate starts LoadBackgroundCategory, whose result feeds
 * initBackgroundCategory. That method builds the strip and passes product loads to
 * loadBackgroundCategoryAsync, which cancels the previous load before starting the next.
 * mCurrentBackgroundCategoryIndex holds the selected strip position, so clicking the selected item
 * again does nothing. A gallery pick goes back to the caller as a file path, and returning from
 * the shop rebuilds the strip.
 */
package com.obnorix.ui.newphotos;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.ImageAdapter;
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

import java.io.IOException;
import java.util.ArrayList;

/**
 * Background Grid View
 *
 */
public class BackgroundPickerActivity  extends BaseActivity {

    /**
     * Filled off the main thread by LoadBackgroundCategory and null until then. It is read again
     * when building the strip and on each click.
     */
    private ArrayList<TableItemCategory> mBackgroundCategoryList = null;
	/**
	 * A strip position, not a list index: categories take positions 0 to size-1 in reverse list
	 * order, and showDefaultBackground uses size.
	 */
	private int mCurrentBackgroundCategoryIndex = 0;
	private GridView mGrvBackgroundPicker;
	private LinearLayout mLlHsvBackgroundPicker;
	private ViewSwitcher mVsherBackgroundPicker;
	/**
	 * Request codes that onActivityResult uses to tell the two launched activities apart.
	 */
	private static int GET_BACKGROUND_GALLERY_REQUEST_CODE = 1000;
	private static int VIEW_FEATURE_REQUEST_CODE = 1001;
	private ImageAdapter mImageAdapter;

	/**
	 * Child indexes of the ViewSwitcher: the progress view and the grid.
	 */
	private final int PROGRESS_VIEW = 0;
	private final int LISTVIEW_VIEW = 1;
	/**
	 * Names passed to ImageAdapter with the product list, one per product in the same order.
	 */
	private String[] mFileName;
    /**
     * The product load currently running, kept so the next one can cancel it.
     */
    private AsyncTask<Void, Void, Void> mLoadBackgroundCategoryAsync;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_background_picker);

		ImageView buy = (ImageView) findViewById(R.id.imgvBuyBackgroundPicker);
		// The add-button icon changes when the home screen has flagged new backgrounds;
		// viewFeature clears that flag.
		if (HomeScreenActivity.sIsNewBackground){
			buy.setImageResource(R.drawable.plus_btn_new);
		}

        mGrvBackgroundPicker = (GridView) findViewById(R.id.grvBackgroundPicker);
        mLlHsvBackgroundPicker = (LinearLayout) findViewById(R.id.llHsvBackgroundPicker);
		mVsherBackgroundPicker = (ViewSwitcher) findViewById(R.id.vsherBackgroundPicker);

		new LoadBackgroundCategory().execute();
	}

    /**
     * Requests a garbage collection once the activity finishes; the VM may ignore the request.
     */
    public void finish() {
        super.finish();
        System.gc();  //call garbage collector
    }

	private class LoadBackgroundCategory extends AsyncTask<Void, Void, Void>{
        ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			SessionData.PRODUCT_TYPE = "background";
            dialog = new ProgressDialog(BackgroundPickerActivity.this);
            dialog.setMessage(getResources().getString(R.string.loading));
            // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Category rows without image bytes; initBackgroundCategory fetches each category's
			// bytes one at a time.
			mBackgroundCategoryList = TableItemCategory.getAllItemCategoriesWithoutBytes(SessionData.getReadableDb());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A failure to dismiss is only logged, so the strip is still built.
			try {
				dialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = "+e.getMessage());
			}
			initBackgroundCategory();
		}

	}
	
	/**
	 * Builds the category strip from mBackgroundCategoryList, then starts loading the products of
	 * the last category, which ends up first in the strip.
	 */
	private void initBackgroundCategory() {
		//Default category
        ImageView defaultImageView = new ImageView(BackgroundPickerActivity.this);
        int width = getResources().getDimensionPixelSize(R.dimen.item_picker_width);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, width);
        defaultImageView.setLayoutParams(layoutParams);
        defaultImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int paddingValue = getResources().getDimensionPixelSize(R.dimen.small_padding);
        defaultImageView.setPadding(0, paddingValue, 0, paddingValue);
        Drawable drawable = null;
		try{
			drawable = getResources().getDrawable(R.drawable.background_default_category);
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
        Bitmap bitmap = EncodeImageUtil.drawableToBitmap(drawable);
        defaultImageView.setImageBitmap(bitmap);
        defaultImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefaultBackground(v);
            }
        });
        if(mBackgroundCategoryList != null && mBackgroundCategoryList.size() > 0){
            // Each view is inserted at index 0, so with 3 categories the strip shows categories 2,
            // 1, 0 from the left.
            for (int i = 0; i < mBackgroundCategoryList.size(); i++) {
                final int position = i;
                final TableItemCategory category = mBackgroundCategoryList.get(i);
                // Reads this category's image bytes from the database and resizes them for a
                // preview, on the main thread.
                Bitmap categoryBitmap = BitmapUtil.resizePreviewByte(TableItemCategory.getBytesOfCategoryById(SessionData.getDb(), category.getId()));

                ImageView categoryImageView = new ImageView(BackgroundPickerActivity.this);
                categoryImageView.setLayoutParams(layoutParams);
                categoryImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                categoryImageView.setPadding(0, paddingValue,  0, paddingValue);

                // The stored preview is set first; the identifier check below then replaces it
                // with the bundled image for one fixed identifier.
                categoryImageView.setImageBitmap(categoryBitmap);

                // The default category uses the bundled image
                if(category.getProductIdentifier() != null && category.getProductIdentifier().equals("%7B24E84993-237E-495E-78EE-665E776AE05D%7D"))
                    categoryImageView.setImageResource(R.drawable.background_default_category);

                categoryImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Views are added at the front, so the index runs in reverse
                        int onClickedIndex  = mBackgroundCategoryList.size() - position -1;
                        // With 3 categories, category 0 sits at strip position 2 and gets 3 - 0 -
                        // 1 = 2. A click on the selected position is ignored. Otherwise every
                        // child gets the unselected colour, this view gets the selected one, and
                        // this category's products are loaded.
                        if(mCurrentBackgroundCategoryIndex != onClickedIndex){
                            ALog.e("BackgroundPickerActivity","showDefaultBackground__onClickedIndex: " + onClickedIndex);
                            mCurrentBackgroundCategoryIndex = onClickedIndex;
                            for (int j = 0; j < mLlHsvBackgroundPicker.getChildCount(); j++) {
                                mLlHsvBackgroundPicker.getChildAt(j).setBackgroundColor(Color.parseColor("#555555"));
                            }
                            v.setBackgroundColor(Color.parseColor("#4C4C4C"));
                            loadBackgroundCategoryAsync(new LoadBackgroundProduct(category.getId()));
                        }
                    }
                });
                mLlHsvBackgroundPicker.addView(categoryImageView, 0);
            }
            // The last category sits at strip position 0, which matches the starting value of
            // mCurrentBackgroundCategoryIndex.
            int index =  mBackgroundCategoryList.size()-1;
            loadBackgroundCategoryAsync(new LoadBackgroundProduct(mBackgroundCategoryList.get(index).getId()));
        }
        // Gives position 0 the selected colour and every other child the unselected one.
        for (int j = 0; j < mLlHsvBackgroundPicker.getChildCount(); j++) {
            if(j == 0) mLlHsvBackgroundPicker.getChildAt(j).setBackgroundColor(Color.parseColor("#4C4C4C"));
            else mLlHsvBackgroundPicker.getChildAt(j).setBackgroundColor(Color.parseColor("#555555"));
        }
	}

    /**
     * Cancels the previous load with interruption unless it is already cancelled, then runs the
     * given task. Each call needs a new task because an AsyncTask can execute only once. A
     * cancelled task gets onCancelled instead of onPostExecute, so its list does not replace the
     * grid.
     */
    private void loadBackgroundCategoryAsync(AsyncTask<Void, Void, Void> loadBackgroundProductAsync){
        if (mLoadBackgroundCategoryAsync != null && !mLoadBackgroundCategoryAsync.isCancelled()){
            mLoadBackgroundCategoryAsync.cancel(true);
        }

        mLoadBackgroundCategoryAsync = loadBackgroundProductAsync;
        mLoadBackgroundCategoryAsync.execute();
    }

    /**
     * Loads one category's products into the grid and shows the progress view while it runs.
     */
    private class LoadBackgroundProduct extends AsyncTask<Void, Void, Void>{
        public int id;
        public LoadBackgroundProduct(int cateId) {
            this.id = cateId;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mVsherBackgroundPicker.setDisplayedChild(PROGRESS_VIEW);
        }
        private ArrayList<TableItemProduct> backgroundProductList;
        @Override
        protected Void doInBackground(Void... params) {
            // Products without image bytes. The loop below removes null rows and names containing
            // thumbnails, walking from the end so each removal shifts only rows already checked.
            backgroundProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), id);
            // Drop thumbnail entries
            for (int i=backgroundProductList.size()-1; i >= 0; i--) {
                final TableItemProduct product = backgroundProductList.get(i);
                if(product == null || product.getName().contains("thumbnails")){
                    backgroundProductList.remove(i);
                }
            }
            // Builds one name per kept product from a fixed prefix plus its id, in list order, so
            // mFileName and the list match by index.
            ArrayList<String> fileNameTemp = new ArrayList<String>();
            for (int i = 0; i < backgroundProductList.size(); i++) {
                TableItemProduct product = backgroundProductList.get(i);
                fileNameTemp.add("__ITEMDOWNLOADEDPREFIX"+product.getId());
            }
            mFileName = fileNameTemp.toArray(new String[fileNameTemp.size()]);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The grid's current width goes to the adapter together with the list and the names.
            mImageAdapter = new ImageAdapter(BackgroundPickerActivity.this, backgroundProductList, mFileName, mGrvBackgroundPicker.getWidth());
            mGrvBackgroundPicker.setAdapter(mImageAdapter);
            mImageAdapter.notifyDataSetChanged();
			mVsherBackgroundPicker.setDisplayedChild(LISTVIEW_VIEW);
        }
    }

	private class LoadDefaultBgImages extends AsyncTask<Void, Void, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mVsherBackgroundPicker.setDisplayedChild(PROGRESS_VIEW);
		}

		@Override
		protected Void doInBackground(Void... params) {
			AssetManager am = getAssets();
			try {
				mFileName = am.list("background");
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = "+e.getMessage());
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mImageAdapter = new ImageAdapter(BackgroundPickerActivity.this, null, mFileName, mGrvBackgroundPicker.getWidth());
			mGrvBackgroundPicker.setAdapter(mImageAdapter);
			mImageAdapter.notifyDataSetChanged();
			mVsherBackgroundPicker.setDisplayedChild(LISTVIEW_VIEW);
		}
	}

	/**
	 * Opens the featured shop only when there is network access and at least one account of type
	 * com.google on the device. Without such an account it offers to open the store listing, and
	 * without network it shows an error dialog.
	 */
	public void viewFeature(View view) {

        if(HttpUtils.internetAvailable(BackgroundPickerActivity.this)){
            // A Google account is required to open the shop
            Boolean haveGPlus = false;
            Account[] androidAccounts = AccountManager.get(this).getAccounts();
            for (Account account : androidAccounts) {
                if (account.type.equals("com.google")) {
                    haveGPlus = true;
                }
            }

            // Clears the new-background flag and saves HomeScreenActivity.sNumberBackground under
            // number_background before opening the shop for a result.
            if(haveGPlus){
                HomeScreenActivity.sIsNewBackground = false;
                SharedPreferences.Editor editor = SessionData.getPrefs().edit();
                editor.putInt("number_background", HomeScreenActivity.sNumberBackground);
                editor.commit();

                SessionData.PRODUCT_TYPE = "background";
                Intent intent = new Intent(this, FeaturedActivity.class);
                startActivityForResult(intent, VIEW_FEATURE_REQUEST_CODE);
            }else{
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);
            helpBuilder.setTitle(getString(R.string.error));
            helpBuilder.setMessage(getString(R.string.setup_ggPlay));
            helpBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Tries the market: scheme first and falls back to the web address when no
                        // activity can handle it.
                        startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("market://details?id=")));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent("android.intent.action.VIEW",
                                Uri.parse("http://play.google.com/store/apps/details?id=")));
                    }
                }
            });

            helpBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                // No only closes the dialog.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            AlertDialog helpDialog = helpBuilder.create();
            helpDialog.show();
            }
        }else{
            DialogUtil.showDialog(BackgroundPickerActivity.this, R.string.error, R.string.internet_error_message).show();
        }
	}

	/**
	 * Picks an image from external storage; the result arrives in onActivityResult with
	 * GET_BACKGROUND_GALLERY_REQUEST_CODE.
	 */
	public void getFromGallery(View view) {
		Intent intent = new Intent(android.content.Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, GET_BACKGROUND_GALLERY_REQUEST_CODE);
	}

	/**
	 * Selects the default item. Its strip position is the category count (0 while the list is
	 * null), one past the last category. Unlike a category click, it loads no products.
	 */
	public void showDefaultBackground(View view) {
		int onClickedIndex = (null != mBackgroundCategoryList) ? mBackgroundCategoryList.size() : 0;
        if(mCurrentBackgroundCategoryIndex != onClickedIndex) {
            ALog.e("BackgroundPickerActivity","showDefaultBackground__onClickedIndex: " + onClickedIndex);
            mCurrentBackgroundCategoryIndex = onClickedIndex;
            for (int i = 0; i < mLlHsvBackgroundPicker.getChildCount(); i++) {
                mLlHsvBackgroundPicker.getChildAt(i).setBackgroundColor(Color.parseColor("#555555"));
            }
            view.setBackgroundColor(Color.parseColor("#4C4C4C"));
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Looks up the picked image's file path in the DATA column. The path stays null if the
		// cursor is null or empty or lacks the column, and the caller still gets RESULT_OK with
		// is_gallery set.
		if (requestCode == GET_BACKGROUND_GALLERY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			String picturePath = null;
			if (cursor != null) {
				try {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (cursor.moveToFirst() && columnIndex >= 0) {
						picturePath = cursor.getString(columnIndex);
					}
				} finally {
					cursor.close();
				}
			}
			Intent intent = new Intent();
			intent.putExtra("path", picturePath);
			intent.putExtra("is_gallery", true);
			setResult(RESULT_OK, intent);
			finish();
		}
		// Runs for any result code: it removes every strip child except the last, resets the
		// selection to position 0 and reloads the categories from the database.
		if (requestCode == VIEW_FEATURE_REQUEST_CODE) {
			mLlHsvBackgroundPicker.removeViews(0, mLlHsvBackgroundPicker.getChildCount() - 1);
			mCurrentBackgroundCategoryIndex = 0;
			new LoadBackgroundCategory().execute();
		}
	}
}
