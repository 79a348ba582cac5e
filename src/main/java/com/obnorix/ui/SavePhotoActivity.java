package com.obnorix.ui;

import android.os.AsyncTask;

import com.obnorix.db.table.TableAlbum;
import com.obnorix.ui.base.BaseActivity;

/**
 * The earlier save screen; what remains of it is the task type that NewEditPhotoActivity.saveToAlbum
 * reports its progress to.
 */
public class SavePhotoActivity extends BaseActivity {

	public abstract class SaveToAlbum extends AsyncTask<TableAlbum, Integer, Void> {
		public void doProgress(int percent) {
			publishProgress(percent);
		}
	}
}
