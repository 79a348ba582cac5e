package com.obnorix.ui.newphotos;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.PhotoView;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.SessionData;
import java.util.ArrayList;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

@SuppressLint("NewApi")
public class NewEditPhotoActivity extends BaseActivity {

	public static boolean mIsTemplatePhotoPress = false;

	private String mPhotoDirPath;

	boolean mIsActivityFinish = false;

	private boolean isGetPhoto = false;

	private boolean mPossibleDestroy;
	private PhotoView photoView;
	private TableDraftFile currentDraft;
	public ImageView mImgvPin;

		@Override
		protected void onSaveInstanceState(Bundle outState) {
			
			// Saving state does not mean finishing; only finish() sets this to true.
			mPossibleDestroy = false;

			ALog.e("NewEditPhotoActivity onSaveInstanceState",
					"NewEditPhotoActivity onSaveInstanceState");
			SharedPreferences mPreference = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
			SharedPreferences.Editor edit = mPreference.edit();
			if (currentDraft == null) {
				edit.putBoolean("has_not_loaded_draft", false);
			}else {
				edit.putBoolean("has_not_loaded_draft", true);
			}	
	
			
			if (isGetPhoto) {
				edit.putString("image_path", mPhotoDirPath);
				// Cleared after saving so the path is written only once per fetched photo.
				isGetPhoto = false;
			}

			edit.putInt("phtotoview_width", photoView.getWidth());
			edit.putInt("photoview_height", photoView.getHeight());

			edit.putBoolean("is_edit_photo", SessionData.IS_EDIT_PHOTO);
			// Writes back the value already stored under this key, so the edit leaves it
			// unchanged.
			edit.putBoolean("is_capture_photo",	mPreference.getBoolean("is_capture_photo", false));
			ArrayList<MultiTouchEntity> mImages = photoView.getmImages();
			ALog.e("images size", "" + mImages.size());
			// The draft counts as non-empty when it has background bytes or the photo view holds
			// at least one entity; either is enough.
			if ((currentDraft != null && currentDraft.getBackgroundBytes() != null) || (mImages != null && mImages.size()!=0)) {
				edit.putBoolean("draft_empty", false);
			} else {
				ALog.e("images size", "" + mImages.size()+ " Luu draft");
				edit.putBoolean("draft_empty", true);
			}

			edit.putBoolean("template_photo_press", mIsTemplatePhotoPress);
			// commit() writes synchronously, so the values are stored before the state save
			// continues.
			edit.commit();

			ALog.e("onSaveInstanceState", "onSaveInstanceState: "
					+ mPhotoDirPath);
			super.onSaveInstanceState(outState);
		}

	@Override
	public void finish() {
			ALog.e("finish", "finish finish finish");
			mIsActivityFinish = true;
			mPossibleDestroy = true;
			photoView.destroyDrawingCache();

			BitmapDrawable drawable =  (BitmapDrawable) mImgvPin.getDrawable();
			if (drawable != null) {
				try {
					Bitmap bmp = drawable.getBitmap();
					if (bmp != null) {
						// Frees the pin bitmap's pixels; the pin view must not draw it afterwards.
						bmp.recycle();
					}
				} catch (Exception e1) {
					ALog.e("TAG", "ERROR = " + e1.getMessage());
				}
			}
	
			System.gc();
			super.finish();
		}

	
}
