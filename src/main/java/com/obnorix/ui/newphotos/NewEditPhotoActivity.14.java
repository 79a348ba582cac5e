package com.obnorix.ui.newphotos;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.DecodeImageUtil;
import java.io.IOException;
import java.io.InputStream;
import org.lorlatix.multitouch.controller.ImageEntity;

/**
 * Holds the API-level lint warning for executeOnExecutor, which is only reached behind the SDK_INT
 * check.
 */
@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

	private String mCurrItemPath;
	private String[] mFileNames;
	private PhotoView photoView;

	// Lists the item images in assets and fills the item picker dialog with clickable thumbnails.
	private class LoadDefaultItem extends AsyncTask<Void, Void, Void> {

		LoadItemImages loadItemImagesAsync;
		public Dialog dialog;
		
		public LoadDefaultItem(Dialog d) {
			this.dialog = d;
		}
		
		@Override
		protected void onCancelled() {
			// Cancelling this loader also stops the thumbnail task it started. The field is still
			// null if cancellation comes before onPostExecute.
			if(loadItemImagesAsync != null){
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			AssetManager am = getAssets();
			try {
				// If listing fails, mFileNames keeps whatever value it held before.
				mFileNames = am.list("item");
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A cancelled task builds no grid and never starts the thumbnail loader.
			if(!isCancelled()){
				ViewSwitcher vscherItem = (ViewSwitcher) dialog.findViewById(R.id.vscherItem);
				HorizontalScrollView hsvItem = (HorizontalScrollView) dialog.findViewById(R.id.hsv_item);
				TableRow tableRow1 = (TableRow) dialog.findViewById(R.id.tableRow1);
				TableRow tableRow2 = (TableRow) dialog.findViewById(R.id.tableRow2);
				TableRow tableRow3 = (TableRow) dialog.findViewById(R.id.tableRow3);
				tableRow1.setVisibility(View.VISIBLE);
				tableRow2.setVisibility(View.VISIBLE);
				tableRow3.setVisibility(View.VISIBLE);
				
				// Clear the rows first, because the same dialog can be filled again. Otherwise a
				// second load would append a second set of thumbnails.
				tableRow1.removeAllViews();
				tableRow2.removeAllViews();
				tableRow3.removeAllViews();
				
				TextView tvItemClose = (TextView) dialog.findViewById(R.id.tvItemClose);
				tvItemClose.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				
				// One square size is shared by every thumbnail. The margins are in raw pixels.
				TableRow.LayoutParams lps = new TableRow.LayoutParams(
						getResources().getDimensionPixelSize(R.dimen.item_picker_width), 
						getResources().getDimensionPixelSize(R.dimen.item_picker_width));
				lps.setMargins(10, 10, 10, 10);
				
				// Slot k holds the thumbnail for mFileNames[k], so LoadItemImages gets two
				// parallel arrays of equal length. Slots past the last file are never filled,
				// because the column is cut short.
				ImageView[] imageViews = new ImageView[mFileNames.length];
				
				// Items are laid out in columns of three, one per table row
				for(int i=0; i < mFileNames.length; i=i+3){
					
					// Worked example with 7 files: row 1 gets items 0, 3 and 6, row 2 gets 1 and
					// 4, row 3 gets 2 and 5. The grid fills column by column.
					ImageView imgv1 = new ImageView(NewEditPhotoActivity.this);
					// This is the column's first index. The listeners below add 0, 1 or 2 to it,
					// so each one opens the file in its own row.
					final int pos = i;
					imageViews[i] = imgv1;
					imgv1.setLayoutParams(lps);
					imgv1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							// The handler reads mFileNames when the click happens, not the array
							// that was current when the grid was built. Both loader tasks write
							// this same field.
							mCurrItemPath = "item/" + mFileNames[pos];
							
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								ALog.e("Drawable Old", "Height: " + d.getIntrinsicHeight() + " ,Width: " + d.getIntrinsicWidth()); 
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								// The draft is saved off the UI thread, so the click returns as
								// soon as the image is on the PhotoView.
								Thread t = new Thread(runner);
								t.start();
							}
							// If dismissing throws, the error is only logged. The image has
							// already been added by then.
							try {
								dialog.dismiss();
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
						
					});
					
					tableRow1.addView(imgv1);
						
					ImageView imgv2 = new ImageView(NewEditPhotoActivity.this);
					if(i+1 < mFileNames.length){
						imageViews[i+1] = imgv2;
						imgv2.setLayoutParams(lps);
						tableRow2.addView(imgv2);
					}

					imgv2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mCurrItemPath = "item/" + mFileNames[pos +1];
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread t = new Thread(runner);
								t.start();
							}
							try {
								dialog.dismiss();
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
					});
					
					ImageView imgv3 = new ImageView(NewEditPhotoActivity.this);
					if(i+2 < mFileNames.length){
						imageViews[i+2] = imgv3;
						imgv3.setLayoutParams(lps);
						tableRow3.addView(imgv3);
					}
					
					imgv3.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mCurrItemPath = "item/" + mFileNames[pos +2];
							
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread t = new Thread(runner);
								t.start();
							}
							try {
								dialog.dismiss();
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
					});
					
				}
				
				// Each load starts the strip at its first column, even if it was scrolled before.
				hsvItem.scrollTo(0, 0);
				
				// Switches to the second child only after every row is built.
				vscherItem.setDisplayedChild(1);
				
				// Thumbnails are decoded later by this child task, which receives the same array
				// references.
				loadItemImagesAsync = new LoadItemImages(imageViews, mFileNames);
				// From Honeycomb on, execute() runs tasks one at a time. The thread pool lets this
				// loader run alongside other AsyncTasks.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					loadItemImagesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					loadItemImagesAsync.execute();
			}
		}
	}
	
	// Lists the item images in assets and builds clickable thumbnails for the item picker view.
	private class LoadDefaultItemNew extends AsyncTask<Void, Void, Void> {

		LoadItemImages loadItemImagesAsync;
		public View view;
		
		public LoadDefaultItemNew(View v) {
			this.view = v;
		}
		
		@Override
		protected void onCancelled() {
			if(loadItemImagesAsync != null){
				loadItemImagesAsync.cancel(true);
			}
			super.onCancelled();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			AssetManager am = getAssets();
			try {
				mFileNames = am.list("item");
			} catch (IOException e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(!isCancelled()){
				ViewSwitcher vscherItem = (ViewSwitcher) view.findViewById(R.id.vscherItem);
				TextView tvItemClose = (TextView) view.findViewById(R.id.tvItemClose);
				tvItemClose.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try {
							view.setVisibility(View.GONE);
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				});
				
				TableRow.LayoutParams lps = new TableRow.LayoutParams(getResources().getDimensionPixelSize(R.dimen.item_picker_width), 
						getResources().getDimensionPixelSize(R.dimen.item_picker_width));
				lps.setMargins(10, 10, 10, 10);
				
				ImageView[] imageViews = new ImageView[mFileNames.length];
				
				// Same column-of-three indexing as LoadDefaultItem. Slot k of imageViews matches
				// mFileNames[k].
				for(int i=0; i < mFileNames.length; i=i+3){
					
					ImageView imgv1 = new ImageView(NewEditPhotoActivity.this);
					// This is the column's first index. The second and third listeners use pos + 1
					// and pos + 2.
					final int pos = i;
					imageViews[i] = imgv1;
					imgv1.setLayoutParams(lps);
					imgv1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							mCurrItemPath = "item/" + mFileNames[pos];
							
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								ALog.e("Drawable Old", "Height: " + d.getIntrinsicHeight() + " ,Width: " + d.getIntrinsicWidth()); 
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread t = new Thread(runner);
								t.start();
							}
							try {
								// Closing hides the picker view instead of dismissing a dialog.
								// Errors are logged and the added image stays.
								view.setVisibility(View.GONE);
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
						
					});
					
						
					ImageView imgv2 = new ImageView(NewEditPhotoActivity.this);
					if(i+1 < mFileNames.length){
						imageViews[i+1] = imgv2;
						imgv2.setLayoutParams(lps);
					}

					imgv2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mCurrItemPath = "item/" + mFileNames[pos +1];
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread t = new Thread(runner);
								t.start();
							}
							try {
								view.setVisibility(View.GONE);
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
					});
					
					ImageView imgv3 = new ImageView(NewEditPhotoActivity.this);
					if(i+2 < mFileNames.length){
						imageViews[i+2] = imgv3;
						imgv3.setLayoutParams(lps);
					}
					
					imgv3.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mCurrItemPath = "item/" + mFileNames[pos +2];
							
							InputStream is = null;
							try {
								is = getResources().getAssets().open(mCurrItemPath);
							} catch (IOException e) {
								e.printStackTrace();
							}
							Drawable d = DecodeImageUtil.decodeStreamToDrawble(is, getResources());
							if(d != null){
								photoView.addImage(d, ImageEntity.ImageEntityType.ITEM, mCurrItemPath);
								Runnable runner = new Runnable() {
									
									@Override
									public void run() {
										saveImageItemDraft();
									}
								};
								Thread t = new Thread(runner);
								t.start();
							}
							try {
								view.setVisibility(View.GONE);
							} catch (Exception e) {
								ALog.e("TAG", "ERROR = " + e.getMessage());
							}
						}
					});
					
				}
				
				vscherItem.setDisplayedChild(1);
				
				// The thumbnail task is kept so onCancelled can cancel it too.
				loadItemImagesAsync = new LoadItemImages(imageViews, mFileNames);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					loadItemImagesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else
					loadItemImagesAsync.execute();
			}
		}
	}
	
}
