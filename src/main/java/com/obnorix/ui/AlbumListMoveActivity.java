/*
 * Lets the user choose a target album for a set of files and moves them all there. A loader task
 * reads every album except the draft and lists them. Tapping one starts a second task that writes
 * the new album id onto each file, then returns RESULT_OK. Leaving any other way returns
 * RESULT_CANCELED.
 */
package com.obnorix.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.AlbumCustomList;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableFile;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.SessionData;

import java.util.ArrayList;

public class AlbumListMoveActivity extends BaseActivity {

	private ArrayList<TableAlbum> mAlbums;
	private ListView mLvAlbum;
	private AlbumCustomList mAdapter;

	private ArrayList<Integer> mListFileId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_screen_list_for_move);

		// Despite the extra's name, these ids are used as file ids: MoveToAlbum writes each one's
		// album id.
		mListFileId = getIntent().getIntegerArrayListExtra("list_selected_album");

		mLvAlbum = (ListView) findViewById(R.id.lvAlbum);

		loadObnoRixAlbum();
	}

	@Override
	protected void onResume() {
		TableAlbum.updateDefaultAndDraftName(SessionData.getWriteableDb(), this);
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
		// Every close, including the ones after a move or a cancel, plays the slide-out
		// transition.
		this.overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
	}

	private void loadObnoRixAlbum() {
		new AlbumDownLoader(this).execute();

	}

	// some ui processing.
	@Override
	public void onBtnBackClick(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// The cancelled result is set before finishing, so the caller sees RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		finish();
		super.onBackPressed();
	}

	/**
	 * Background Async Task to load all albums except the draft from the database
	 * */
	private class AlbumDownLoader extends AsyncTask<Integer, String, String> {

		private ProgressDialog pDialog;
		private Context mContext;

		public AlbumDownLoader(Context context) {
			mContext = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage(mContext.getString(R.string.loadingAlbumMessage));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			if (!pDialog.isShowing()) {
				pDialog.show();
			}
		}

		@Override
		protected String doInBackground(Integer... args) {
			// The draft album is excluded, so files can only be moved into regular albums.
			mAlbums = TableAlbum.getAllAlbumsWithoutDraft(SessionData.getReadableDb());
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

			mAdapter = new AlbumCustomList(mContext,
					R.layout.album_screen_item_list_new, mAlbums);
			
			mLvAlbum.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			
			mLvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped row's position indexes mAlbums directly, because this list has no
					// footer.
					new MoveToAlbum().execute(mAlbums.get(position).getId());
				}
			});

			try {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

		}
	}

	private class MoveToAlbum extends AsyncTask<Integer, Void, Void> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(AlbumListMoveActivity.this);
			dialog.setMessage(getResources().getString(R.string.moving_text));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Integer... params) {
			int albumId = params[0];

			// One database update per file id, all to the same album id taken from the single
			// parameter.
			for (int fileId : mListFileId) {
				TableFile.updateAlbumId(SessionData.getWriteableDb(), fileId, albumId);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dialog.dismiss();
			// The result is set only after every update has run, and then the screen closes.
			setResult(RESULT_OK);
			finish();
			super.onPostExecute(result);
		}
	}
}
