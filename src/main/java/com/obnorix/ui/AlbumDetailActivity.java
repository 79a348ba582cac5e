/*
 * Shows the photos of one album, chosen by the id and name in the launching intent, as a grid, and
 * lets the user preview or edit a photo, rename or delete the album, or pick photos to hand to an
 * external book-creation app. MyImageDownloader loads the album's file list off the main thread
 * and installs a MyImageAdapter over it, and each grid cell then decodes its own preview in a
 * separate task. The mSharingTolot flag switches between a browse mode and a share mode, which
 * changes what a tap does and whether cells show checkboxes, and mIsShareToLot keeps the
 * selections by grid position. SaveToAlbumShare writes the selected previews to files and builds
 * the intent extras that describe the book. On leaving, the activity reports whether the album
 * changed and releases the cell bitmaps.
 */
package com.obnorix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableFile;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.CameraRollUtil;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.SessionData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Registers itself as the grid's item-click listener in onCreate, so that onItemClick handles taps
 * in both modes.
 */
public class AlbumDetailActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	/**
	 * Intent extra key read in onCreate. When it is true, tapping a photo opens the editor on that
	 * photo's draft instead of the preview screen.
	 */
	public static final String FROM_TEMPLATE_SCREEN = "from_template_screen";
	private TextView mAlbumTitle;
	private Button mBackAlbum;
	private Button mBackTolot;
	private Button mShareTolot;
	private ImageView mImgOption;
	private String mAlbumName;
	private GridView mGvAlbum;
	/**
	 * Stays null until the first MyImageDownloader reaches onPostExecute. Every adapter and every
	 * share-mode loop reads it, so those paths assume the load has finished.
	 */
	private ArrayList<TableFile> mFiles;
	private MyImageAdapter adapter;
	
	private SharedPreferences mSharedPreference;
	private SharedPreferences.Editor mEditor;
	
	private int mAlbumID;
	/**
	 * Sent back to the caller as the "editedAlbum" result extra. It becomes true after a rename, a
	 * delete, or a reload caused by an edited photo.
	 */
	private boolean mIsEditedAlbum = false;
	
	/**
	 * When true, taps toggle selection checkboxes instead of opening a photo, and newly inflated
	 * cells show their checkbox.
	 */
	private Boolean mSharingTolot = false;
	/**
	 * One flag per grid position, indexed the same as mFiles; the array starts with 1000 slots,
	 * and the loader grows it when an album needs more.
	 * Entering or leaving share mode resets every slot below mFiles.size() to false.
	 */
	private Boolean [] mIsShareToLot = new Boolean[1000];
	/**
	 * Number of selected photos. SaveToAlbumShare counts it up from zero, and onPostExecute uses
	 * it to decide between sending the book and showing an error.
	 */
	int mCountToShare = 0;
	/**
	 * Chooses the branch in onItemClick: the draft editor when true, the preview screen otherwise.
	 */
	private boolean mFromTempScreen = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_screen_detail);
		mAlbumTitle = (TextView) findViewById(R.id.tv_AlbumDetail_AlbumName);
		mBackAlbum = (Button) findViewById(R.id.bt_AlbumDetail_Back);
		mBackTolot = (Button) findViewById(R.id.bt_Share_ToLot_Back);
		mShareTolot = (Button) findViewById(R.id.bt_Share_ToLot);
		mImgOption = (ImageView) findViewById(R.id.iv_AlbumDetail_Dialog);
		mGvAlbum = (GridView) findViewById(R.id.gv_AlbumDetail_Photo);
		mGvAlbum.setOnItemClickListener(this);
		
		
		// Keeps the editor so that onResume can remove the "editedPhoto" flag without calling
		// edit() again.
		mSharedPreference = getSharedPreferences(SessionData.PAPE_PREFS, Context.MODE_PRIVATE);
		mEditor = mSharedPreference.edit();
		
		// Assumes the intent carries extras. The id selects both the album row and the files that
		// MyImageDownloader loads.
		mAlbumName = getIntent().getExtras().getString("name");
		mAlbumID = getIntent().getExtras().getInt("id");
		
		mFromTempScreen = getIntent().getExtras().getBoolean(FROM_TEMPLATE_SCREEN);
		
		TableAlbum album = TableAlbum.getAlbumById(SessionData.getReadableDb(), mAlbumID);
		// Draft albums hide the share and option controls, so the option menu (share, delete,
		// rename) can't be reached from this screen for them.
		if (album.isIsDraft()){
			mShareTolot.setVisibility(View.INVISIBLE);
			mImgOption.setVisibility(View.INVISIBLE);
		}
		
		mAlbumTitle.setText(mAlbumName);
		loadPhotoOfAbum();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, including the first one after onCreate, before the edited-photo
		// check.
		TableAlbum.updateDefaultAndDraftName(SessionData.getWriteableDb(), this);
		// The "editedPhoto" flag is removed and committed before reloading, so the reload happens
		// once per edit rather than on every resume.
		if (mSharedPreference != null && mSharedPreference.getBoolean("editedPhoto", false)){
			mEditor.remove("editedPhoto");
			mEditor.commit();
			mIsEditedAlbum = true;
			loadPhotoOfAbum();
		}
	}
	
	@Override
    public void onBackPressed() {
		backToAlbumScreen();
    }
	
	/**
	 * Confirmation for deleting the album. OK deletes the album and then leaves the screen,
	 * because the album no longer exists.
	 */
	private void openDeletedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.tvStr_Dialog_DeleteAlbum);
		builder.setMessage(R.string.tvStr_Dialog_DeleteAlbumMessage);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				try{
					dialog.dismiss();
				}catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				deleteAlbum();
				backToAlbumScreen();
			}
		});
		final AlertDialog createMediaDialog = builder.create();
		createMediaDialog.show();		
	}
	
	/**
	 * Shown instead of the delete confirmation when the album count is too low to allow a delete
	 * (see the option menu).
	 */
	private void openErrorDeleteDialog(){
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.tvStr_Dialog_DeleteError));
		builder.setMessage(getString(R.string.tvStr_Dialog_DeleteErrorMessage));
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				try{
					dialog.dismiss();
				}catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		});
		final AlertDialog createMediaDialog = builder.create();
		createMediaDialog.show();		
	}
	
/**
 * Prefills an EditText with the current name. OK saves whatever text is present, including an
 * empty string.
 */
private void openRenameDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText edRename = new EditText(this);
		edRename.setText(mAlbumName);
		// Puts the cursor at the end of the name. setSelection needs a length, so a null name
		// skips it.
		if(mAlbumName!=null){
			edRename.setSelection(mAlbumName.length());
		}
		builder.setTitle(R.string.tvStr_Dialog_Rename_Header);
		builder.setView(edRename);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				try{
					dialog.dismiss();
				}catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}
		});
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// The field is updated first, so later dialogs and intents (option-menu title,
				// preview extras) use the new name.
				mAlbumName = edRename.getText().toString();
				renameAlbum(edRename.getText().toString());			
			}
		});
		final AlertDialog createMediaDialog = builder.create();
		createMediaDialog.show();		
	}
	
	/**
	 * Returns RESULT_OK with the edited flag, then frees the cell bitmaps before finishing.
	 */
	private void backToAlbumScreen(){
		Intent intent = new  Intent();
        intent.putExtra("editedAlbum", mIsEditedAlbum);
        setResult(RESULT_OK, intent);
        ((MyImageAdapter)mGvAlbum.getAdapter()).destroyAll();
        // Cleared only after destroyAll, because destroyAll walks positions up to mFiles.size().
        // With an empty list it would skip every cell.
        mFiles.clear();
        System.gc();
        finish();
	}
	
	/**
	 * Removes the album's files and then the album row, and marks the album as edited so the
	 * caller refreshes.
	 */
	private void deleteAlbum(){
		AnalyticUtils.sendEvent("AlbumDetailActivity", "DeleteAlbum", "Delete Album", (long)mAlbumID);
		mIsEditedAlbum = true;
		TableAlbum album = TableAlbum.getAlbumById(SessionData.getWriteableDb(), mAlbumID);
		// Read before the delete, because the row can't be queried afterwards.
		boolean wasDefault = album.isIsDefault();
		TableFile.deleteAllFilesOfAlbum(SessionData.getWriteableDb(), mAlbumID);
		TableAlbum.deleteAlbum(SessionData.getWriteableDb(), mAlbumID);
		
		// If the deleted album was the default, the first remaining album takes over the default
		// flag after the rows are removed.
		if (wasDefault){
			// Runs after the delete, so the album just removed can't be picked again as the new
			// default.
			TableAlbum alb_default = TableAlbum.getFirstAlbum(SessionData.getWriteableDb());
			alb_default.setIsDefault(true);
			TableAlbum.updateAlbum(SessionData.getWriteableDb(), alb_default);
		}
	}
	
	/**
	 * Writes the new name to the album row and to the title view. The caller sees the change
	 * through mIsEditedAlbum.
	 */
	private void renameAlbum(String newName){
		AnalyticUtils.sendEvent("AlbumDetailActivity", "AlbumRenamed", "Rename", (long)mAlbumID);
		mIsEditedAlbum = true;
		TableAlbum album = TableAlbum.getAlbumById(SessionData.getWriteableDb(), mAlbumID);
		album.setName(newName);
		TableAlbum.updateAlbum(SessionData.getWriteableDb(), album);
		TextView albumName = (TextView) findViewById(R.id.tv_AlbumDetail_AlbumName);			
		albumName.setText(newName);
	}
	
	private void loadPhotoOfAbum(){

		// Each call starts a new loader task, which replaces mFiles and the adapter when it
		// finishes.
		new MyImageDownloader(this).execute();
		
	}
	
	
	@Override
	public void onBtnBackClick(View v) {
		backToAlbumScreen();
		
	}
	
	
	
	/**
	 * Send button in share mode. It restores the browse-mode header and grid, then starts
	 * SaveToAlbumShare, which still reads the selections left in mIsShareToLot.
	 */
	public void onBtnShareToLotClick(View v){
		// Reset so that SaveToAlbumShare counts only this round's selections.
		mCountToShare = 0;
		mBackAlbum.setVisibility(View.VISIBLE);
		mBackTolot.setVisibility(View.GONE);
		mImgOption.setVisibility(View.VISIBLE);
		mShareTolot.setVisibility(View.GONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, mBackAlbum.getId());
		params.addRule(RelativeLayout.LEFT_OF, mImgOption.getId());
		params.rightMargin = 8;
		params.leftMargin = 8;
		mAlbumTitle.setLayoutParams(params);
		
		
		// Setting a new adapter makes the grid build its cells again, so the checkbox visibility
		// chosen in getView matches the new mode.
		mSharingTolot = false;
		adapter = new MyImageAdapter(this);
		mGvAlbum.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		new SaveToAlbumShare().execute(true);
	}
	
	/**
	 * Cancel in share mode: clears all selections and restores the browse-mode header and grid
	 * without sharing anything.
	 */
	public void onBtnToLotBackClick(View v){
		mCountToShare = 0;
		for(int i=0; i< mFiles.size(); i++){
			mIsShareToLot[i] = false;
		}
		mBackAlbum.setVisibility(View.VISIBLE);
		mBackTolot.setVisibility(View.GONE);
		mImgOption.setVisibility(View.VISIBLE);
		mShareTolot.setVisibility(View.GONE);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, mBackAlbum.getId());
		params.addRule(RelativeLayout.LEFT_OF, mImgOption.getId());
		params.rightMargin = 8;
		params.leftMargin = 8;
		mAlbumTitle.setLayoutParams(params);
		
		
		mSharingTolot = false;
		adapter = new MyImageAdapter(this);
		mGvAlbum.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Option menu titled with the album name. The item index picked by the user selects the switch
	 * case, and the last item (cancel) falls to default.
	 */
	public void onBtnOptionClick(View v){
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		
		// set dialog title
		alertDialogBuilder.setTitle(mAlbumName);
		
		final CharSequence[] items = { getString(R.string.tvStr_Share_Tolot), getString(R.string.tvStr_Dialog_DeleteAlbum), 
								getString(R.string.rename_album), getString(R.string.cancel) };
		alertDialogBuilder.setItems(items, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// Enters share mode: clears old selections, swaps the header buttons, and
						// moves the title between the share-mode buttons so it stays centred
						// between them.
						case 0:
							mCountToShare = 0;
							for(int i=0; i< mFiles.size(); i++){
								mIsShareToLot[i] = false;
							}
							
							mBackAlbum.setVisibility(View.GONE);
							mBackTolot.setVisibility(View.VISIBLE);
							mImgOption.setVisibility(View.GONE);
							mShareTolot.setVisibility(View.VISIBLE);

							RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							params.addRule(RelativeLayout.RIGHT_OF, mBackTolot.getId());
							params.addRule(RelativeLayout.LEFT_OF, mShareTolot.getId());
							params.rightMargin = 8;
							params.leftMargin = 8;
							mAlbumTitle.setLayoutParams(params);
							
							mSharingTolot = true;
							adapter = new MyImageAdapter(AlbumDetailActivity.this);
					        mGvAlbum.setAdapter(adapter);
					        adapter.notifyDataSetChanged();

							break;
							
						case 1:
							// A delete is offered only when more than two albums exist. For
							// example, a count of 3 opens the confirmation, while 2 shows the
							// error dialog.
							if (TableAlbum.getNumberOfAlbum(SessionData.getWriteableDb()) > 2){
								openDeletedDialog();
							}else{
								openErrorDeleteDialog();
							}
							break;
							
						case 2:
							openRenameDialog();
							break;
	
						default:
							break;
						}
						
					}
				});

		alertDialogBuilder.setCancelable(true);

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int index, long id) {
		ALog.e("", "onItemClick onItemClick onItemClick");
		
		// In share mode, the tap flips both the cell's checkbox and the flag at the same index, so
		// the flag array stays in step with what the user sees.
		if (mSharingTolot){
			CheckBox checkbox = (CheckBox) v.findViewById(R.id.itemCheckBox);
			if(checkbox.isChecked()){
				checkbox.setChecked(false);
				mIsShareToLot[index] = false;
			} else{
				checkbox.setChecked(true);
				mIsShareToLot[index] = true;
			}
			return;
		}
		
		// The editor is told that this is not an edit of an existing photo, through both the
		// static flag and its own preferences file, before it starts on a draft.
		if(mFromTempScreen){
			SessionData.IS_EDIT_PHOTO = false;
			final SharedPreferences prefsf = getSharedPreferences(NewEditPhotoActivity.class.getSimpleName(), MODE_PRIVATE);
			prefsf.edit().putBoolean("is_edit_photo", false).commit();
			
			Intent i = new Intent(this, NewEditPhotoActivity.class);
            i.putExtra("use_draft", true);
            // The grid index maps directly to mFiles, so the draft id comes from the file at that
            // position.
            int draftID = mFiles.get(index).getDraftId();
            ALog.e("Index", index + "_draft id: " + draftID);
            i.putExtra("draft_id", draftID);
            startActivity(i);
			
		} else {
			// The preview screen receives the position together with the album id and name, so it
			// can reload the same list and open at that photo.
			Intent intent = new Intent(this,PreviewPhotoActivity.class);
			intent.putExtra("photoPosition", index);
			intent.putExtra("name",mAlbumName);
			intent.putExtra("id",mAlbumID);
			startActivity(intent);
		}
		
	}
	
	/**
	 * Loads the album's file list behind a non-cancelable progress dialog, then sets up the flag
	 * array and the adapter on the main thread.
	 */
	private class MyImageDownloader extends AsyncTask<Integer, String, String>{
		private ProgressDialog pDialog;
		private Context mContext;
		private ArrayList<TableFile> mLoadedFiles;

		public MyImageDownloader(Context context){
			mContext = context;
		}
		 @Override
	        protected void onPreExecute() {
	            super.onPreExecute();	            
	            pDialog = new ProgressDialog(mContext);
	            pDialog.setMessage(mContext.getString(R.string.loadingPhotoMessage));
	            
	            pDialog.setIndeterminate(false);
	            pDialog.setCancelable(false);
	            pDialog.show();
	           
	        }
		@Override
		protected String doInBackground(Integer... params) {
			// The list is loaded on the worker thread and assigned to mFiles in onPostExecute,
			// together with the adapter that reads it.
			mLoadedFiles = TableFile.getListId(SessionData.getWriteableDb(), mAlbumID);
			return null;
		}
		@Override
        protected void onPostExecute(String file_url) {
			mFiles = mLoadedFiles;
			// Grows the flag array when the album has more files than slots. For example, 1200
			// files replace the 1000-slot array with a 1200-slot one, and the loop below fills it.
			if (mIsShareToLot.length < mFiles.size()) {
				mIsShareToLot = new Boolean[mFiles.size()];
			}
			// New Boolean arrays start as null. Setting each slot to false keeps the unboxing in
			// getView and SaveToAlbumShare working, and it also drops any selections made before
			// the reload.
			for(int i=0; i<mFiles.size();i++){
				mIsShareToLot[i] = false;
			}
	        adapter = new MyImageAdapter(mContext);
	        mGvAlbum.setAdapter(adapter);
	        adapter.notifyDataSetChanged();
	        
	        try{
	        	pDialog.dismiss();
	        }catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
		}
	}
	
	/**
	 * Grid adapter over mFiles. Each getView starts a background decode of that file's preview,
	 * and every ImageView it uses is recorded in views so destroyAll can free their bitmaps.
	 */
	private class MyImageAdapter extends BaseAdapter{
		
		private Context mContext;
		private SparseArray<ImageView> views = new SparseArray<ImageView>();

		public MyImageAdapter(Context c) {
			mContext=c;
		}
		
		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, which is also the index used in mFiles and mIsShareToLot.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflate = ((Activity)mContext).getLayoutInflater();
			final int pos = position;
			final TableFile file = mFiles.get(pos);
			
			final View item;
			final ImageView imgView;
			// A reused cell has its old bitmap cleared so it doesn't show the previous photo while
			// the new one decodes. Checkbox visibility is set only for freshly inflated cells, and
			// the checked state is set for every cell from mIsShareToLot.
			if(convertView!=null){
				item = convertView;
				imgView = (ImageView)item.findViewById(R.id.ivPhoto);
				imgView.setImageBitmap(null);
			}else {
				item = inflate.inflate(R.layout.album_screen_detail_list, null);
				imgView = (ImageView)item.findViewById(R.id.ivPhoto);
				
				CheckBox checkbox = (CheckBox)item.findViewById(R.id.itemCheckBox);
				if(mSharingTolot){
					checkbox.setVisibility(View.VISIBLE);
				} else{
					checkbox.setVisibility(View.GONE);
				}
			}
			((CheckBox)item.findViewById(R.id.itemCheckBox)).setChecked(mIsShareToLot[pos]);
			
			// Each cell is a quarter of the full screen height tall. For example, a 1920-pixel
			// screen gives 480-pixel cells.
			int height = Resources.getSystem().getDisplayMetrics().heightPixels;
			
		    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height/4);
		    

			imgView.setLayoutParams(params);
			imgView.setAdjustViewBounds(true);
			imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			final ImageView view = imgView;
			
			new AsyncTask<String, String, String>(){

				byte[] preview;
				Bitmap scaleBitmap = null;
				
				@Override
				protected String doInBackground(String... arg0) {

					// Uses the preview bytes already held by the row, and reads them from the
					// database by file id only when they are missing.
					preview = file.getPreviewBytes();
    				
    				if(preview == null){
    					preview = TableFile.getPreviewById(SessionData.getWriteableDb(), file.getId());
    				}
					if (preview!=null){					
						try {
							// The target size is a third of the grid width. For example, a
							// 1080-pixel grid asks for 360 pixels. Decode errors are logged and
							// leave the bitmap null.
							int photoSize = mGvAlbum.getWidth() / 3;
							scaleBitmap = DecodeImageUtil.decodeBlobToBitmap565(preview, photoSize);
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
					return null;
					
				}
				
				@Override
				protected void onPostExecute(String file_url) {
					// The bitmap is applied only while the position is still on screen. Otherwise
					// the ImageView may already belong to another position, and the result is
					// dropped.
					int first =  mGvAlbum.getFirstVisiblePosition();
					int last =  mGvAlbum.getLastVisiblePosition();
					
					// the view may have been recycled for another item meanwhile
					if(pos>=first && pos<=last){
						view.setImageBitmap(scaleBitmap);
						ALog.d("Album", "position: " + pos + " first: " + first + " last: " + last);
					}
				}
				
			}.execute();
			// Keyed by position, so a reused ImageView ends up recorded under every position it
			// has shown.
			views.put(pos, imgView);
			return item;
		}

		/**
		 * Detaches and recycles the bitmap of each recorded ImageView for positions 0 through
		 * mFiles.size()-1. Failures are logged and the loop continues.
		 */
		public void destroyAll() {
			for (int i=0;i<mFiles.size();i++){
				ImageView imageView = views.get(i);
				if (imageView!=null){
					BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
					imageView.setImageBitmap(null);
					if (drawable!=null){
						try{
							Bitmap bitmap = drawable.getBitmap();
							if (bitmap!=null){
								bitmap.recycle();
							}
						} catch (Exception e) {
							ALog.e("TAG", "ERROR = " + e.getMessage());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles only the back key specially. All other keys go to the default handling.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	// In share mode, back leaves share mode the same way the cancel button does,
	        	// instead of closing the screen.
	        	if (mSharingTolot){
	        		mCountToShare = 0;
	    			for(int i=0; i< mFiles.size(); i++){
	    				mIsShareToLot[i] = false;
	    			}
	    			
	    			mBackAlbum.setVisibility(View.VISIBLE);
	    			mBackTolot.setVisibility(View.GONE);
	    			mImgOption.setVisibility(View.VISIBLE);
	    			mShareTolot.setVisibility(View.GONE);

	    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    			params.addRule(RelativeLayout.RIGHT_OF, mBackAlbum.getId());
	    			params.addRule(RelativeLayout.LEFT_OF, mImgOption.getId());
	    			params.rightMargin = 8;
	    			params.leftMargin = 8;
	    			mAlbumTitle.setLayoutParams(params);
	    			
	    			
	    			mSharingTolot = false;
	    			adapter = new MyImageAdapter(AlbumDetailActivity.this);
	    			mGvAlbum.setAdapter(adapter);
	    			adapter.notifyDataSetChanged();

	    			// Returns without calling super, so this back press only leaves share mode.
	    			return false;
	        	} else{
	        		return super.onKeyDown(keyCode, event);
        	        }
            }
            return super.onKeyDown(keyCode, event);
    }
	/**
	 * Pattern for the book's creation date: year/month/day and 24-hour time, formatted in the
	 * device's default zone.
	 */
	public static final String TIME_FORMAT = "yyyy/MM/dd HH:mm";
	// Saves the selected photos and hands them to the Tolot app as a photo book
	private class SaveToAlbumShare extends AsyncTask<Boolean, Void, Void>{
		
		/**
		 * pathFile is indexed like mFiles. Each slot holds the saved file path for a selected
		 * photo and stays null for the others.
		 */
		ProgressDialog pDialog;
	 	String [] pathFile;
	 	
	 	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            try{
            	pDialog = new ProgressDialog(AlbumDetailActivity.this);
                pDialog.setMessage(AlbumDetailActivity.this.getResources().getString(R.string.tvStr_Share));
                pDialog.setCancelable(false);
                pDialog.show();
            }catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
            
        }
		@Override
		protected Void doInBackground(Boolean... params) {
			try {
				// Sized from mFiles, so every index that is checked against mIsShareToLot below
				// has a matching slot.
				pathFile = new String[mFiles.size()];

				for(int i=0; i< mFiles.size(); i++){
					pathFile[i] = null;
					// Only selected positions are counted and saved. Any exception stops the loop
					// and leaves the later slots null.
					if (mIsShareToLot[i]) {
						mCountToShare++;
						byte [] previewBytes = mFiles.get(i).getPreviewBytes();
						if (previewBytes == null) {
							previewBytes = TableFile.getPreviewById(SessionData.getWriteableDb(), mFiles.get(i).getId());
						}
			    		// The position is passed along with the bytes, so each saved file is tied
			    		// to its grid index.
			    		pathFile[i] = CameraRollUtil.saveToCameraRollToLot(AlbumDetailActivity.this, previewBytes, i);
			    		ALog.e("", "pathFile: " + pathFile[i]);
					}
				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
        	super.onPostExecute(result);
        	try{
        		if (pDialog!=null && pDialog.isShowing()){
    				pDialog.dismiss();
    			}
        		
        		// A count of zero means nothing was selected, and the user gets an error dialog
        		// instead of the book intent.
        		if (mCountToShare> 0){
	        		// The book is described entirely through string extras: "info" and "book"
	        		// headers, one "page" extra per photo, and a "content" spine that lists those
	        		// pages in order.
	        		Intent intent = new Intent("com.tolot.android.action.CREATE_BOOK");
	
	    			String info = "<?xml version='1.0' encoding='UTF-8'?><info>" + "<version>1.0</version>"
	    					+ "<devCode>YOUR_TOLOT_DEV_CODE</devCode>" + "<devName>\u00e5\u00b0\ufffd\u00e6\u00be\u00a4\u00e3\u20ac\u20ac\u00e4\u00b8\u20ac\u00e9\u0192\u017d</devName>"
	    					+ "<appCode>YOUR_TOLOT_APP_CODE</appCode>" + "<appName>obnorix</appName>" + "</info>";
	
	    			intent.putExtra("info", info);
	    			
	    			 Date dNow = new Date( );
	    		     SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
	    		     timeFormat.setTimeZone(TimeZone.getDefault());
	    		     // The current time, formatted with TIME_FORMAT, becomes the book's
	    		     // createDate.
	    		     String time = String.valueOf(timeFormat.format(dNow));
	    			
	    			String book = "<?xml version='1.0' encoding='UTF-8'?><book>" + "<title>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e3\u201a\u00bf\u00e3\u201a\u00a4\u00e3\u0192\u02c6\u00e3\u0192\u00ab</title>"
	    					+ "<subTitle>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e3\u201a\u00bf\u00e3\u201a\u00a4\u00e3\u0192\u02c6\u00e3\u0192\u00ab</subTitle>" + "<author>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e4\u00bd\u0153\u00e6\u02c6\ufffd\u00e8\u20ac\u2026</author>" 
	    					+ "<description>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e8\u00aa\u00ac\u00e6\u02dc\u017d</description>"
	    					+ "<createDate>" + time + "</createDate>" + "<themeCode>1025</themeCode>"
	    					+ "</book>";
	
	    			intent.putExtra("book", book);
	
	    			String content = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><package xmlns='http://www.idpf.org/2007/opf' prefix='cc: http://creativecommons.org/ns# rendition: http://www.idpf.org/vocab/rendition/#' unique-identifier='BookId' version='2.0'>" + "<spine toc='ncx'>";
	    													
	    			// Each selected index i adds an extra named "page"+i and a spine itemref with
	    			// the same id. For example, selections at positions 0 and 3 produce page0 and
	    			// page3 and two itemrefs, in that order.
	    			for (int i = 0; i < pathFile.length; i++) {
	    				if (pathFile[i] != null) {
	
	    					String page = "<?xml version='1.0' encoding='utf-8' standalone='no'?>"
	    							+ "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN' 'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>"
	    							+ "<html>" + "<head></head>"
	    							+ "<body class='tolot' data-page-type='page' data-item-lock='false'>"
	    							+ "<article class='tolot' data-tag-type='item' data-item-type='image' >"
	    							+ "<img src='" + pathFile[i] + "' />" 
	    							+ "</article>" + "</body>" + "</html>";
	    					intent.putExtra("page" + i, page);
	
	    					content = content + "<itemref idref='page" + i + "'/>";
	    				}
	    			}
	    			content = content + "</spine>" + "</package>";
	
	    			intent.putExtra("content", content);
	
	    			// If no activity handles the book action, the code falls back to opening a web
	    			// page in the browser.
	    			try {
	    				startActivity(intent); 
	    			} catch (ActivityNotFoundException e) {
	    				// Tolot is not installed: open its store page
	    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://pass.auone.jp/app/detail?app_id=4898500000001&referer=4301")));
	    			}
        		}else{
        			// Shown when mCountToShare is still zero after the save pass.
        			DialogUtil.showDialog(AlbumDetailActivity.this, R.string.error, R.string.must_select_image).show();
        		}
        		
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}

		}

	}
}
