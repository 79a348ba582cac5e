/*
 * Shows the user's albums in a drag-sortable list and keeps each album's stored index in step with
 * the row order. An AlbumDownLoader task reads the albums ordered by index on a background thread,
 * then builds the adapter and wires up dragging on the main thread. Dropping a row shifts the
 * indexes of the albums in between, in both the database and the adapter. An edit mode swaps the
 * draft row and the create-new footer for delete buttons and a restore button. When the activity
 * is opened with the from_print_combini flag, it hides editing and album creation and forwards the
 * caller's photo lists to the next screen.
 */
package com.obnorix.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.mediation.amoad.AMoAdExtras;
import com.google.ads.mediation.imobile.IMobileExtras;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.AlbumCustomList;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.SessionData;

import java.util.ArrayList;
import java.util.Locale;

public class AlbumActivityNew extends BaseActivity {

	private AdView mAdView;
	private AlbumCustomList mAdapter;
	/**
	 * Assigned by the loader on its background thread and then passed to the adapter; restore and
	 * album creation change this same list in place and then notify the adapter.
	 */
	private ArrayList<TableAlbum> mAlbums;
	private Button mBtnEdit, mBtnRestore;
	private DragSortListView mLvDrag;
	private RelativeLayout mRlTitleBar, mRlCreateNew;
	/**
	 * Print mode, read once from the launching intent; it hides editing and creation and changes
	 * where a tapped album leads.
	 */
	private boolean mFromPrintCombini = false;

	/**
	 * Moves the dragged album to the target row. Each album between the two rows moves one step
	 * toward the gap, and the dragged album takes the target's old index.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		public void drop(int from, int to) {
			if (from != to) {
				ALog.i("onDrop", "drop from:" + from + " to:" + to);

				TableAlbum itemFrom = mAdapter.getItem(from);
				TableAlbum itemTo = mAdapter.getItem(to);
				// Captured before the shift below, because in the downward case that loop also
				// decrements itemTo's in-memory index.
				int itemToIndex = itemTo.getIndex();
				SQLiteDatabase db = SessionData.getWriteableDb();
				// Dragged downward. For example, dragging from row 1 to row 3 decrements the
				// stored index of the albums fetched for the range above the dragged item's index,
				// then decrements rows 2 and 3 in memory.
				if (from < to) {
					ArrayList<TableAlbum> listAlbum = TableAlbum
							.getAlbumsBetweenIndex(db, itemFrom.getIndex() + 1, itemTo.getIndex() + 1);
					for(TableAlbum album : listAlbum){
						ALog.i("album acti", album.getName() + "-- index drop:" + album.getIndex());
						TableAlbum.updateIndexAlbum(db, album.getId(), album.getIndex() - 1);
					}
					// Mirrors the database shift on the adapter's items so their in-memory indexes
					// match the rows just written.
					for (int i = from + 1; i <= to; i++)
						mAdapter.getItem(i)
								.setIndex(mAdapter.getItem(i).getIndex() - 1);
				} else {
					// Dragged upward: the albums in the range from the target's index to the
					// dragged item's index move one step down, each getting index + 1.
					ArrayList<TableAlbum> listAlbum = TableAlbum
							.getAlbumsBetweenIndex(db, itemTo.getIndex(), itemFrom.getIndex());
					for(TableAlbum album : listAlbum){
						ALog.i("album acti", album.getName() + "-- index drop:" + album.getIndex());
						TableAlbum.updateIndexAlbum(db, album.getId(), album.getIndex() + 1);
					}
					for (int i = to; i < from; i++)
						mAdapter.getItem(i)
								.setIndex(mAdapter.getItem(i).getIndex() + 1);
				}
				ALog.e(
						"",
						"from:" + itemFrom.getName() + "-" + itemFrom.getIndex()
								+ "|| to:" + itemTo.getName() + "-"
								+ itemToIndex);
				// This write comes after the shift, so it wins over any change the range update
				// made to the dragged row itself.
				TableAlbum.updateIndexAlbum(db, itemFrom.getId(), itemToIndex);
				itemFrom.setIndex(itemToIndex);
				
				// Updates the adapter's order to match the new indexes, and clears any delete
				// buttons that were showing.
				mAdapter.remove(itemFrom);
				mAdapter.insert(itemFrom, to);
				mAdapter.clearListDeleteBtn();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_screen_new);
		mFromPrintCombini = getIntent().getBooleanExtra("from_print_combini", false);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View footerView = inflater.inflate(R.layout.footer_view_of_album_list,
				null, false);
		
		mLvDrag = (DragSortListView) findViewById(R.id.lvDragSort);
		mRlTitleBar = (RelativeLayout) findViewById(R.id.rlTitleBar);
		mBtnEdit = (Button) findViewById(R.id.btnEdit);
		mRlCreateNew = (RelativeLayout) footerView
				.findViewById(R.id.rlAlbumCreateNew);
		mBtnRestore = (Button) footerView.findViewById(R.id.btnRestoreAlbum);

		// The footer holds the create-new row and the restore button, so it is added whatever the
		// mode, even though print mode hides the create-new row.
		mLvDrag.addFooterView(footerView);
		if (mFromPrintCombini){
			mBtnEdit.setVisibility(View.INVISIBLE);
			mRlCreateNew.setVisibility(View.GONE);
			//set title bar for print musubi
			int printSelected = getSharedPreferences("obnorix prefs", MODE_PRIVATE).getInt("print_type_key", 0);
			// Print type 18 gets a 60dp title bar converted with the screen density, a different
			// title, and a button that starts TemplateScreenActivity with the caller's photo and
			// front-resource lists.
			if (printSelected == 18){
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(60f * getResources().getDisplayMetrics().density));
				mRlTitleBar.setLayoutParams(param);
				((TextView)findViewById(R.id.tx_AlbumScreen_AlbumName)).setText(R.string.print_musubi_choose_collage_title);
				ImageButton btnCreatePhoto = (ImageButton)findViewById(R.id.btn_musubi_create_photo);
				btnCreatePhoto.setVisibility(View.VISIBLE);
				btnCreatePhoto.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(AlbumActivityNew.this, TemplateScreenActivity.class);						
						intent.putExtra("from_print_combini", mFromPrintCombini);
						intent.putIntegerArrayListExtra("list_photo_id", getIntent().getIntegerArrayListExtra("list_photo_id"));
						intent.putIntegerArrayListExtra("list_front_res", getIntent().getIntegerArrayListExtra("list_front_res"));
						startActivity(intent);						
					}
				});
				
			}
		}
		
		// Tints the create-new row on press and move, and removes the tint on release.
		mRlCreateNew.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mRlCreateNew.getBackground()
							.setColorFilter(
									Color.parseColor("#B7B2B0"),
									PorterDuff.Mode.MULTIPLY);
					break;
				case MotionEvent.ACTION_UP:
					mRlCreateNew.getBackground().clearColorFilter();
					break;
				case MotionEvent.ACTION_MOVE:
					mRlCreateNew.getBackground()
							.setColorFilter(
									Color.parseColor("#B7B2B0"),
									PorterDuff.Mode.MULTIPLY);
					break;
				}
				// Returning false leaves the event unconsumed, so the row's own click handling
				// still runs.
				return false;
			}
		});

		loadObnoRixAlbum();

		// ADMOB LOAD ADS
		if (!getResources().getConfiguration().locale.equals(Locale.TAIWAN)) {
			// Ads are set up only when the locale is not Taiwan; otherwise mAdView stays null and
			// the lifecycle methods skip it.
			mAdView = (AdView) findViewById(R.id.adMobView);
			mAdView.setVisibility(View.VISIBLE);
			Bundle bundle = new Bundle();
			bundle.putString("apiKey", getResources().getString(R.string.nend_id_album_screen_apikey));
			bundle.putString("spotId", getResources().getString(R.string.nend_id_album_screen_spotid));
			IMobileExtras iMobileExtras = new IMobileExtras();
			AMoAdExtras amoadExtras = new AMoAdExtras();
			AdRequest request = new AdRequest.Builder()
			.addNetworkExtras(amoadExtras)
			.addNetworkExtras(iMobileExtras)
			.build();
			mAdView.loadAd(request);

		}
	}

	@Override
	protected void onResume() {
		if (mAdView != null)
			mAdView.resume();
		
		// Runs on every resume, so the default and draft album names are refreshed each time the
		// screen returns to the front.
		TableAlbum.updateDefaultAndDraftName(SessionData.getWriteableDb(), this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mAdView != null)
			mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mAdView != null)
			mAdView.destroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result whose extras set editedAlbum causes the whole list to be reloaded.
		if (data != null) {
			Bundle extras = data.getExtras();
			if (extras.getBoolean("editedAlbum"))
				loadObnoRixAlbum();
		}
	}

	private void loadObnoRixAlbum() {
		// The load is asynchronous: mAlbums stays unset until the task's background step has run.
		new AlbumDownLoader(this).execute();

		final AlbumActivityNew activity = this;
		// on Select Item event
		mLvDrag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos,
					long id) {
				// Positions at or past the album count belong to the footer row, so taps on them
				// are ignored.
				if (pos < mAlbums.size()) {
					TableAlbum album = mAlbums.get(pos);
					ALog.i("listview album click", "album:" + album.getName());
					Intent i = new Intent(activity, AlbumDetailActivityNew.class);
					i.putExtra("id", album.getId());
					i.putExtra("name", album.getName());
					// In print mode the album detail screen gets the print lists: list_divide only
					// for print type 16 and list_front_res only for type 18. It is started without
					// a result.
					if (mFromPrintCombini){
						int printSelected = getSharedPreferences("obnorix prefs", MODE_PRIVATE).getInt("print_type_key", 0);
						i.putExtra("from_print_combini", true);
						i.putIntegerArrayListExtra("list_photo_id", getIntent().getIntegerArrayListExtra("list_photo_id"));
						if(printSelected == 16)
							i.putIntegerArrayListExtra("list_divide", getIntent().getIntegerArrayListExtra("list_divide"));
						if(printSelected == 18)
							i.putIntegerArrayListExtra("list_front_res", getIntent().getIntegerArrayListExtra("list_front_res"));
						startActivity(i);
					}
					else{
						// Request code 0, so onActivityResult can reload the list after the detail
						// screen reports an edit.
						activity.startActivityForResult(i, 0);
					}
				}
			}
		});
	}

	// some ui processing
	@Override
	public void onBtnBackClick(View v) {
		finish();
	}

	/**
	 * Clears the deleted flag on every deleted album in the background, then replaces the list if
	 * at least one was restored.
	 */
	public void onBtnRestoreClick(View v) {
		new AsyncTask<Void, Void, Void>() {
			ProgressDialog dialog;
			boolean isRestored = false;
			ArrayList<TableAlbum> albums;
			protected void onPreExecute() {
				dialog = new ProgressDialog(AlbumActivityNew.this);
				dialog.setMessage(getResources().getString(R.string.restoring));
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				
				super.onPreExecute();
			};
			@Override
			protected Void doInBackground(Void... params) {
				// isRestored ends up true only if this loop wrote at least one album, so an empty
				// result skips the reload and leaves the list untouched.
				ArrayList<TableAlbum> deletedAlbums = TableAlbum.getDeletedAlbums(SessionData.getWriteableDb());
				for(TableAlbum album : deletedAlbums){
					album.setIsDelete(false);
					TableAlbum.updateAlbum(SessionData.getWriteableDb(), album);
					isRestored = true;
				}
				
				if(isRestored){
					albums = TableAlbum
							.getAllAlbumsOrderIndex(SessionData.getReadableDb());
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				dialog.dismiss();
				if(isRestored){
					// The list that the adapter shows changes on the main thread.
					mAlbums.clear();
					mAlbums.addAll(albums);
					// The first album in index order is passed to the adapter as the draft and
					// then removed from view. The restore button is only visible in edit mode,
					// where the draft is hidden.
					mAdapter.setDraftAlbum(mAlbums.get(0));
					mAdapter.removeDraft();
					mAdapter.clearListDeleteBtn();
					mAdapter.notifyDataSetChanged();
				}
				super.onPostExecute(result);
			}
		}.execute();
		
	}
	
	public void onBtnEditClick(View v) {
		mLvDrag.invalidateViews();
		// The mode is read from the button's current label: the Edit label means the screen enters
		// edit mode, and any other label means it leaves it.
		if (mBtnEdit.getText().equals(
				getResources().getString(R.string.btStr_AlbumPhoto_Edit))) {
			// Entering edit mode: delete buttons appear, the draft row is taken out, the first two
			// children of the title bar are hidden, and the footer swaps create-new for restore.
			mAdapter.showDeleteButton();
			mAdapter.setShowDeleteBtn(true);
			mAdapter.removeDraft();
			
			mRlTitleBar.setBackgroundResource(R.drawable.album_title_bar_delete);
			mRlTitleBar.getChildAt(0).setVisibility(View.INVISIBLE);
			mRlTitleBar.getChildAt(1).setVisibility(View.INVISIBLE);
			
			mBtnEdit.setBackgroundResource(R.drawable.edit_btn_save);
			mBtnEdit.setText(getResources().getString(R.string.done));
			mRlCreateNew.setVisibility(View.GONE);
			mBtnRestore.setVisibility(View.VISIBLE);
		} else {
			// save state

			mAdapter.hideDeleteButton();
			// Leaving edit mode reverses each step above and puts the draft back into the list.
			mAdapter.setShowDeleteBtn(false);
			mAdapter.addDraftToList();
			mRlTitleBar.setBackgroundResource(R.drawable.album_title_bar);
			mRlTitleBar.getChildAt(0).setVisibility(View.VISIBLE);
			mRlTitleBar.getChildAt(1).setVisibility(View.VISIBLE);
			
			mBtnEdit.setBackgroundColor(Color.TRANSPARENT);
			mBtnEdit.setText(getResources().getString(R.string.btStr_AlbumPhoto_Edit));
			mRlCreateNew.setVisibility(View.VISIBLE);
			mBtnRestore.setVisibility(View.GONE);
		}
	}

	public void onBtnCreateNewAlbum(View v) {
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(R.layout.dialog_create_albumname);
		dialog.show();
		final EditText etAlbumName = (EditText) dialog.findViewById(R.id.etAlbumName);

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the soft keyboard open for the name field; both dialog buttons hide it again
		// before dismissing.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		Button cancelBtn = (Button) dialog.findViewById(R.id.btnDialogCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(etAlbumName.getWindowToken(), 0);
				dialog.dismiss();
			}
		});

		Button saveBtn = (Button) dialog.findViewById(R.id.btnDialogSave);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addNewAlbum(etAlbumName);
				imm.hideSoftInputFromWindow(etAlbumName.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
	}

	public void addNewAlbum(EditText etAlbum) {

		String albumName = etAlbum.getText().toString().trim();
		// A name that already exists gives an error dialog. Only a non-empty, new name is
		// inserted, and an empty one is silently ignored.
		if(TableAlbum.isExistAlbum(SessionData.getWriteableDb(), albumName))
			DialogUtil.showDialog(this, R.string.error,
					R.string.mes_album_existed);
		else if (!albumName.isEmpty()) {
			TableAlbum newAlbum = new TableAlbum();
			newAlbum.setName(albumName);
			newAlbum.setIsDefault(false);
			newAlbum.setIsDraft(false);
			int albumId = -1;
			try {
				// The insert result is cast to int, and only a value above -1 adds the stored row,
				// read back by that id, to the end of the list.
				albumId = (int) TableAlbum.insertAlbum(SessionData.getWriteableDb(), newAlbum);				
				if (albumId > -1) {
					mAlbums.add(TableAlbum.getAlbumById(SessionData.getWriteableDb(), albumId));
					mAdapter.clearListDeleteBtn();
					mAdapter.notifyDataSetChanged();
				} 

			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etAlbum.getWindowToken(), 0);
			// Sent after any non-empty new name, whether or not the insert succeeded.
			AnalyticUtils.sendEvent("AlbumActivityNew", "NewAlbumCreated ", "Done", 1L);
		}
	}

	/**
	 * Shows a progress dialog that cannot be cancelled while the albums load. The adapter, the
	 * drop listener and the drag controller are set up only after loading, on the main thread.
	 */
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
			mAlbums = TableAlbum
					.getAllAlbumsOrderIndex(SessionData.getReadableDb());	
			return null;
		}

		@Override
		protected void onPostExecute(String file_url) {

			// The adapter is built over the same mAlbums list that later in-place changes modify.
			mAdapter = new AlbumCustomList(mContext,
					R.layout.album_screen_item_list_new, mAlbums);
			mLvDrag.setAdapter(mAdapter);
			mAdapter.clearListDeleteBtn();
			mAdapter.notifyDataSetChanged();
			mLvDrag.setDropListener(onDrop);

			// Dragging starts only from the view with id ivDragAlbum inside a row. Removing rows
			// is off and sorting is on, and the controller acts as both the float-view manager and
			// the touch listener.
			DragSortController controller = new DragSortController(mLvDrag);
			controller.setDragHandleId(R.id.ivDragAlbum);
			controller.setRemoveEnabled(false);
			controller.setSortEnabled(true);
			controller.setDragInitMode(0);

			mLvDrag.setFloatViewManager(controller);

			mLvDrag.setOnTouchListener(controller);
			mLvDrag.setDragEnabled(true);
			// Dismissing can throw if the activity's window is already gone, so a failure here is
			// only logged.
			try {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
	}
	
}
