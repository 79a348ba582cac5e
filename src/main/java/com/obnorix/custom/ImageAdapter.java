/*
 * Shows a grid of preview images and returns the tapped one's file name to the caller. Each cell
 * is inflated once per position, cached in mView and reused on later calls. Its bitmap is decoded
 * off the UI thread by LoadImage. Images come from the assets background folder when no product
 * list is given, and otherwise from the stored preview bytes of the product at the same position.
 */
package com.obnorix.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnorix.R;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.utils.BitmapUtil;
import com.obnorix.utils.SessionData;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
	private Activity mActivity;
	private String[] mFileName;
	private LayoutInflater mInflater;
	private int mLayoutWidth;
	private ArrayList<View> mView;
	private ArrayList<TableItemProduct> mItemProductList;

	public ImageAdapter(Activity activity, ArrayList<TableItemProduct> item_product_list, String[] file_name, int layout_width) {
		mActivity = activity;
		mItemProductList = item_product_list;
		mFileName = file_name;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLayoutWidth = layout_width;
		mView = new ArrayList<View>();
	}

	@Override
	public int getCount() {
		return mFileName.length;
	}

	@Override
	public Object getItem(int position) {
		return mFileName[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		// Cached views are returned as they are, and convertView is never used. Because mView.add
		// inserts at the given position, cells must first be requested in ascending order with no
		// gaps, or add throws IndexOutOfBoundsException.
		if (mView.size()>position) {
			return mView.get(position);
		} else {
			RelativeLayout flView = (RelativeLayout) mInflater.inflate(
					R.layout.grid_bg_items, null);

			final ImageView iv = (ImageView) flView.getChildAt(0);
			// Each cell is the layout width divided by 3.5, with a 3:4 ratio; a width of 1080
			// gives a 308 by 410 cell.
			int width = (int)(mLayoutWidth / 3.5f);
			int height = (int)(width*4/3.0f);
			android.widget.RelativeLayout.LayoutParams lps = new android.widget.RelativeLayout.LayoutParams(width, height);
			iv.setLayoutParams(lps);

			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Returns the file name, not a full path, with is_gallery set to false, and
					// then closes the activity.
					String fileName = mFileName[position];
					Intent i = new Intent();
					i.putExtra("path", fileName);
					i.putExtra("is_gallery", false);
					mActivity.setResult(Activity.RESULT_OK, i);
					mActivity.finish();
				}
			});

			iv.setBackgroundColor(mActivity.getResources().getColor(
					android.R.color.white));
			// Only a weak reference to the ImageView is passed, so the task does not keep the cell
			// alive.
			new LoadImage(mActivity,new WeakReference<ImageView>(iv), position)
					.execute();

			mView.add(position, flView);
			return flView;
		}
	}

	private class LoadImage extends AsyncTask<Void, Void, Bitmap> {
		WeakReference<ImageView> wrImageView;
		int position;
		AssetManager assetManager;

		private LoadImage(Activity activity, WeakReference<ImageView> wrIv,
				int position) {
			wrImageView = wrIv;
			this.position = position;
			assetManager = activity.getAssets();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bmp = null;
			if(mItemProductList==null){
			String folder = "background/";
			InputStream input;
			
				try {
					input = assetManager.open(folder + mFileName[position]);
					int size = input.available();
					byte[] buffer = new byte[size];
					input.read(buffer);
					input.close();
					
					bmp = BitmapUtil.resizePreviewByteBitmap565(buffer);
				} catch (IOException e) {
					// On any error the bitmap stays null, and onPostExecute then sets a null
					// image, leaving the white background.
					ALog.e("TAG", "ERROR = " + e.getMessage());
				} catch(Exception ex){
					ALog.e("TAG", "ERROR = " + ex.getMessage());
				}
			} else{
				try {
					
					// Products are matched to cells by the same position used for mFileName, so
					// the list needs at least getCount() items.
					TableItemProduct itemProduct = mItemProductList.get(position);
					itemProduct.printf();
					
					byte [] previewByte = TableItemProduct.getBytesOfItemById(SessionData.getDb(), itemProduct.getId());
					bmp = BitmapUtil.resizePreviewByteBitmap565(previewByte);
				} catch(Exception ex){
					ALog.e("TAG", "ERROR = " + ex.getMessage());
				}
			}
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			ImageView iv = wrImageView.get();
			if (iv != null) {
				iv.setImageBitmap(result);
			}
			super.onPostExecute(result);
		}
	}
}
