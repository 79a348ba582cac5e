/*
 * Shows the photos of one album in a grid whose cells are sized to half the screen width, and lets
 * the user browse, select, move, delete and share them. MyImageDownloader reads the album's file
 * list off the main thread, then replaces mFiles and installs a new MyImageAdapter; each cell then
 * decodes its own preview in a separate background task. mFiles, mFilesSelected and the positional
 * mIsShareToLot flags are shared by the modes: edit mode builds a selection for move and delete,
 * and sharing mode sets flags that SaveToAlbumShare turns into saved images plus an intent for an
 * external book-creation app. The extras the screen was opened with decide what tapping a photo
 * opens, and backToAlbumScreen reports whether the album changed.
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
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.mediation.amoad.AMoAdExtras;
import com.google.ads.mediation.imobile.IMobileExtras;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.view.ExpandableHeightGridView;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableFile;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.ui.print.PrintSealOptionActivity;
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
 * Grid taps arrive through onItemClick, but in edit mode they are handled by per-cell click
 * listeners that getView attaches instead; the public onBtn...Click methods take a View and are
 * not called anywhere in this class.
 */
public class AlbumDetailActivityNew extends BaseActivity implements
        AdapterView.OnItemClickListener {

    // intent key
    public static final String LIST_SELECTED_ALBUM = "list_selected_album";
    /**
     * Boolean extra read in onCreate; when true the edit button is hidden and tapping a photo
     * opens its draft in the photo editor.
     */
    public static final String FROM_TEMPLATE_SCREEN = "from_template_screen";
    /**
     * Pattern for the createDate element of the book XML built in SaveToAlbumShare, formatted in
     * the default locale and time zone.
     */
    public static final String TIME_FORMAT = "yyyy/MM/dd HH:mm";
    /**
     * Request code for the move-album screen; onActivityResult reloads the grid only for this code
     * together with RESULT_OK.
     */
    public static final int REQUEST_CODE_LIST_MOVE_ALBUM = 1912;
    private TextView mAlbumTitle;
    private Button mBackAlbum, mBackTolot, mShareTolot, mBtnEdit, btnPhotoBook;
    private ArrayList<TableFile> mFiles;
    private ExpandableHeightGridView mGvAlbum;
    private MyImageAdapter adapter;
    private String mAlbumName;
    private int mAlbumID;
    private int mPrintType;
    /**
     * Files chosen in edit mode, compared by TableFile.equals through contains and remove; move
     * and delete act on this list, and it is cleared on every reload and when edit mode ends.
     */
    private ArrayList<TableFile> mFilesSelected = new ArrayList<TableFile>();
    /**
     * Set by any change to the album (rename, delete, move, photo deletion, an edited photo) and
     * returned to the caller as the "editedAlbum" extra.
     */
    private boolean mIsEditedAlbum = false;
    /**
     * True while the grid shows checkboxes for choosing photos to share; getView and onItemClick
     * both branch on it.
     */
    private Boolean mSharingTolot = false;
    /**
     * Share flags indexed by position in mFiles; every loop that resets or reads them runs over
     * mFiles.size(), and the loader grows the array when an album needs more than these 1000 slots.
     */
    private Boolean[] mIsShareToLot = new Boolean[1000];
    private LinearLayout mLlMenuBar;
    private View mBottomBarLayer;
    private RelativeLayout mRlTitle;
    /**
     * Number of flagged files that SaveToAlbumShare saved; it is reset to zero on each mode
     * change, and a share with zero shows an error dialog instead of starting the book intent.
     */
    int mCountToShare = 0;
	private boolean mFromTempScreen = false;
    private boolean mFromPrintCombini = false;
    
    // Advertisement
    private AdView mAdView;
    /**
     * True between the two presses of the edit button; while true, onItemClick does nothing and
     * each cell's own click listener toggles selection.
     */
    private boolean mIsEditMode = false;

    /**
     * Preferences file that holds the one-shot "editedPhoto" flag checked in onResume; mEditor is
     * the editor used to remove it.
     */
    private SharedPreferences mSharedPreference;
    private SharedPreferences.Editor mEditor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.album_screen_detail_new);
        mRlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
        mBtnEdit = (Button)findViewById(R.id.btnEdit);
        mLlMenuBar = (LinearLayout) findViewById(R.id.llMenuBar);
        mBottomBarLayer = findViewById(R.id.bottomBarLayer);
        mAlbumTitle = (TextView) findViewById(R.id.tv_AlbumDetail_AlbumName);
        mBackAlbum = (Button) findViewById(R.id.bt_AlbumDetail_Back);
        mBackTolot = (Button) findViewById(R.id.bt_Share_ToLot_Back);
        mShareTolot = (Button) findViewById(R.id.bt_Share_ToLot);
        btnPhotoBook = (Button) findViewById(R.id.photoBook);
        btnPhotoBook.setVisibility(View.GONE);
        // swallow clicks so they do not reach the views below the layer
        mBottomBarLayer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});

        mGvAlbum = (ExpandableHeightGridView) findViewById(R.id.gv_AlbumDetail_Photo);
        mGvAlbum.setEnabled(true);
        mGvAlbum.setOnItemClickListener(this);
        
        mSharedPreference = getSharedPreferences(SessionData.PAPE_PREFS,
                Context.MODE_PRIVATE);
        mEditor = mSharedPreference.edit();

        // getExtras() is dereferenced directly, so the launching intent must carry extras; "name"
        // and "id" identify the album whose files are loaded.
        mAlbumName = getIntent().getExtras().getString("name");
        mAlbumID = getIntent().getExtras().getInt("id");
		mFromTempScreen = getIntent().getExtras().getBoolean(FROM_TEMPLATE_SCREEN);
        // Opened from the print flow: the edit button is hidden and taps open either the seal
        // options or the photo editor, depending on mPrintType.
        mFromPrintCombini = getIntent().getBooleanExtra("from_print_combini", false);
        // Print type comes from a separate preferences file and defaults to 0; the values 16 and
        // 18 select branches in onItemClick and getView.
        mPrintType = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE).getInt("print_type_key", 0);
        if (mFromTempScreen || mFromPrintCombini) {
        	mBtnEdit.setVisibility(View.GONE);
        }
        // The album row is read once here; a draft album hides the share and photo-book buttons.
        TableAlbum album = TableAlbum.getAlbumById(
                SessionData.getReadableDb(), mAlbumID);
        if (album.isIsDraft()) {
            mShareTolot.setVisibility(View.INVISIBLE);
            btnPhotoBook.setVisibility(View.INVISIBLE);
        }

        mAlbumTitle.setText(mAlbumName);

        TextView albumName = (TextView) findViewById(R.id.tvAlbumName);
        albumName.setText(mAlbumName);
        // Starts the asynchronous load; mFiles stays unset until MyImageDownloader finishes.
        loadPhotoOfAbum();

        // advertisement
        if (!this.getResources().getConfiguration().locale
                .equals(Locale.TAIWAN)) {
            // Ads are requested only when the device locale is not Locale.TAIWAN; otherwise
            // mAdView stays null and the lifecycle methods skip it.
            mAdView = (AdView) findViewById(R.id.adMobView);
            mAdView.setVisibility(View.VISIBLE);
            Bundle mBundle = new Bundle();
            mBundle.putString("apiKey", this.getResources().getString(R.string.nend_id_adv_screen_apikey));
            mBundle.putString("spotId", this.getResources().getString(R.string.nend_id_adv_screen_spotid));
            IMobileExtras iMobileExtra = new IMobileExtras();

            AMoAdExtras adAmoExtras = new AMoAdExtras();

            // The request carries the two mediation extras objects; the Bundle built above is not
            // attached to it.
            AdRequest request = new AdRequest.Builder().addNetworkExtras(adAmoExtras).addNetworkExtras(iMobileExtra).build();

            mAdView.loadAd(request);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // mAdView is null when the locale check skipped the ad, so every ad call is null-guarded.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }

        // Runs on every resume, including after returning from the move screen, since onResume
        // follows onActivityResult.
        TableAlbum.updateDefaultAndDraftName(SessionData.getWriteableDb(),
                this);
        // The "editedPhoto" flag is consumed once: it is removed and committed before the reload,
        // so the next resume does not reload again unless the flag is set anew.
        if (mSharedPreference != null)
        if (mSharedPreference.getBoolean("editedPhoto", false)) {
            mEditor.remove("editedPhoto");
            mEditor.commit();
            mIsEditedAlbum = true;
            loadPhotoOfAbum();
        }
        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ALog.i("AlbumDetailActiNew", "onActivityResult: resultCode:"
                + resultCode + " || requestCode:" + requestCode);
        // Only a successful move changes the album; cancelling the move screen leaves the grid and
        // the selection as they were.
        if (requestCode == REQUEST_CODE_LIST_MOVE_ALBUM
                && resultCode == Activity.RESULT_OK) {
            mIsEditedAlbum = true;
            mFilesSelected.clear();
            mLlMenuBar.setVisibility(View.VISIBLE);
            mBottomBarLayer.setVisibility(View.VISIBLE);
            // The downloader is started directly rather than through loadPhotoOfAbum, because that
            // method hides the menu bar and the user is still in edit mode here.
            new MyImageDownloader(AlbumDetailActivityNew.this).execute();
        }
    }

    @Override
    public void onBackPressed() {
        backToAlbumScreen();
    }

    /**
     * Asks for confirmation; OK deletes the album with all its files and then leaves the screen,
     * so the caller receives editedAlbum=true.
     */
    private void openDeletedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.tvStr_Dialog_DeleteAlbum);
        builder.setMessage(R.string.tvStr_Dialog_DeleteAlbumMessage);
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG",  "ERROR = "+e.getMessage());
						}
                    }

                });
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteAlbum();
                        backToAlbumScreen();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Plain error dialog with one OK button that only dismisses it.
     */
    private void openErrorDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.tvStr_Dialog_DeleteError));
        builder.setMessage(getString(
                R.string.tvStr_Dialog_DeleteErrorMessage));
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    	try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG",  "ERROR = "+e.getMessage());
						}
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Prefills the current name with the cursor at its end; the guard avoids calling length() when
     * the name is null.
     */
    private void openRenameDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText edRename = new EditText(this);
        edRename.setText(mAlbumName);
        if (mAlbumName != null)
            edRename.setSelection(mAlbumName.length());
        builder.setTitle(R.string.tvStr_Dialog_Rename_Header);
        builder.setView(edRename);

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	try {
							dialog.dismiss();
						} catch (Exception e) {
							ALog.e("TAG",  "ERROR = "+e.getMessage());
						}
                    }

                });
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The field is updated before renameAlbum so any later use of mAlbumName,
                        // such as the preview intent, carries the new name.
                        mAlbumName = edRename.getText().toString();
                        renameAlbum(edRename.getText().toString());
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The result is set before finish() so the caller sees editedAlbum; destroyAll runs while the
     * adapter still holds its cell views, then mFiles is emptied.
     */
    private void backToAlbumScreen() {
        Intent intent = new Intent();
        intent.putExtra("editedAlbum", mIsEditedAlbum);
        setResult(Activity.RESULT_OK, intent);
        ((MyImageAdapter) mGvAlbum.getAdapter()).destroyAll();
        mFiles.clear();
        System.gc();
        finish();
    }

    /**
     * Deletes the album's files first, then the album row, and records the change in
     * mIsEditedAlbum.
     */
    private void deleteAlbum() {
        AnalyticUtils.sendEvent("AlbumDetailActivity", "DeleteAlbum",
                "Delete Album", (long) mAlbumID);
        mIsEditedAlbum = true;
        // Read before deletion, because after deleteAlbum the row can no longer tell whether it
        // was the default album.
        TableAlbum album = TableAlbum.getAlbumById(
                SessionData.getWriteableDb(), mAlbumID);
        TableFile.deleteAllFilesOfAlbum(SessionData.getWriteableDb(),
                mAlbumID);
        TableAlbum.deleteAlbum(SessionData.getWriteableDb(), mAlbumID);
        TableAlbum defaultAlbum = TableAlbum.getFirstAlbum(SessionData
                .getWriteableDb());
        // When the default album is deleted, the first remaining album is marked default so one
        // default remains.
        if (album.isIsDefault() && defaultAlbum != null) {
            defaultAlbum.setIsDefault(true);
            TableAlbum.updateAlbum(SessionData.getWriteableDb(),
                    defaultAlbum);
        }

    }

    /**
     * Writes the new name to the database and then to both title views, since the name appears in
     * two places on the screen.
     */
    private void renameAlbum(String newName) {
        AnalyticUtils.sendEvent("AlbumDetailActivity", "AlbumRenamed",
                "Rename", (long) mAlbumID);
        mIsEditedAlbum = true;
        TableAlbum album = TableAlbum.getAlbumById(
                SessionData.getWriteableDb(), mAlbumID);
        album.setName(newName);
        TableAlbum.updateAlbum(SessionData.getWriteableDb(), album);
        TextView albumName = (TextView) findViewById(R.id.tv_AlbumDetail_AlbumName);
        albumName.setText(newName);
        TextView albumNameLabel = (TextView) findViewById(R.id.tvAlbumName);
        albumNameLabel.setText(newName);
    }

    /**
     * Clearing the selection and hiding the menu bar before the reload keeps the UI consistent
     * with the new list, in which old selections may no longer exist.
     */
    private void loadPhotoOfAbum() {
    	mFilesSelected.clear();
        mLlMenuBar.setVisibility(View.GONE);
        new MyImageDownloader(AlbumDetailActivityNew.this).execute();
    }

    @Override
    public void onBtnBackClick(View v) {
        backToAlbumScreen();
    }

    /**
     * Leaves sharing mode with the normal title bar, but unlike the other exits it keeps the
     * mIsShareToLot flags, because SaveToAlbumShare reads them to decide which files to save.
     */
    public void onBtnShareToLotClick(View v) {
        mCountToShare = 0;
        mBackAlbum.setVisibility(View.VISIBLE);
        mBackTolot.setVisibility(View.GONE);

        btnPhotoBook.setVisibility(View.VISIBLE);
        mBtnEdit.setVisibility(View.VISIBLE);
        mShareTolot.setVisibility(View.GONE);

        // set margin album title
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, mBackAlbum.getId());
        params.addRule(RelativeLayout.LEFT_OF, btnPhotoBook.getId());
        params.rightMargin = 8;
        params.leftMargin = 8;
        mAlbumTitle.setLayoutParams(params);

        // A fresh adapter makes every cell re-run getView with mSharingTolot false, so the
        // checkboxes disappear.
        mSharingTolot = false;
        adapter = new MyImageAdapter(this);
        mGvAlbum.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // The Boolean argument is not read by the task; mCountToShare was reset above so the count
        // starts from zero.
        new SaveToAlbumShare().execute(true);
    }

    /**
     * Cancels sharing mode: all flags for the current list are cleared, mCountToShare is reset,
     * and the normal title bar and buttons are restored.
     */
    public void onBtnToLotBackClick(View v) {
        mCountToShare = 0;
        for (int i = 0; i < mFiles.size(); i++) {
            mIsShareToLot[i] = false;
        }
        mBackAlbum.setVisibility(View.VISIBLE);
        mBackTolot.setVisibility(View.GONE);

        btnPhotoBook.setVisibility(View.VISIBLE);
        mBtnEdit.setVisibility(View.VISIBLE);
        mShareTolot.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, mBackAlbum.getId());
        params.addRule(RelativeLayout.LEFT_OF, btnPhotoBook.getId());
        params.rightMargin = 8;
        params.leftMargin = 8;
        mAlbumTitle.setLayoutParams(params);

        mSharingTolot = false;
        adapter = new MyImageAdapter(this);
        mGvAlbum.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Enters sharing mode with all flags cleared, swaps the back and share buttons, and anchors
     * the title between them.
     */
    public void onClickPhotoBook(View v) {
        mCountToShare = 0;
        for (int i = 0; i < mFiles.size(); i++) {
            mIsShareToLot[i] = false;
        }
        mBackAlbum.setVisibility(View.GONE);
        mBackTolot.setVisibility(View.VISIBLE);

        btnPhotoBook.setVisibility(View.GONE);
        mBtnEdit.setVisibility(View.GONE);
        mShareTolot.setVisibility(View.VISIBLE);
        // set margin album title
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.RIGHT_OF, mBackTolot.getId());
        params.addRule(RelativeLayout.LEFT_OF, mShareTolot.getId());
        params.rightMargin = 8;
        params.leftMargin = 8;
        mAlbumTitle.setLayoutParams(params);

        // The flag must be set before the new adapter is attached, because getView reads it when
        // creating each cell.
        mSharingTolot = true;
        adapter = new MyImageAdapter(this);
        mGvAlbum.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Adapter over mFiles by position; each getView starts a background decode and records the
     * cell's ImageView so destroyAll can release its bitmap later.
     */
    private class MyImageAdapter extends BaseAdapter {
        private Context mContext;

        public MyImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return mFiles.size();
        }

        public TableFile getItem(int position) {
            return mFiles.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Last ImageView handed out for each position; a recycled view can appear under several
         * positions.
         */
        private SparseArray<ImageView> views = new SparseArray<ImageView>();

        /**
         * Builds or reuses a cell, applies the selection state and size, then decodes the preview
         * asynchronously and, in edit mode, attaches a selection-toggle click listener.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflate = ((Activity) mContext).getLayoutInflater();
            ALog.i("albumdetailnew", "get view:" + position + "||" + getCount());
            final int pos = position;
            final TableFile file = mFiles.get(pos);

            final View item;
            final ImageView view;
            final ImageView ivMusubiMark;
            // The checkbox visibility is set only when a new cell is inflated; a new adapter is
            // installed whenever sharing mode changes.
            if (convertView == null) {
                item = inflate
                        .inflate(R.layout.album_screen_detail_list_new, null);
                view = (ImageView) item.findViewById(R.id.ivPhoto);
                ivMusubiMark = (ImageView) item.findViewById(R.id.iv_musubi_mark);
                final CheckBox checkbox = (CheckBox) item
                        .findViewById(R.id.itemCheckBox);
                if (mSharingTolot) {
                    checkbox.setVisibility(View.VISIBLE);
                } else {
                    checkbox.setVisibility(View.GONE);
                }
            } else {
                item = convertView;
                view = (ImageView) item.findViewById(R.id.ivPhoto);
                // Clears the previous item's bitmap from a recycled cell so it does not show until
                // the new preview is decoded.
                view.setImageBitmap(null);
                ivMusubiMark = (ImageView) item.findViewById(R.id.iv_musubi_mark);
            }
            // In the print flow with type 18, each cell shows a mark image whose resource id is
            // read from preferences, defaulting to 0.
            if(mFromPrintCombini && mPrintType == 18) {
                ivMusubiMark.setVisibility(View.VISIBLE);
                int markRes = getSharedPreferences("obnorix prefs", Context.MODE_PRIVATE).getInt("musubi_mark_res", 0);
                ALog.i("AlbumDetail", "musubi mark res:"+markRes);
                ivMusubiMark.setImageResource(markRes);
            }
            TextView tvComment = (TextView) item.findViewById(R.id.tvComment);
            if (file.getComment() != null) {
                tvComment.setText(file.getComment());
            }
            final ImageView ivBorder = (ImageView) item.findViewById(R.id.ivBorder);
            final ImageView ivChecked = (ImageView) item.findViewById(R.id.ivChecked);
            // Selection state is redrawn from mFilesSelected on every bind, so cells that scroll
            // back in keep showing whether their file is selected.
            if (mFilesSelected.contains(file)) {
            	ivChecked.setVisibility(View.VISIBLE);
            	ivBorder.setVisibility(View.VISIBLE);
            	ivBorder.setImageResource(R.drawable.bg_image_border_selected);
            } 
            else {
            	ivChecked.setVisibility(View.GONE);
            	ivBorder.setImageResource(R.drawable.bg_image_border);
            }
            // Example: a 1080 px wide screen with density 3.0 gives gridWidth (1080 − 90) / 2 =
            // 495, height 495 * 4 / 3 = 660 and a margin of 15 px.
            Resources resources = Resources.getSystem();
            int gridWidth = (int) (resources.getDisplayMetrics().widthPixels
                    - (30.0f * resources.getDisplayMetrics().density)) / 2;
            int height = (int) gridWidth * 4 / 3;

            // keep a 3:4 ratio for the photo
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, height);
            int margin= (int) (resources.getDisplayMetrics().density * 5);
            params.setMargins(0, margin, margin, 0);
            view.setLayoutParams(params);

            view.setAdjustViewBounds(true);
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // One task per bind; the cell's final locals (pos, file, view, ivChecked, ivBorder)
            // are captured so the result and the listener act on this file.
            new AsyncTask<String, String, String>() {

                byte[] preview;
                Bitmap scaleBitmap= null;

                @Override
                protected String doInBackground(String... args) {
                    // Uses preview bytes already held by the file and falls back to a database
                    // read by id when they are absent.
                    preview = file.getPreviewBytes();
                    
                    if (preview == null) {
                        preview = TableFile.getPreviewById(
                                SessionData.getWriteableDb(), file.getId());
                    }

                    ALog.i("image adapter", "preview byte:" + preview
                            + " file id :" + file.getId());
                    if (preview != null) {
                        try {
                            // The decode target is one third of the grid's current width; for
                            // example a 1080 px wide grid decodes at 360. A failed decode is
                            // logged and leaves the bitmap null.
                            int screenWidth = mGvAlbum.getWidth();
                            int scale = screenWidth/3;
                            scaleBitmap = DecodeImageUtil
                                    .decodeBlobToBitmap565(
                                            preview, scale);
                        } catch (Exception e) {
                            ALog.e("TAG",  "ERROR = "+e.getMessage());
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String file_url) {
                    // A position that has scrolled out of the visible range is skipped, because
                    // its view may meanwhile be showing another item.
                    int first = mGvAlbum.getFirstVisiblePosition();
                    int last = mGvAlbum.getLastVisiblePosition();
                    if (pos >= first && pos <= last) {
                        view.setImageBitmap(scaleBitmap);
                        ALog.d("Album", "position: " + pos + " first: "
                                + first + " last: " + last);
                    }

                    // The listener is attached only when the decode finishes while edit mode is
                    // on; outside edit mode the image is made non-clickable, so taps reach
                    // onItemClick.
                    if (mIsEditMode) {
                    	view.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if (ivChecked.isShown()) {
					            	ivChecked.setVisibility(View.GONE);
					            	ivBorder.setImageResource(R.drawable.bg_image_border);
					            	mFilesSelected.remove(file);
					            }
					            else {
					            	ivChecked.setVisibility(View.VISIBLE);
					            	ivBorder.setVisibility(View.VISIBLE);
					            	ivBorder.setImageResource(R.drawable.bg_image_border_selected);
					            	mFilesSelected.add(file);
					            }
								// The click-swallowing layer is shown while nothing is selected
								// and hidden once at least one file is selected.
								if (mFilesSelected.isEmpty())
									mBottomBarLayer.setVisibility(View.VISIBLE);
								else
									mBottomBarLayer.setVisibility(View.GONE);
							}
						});
                    }
                    else
                    	view.setClickable(false);
                }

            }.execute("");

            // Stored after the task is started; destroyAll later reads these views by position.
            views.put(pos, view);
            return item;
        }

        /**
         * Each recorded view has its image cleared before its bitmap is recycled, so the view
         * never draws a recycled bitmap; positions without a recorded view are skipped.
         */
        public void destroyAll() {
            for (int i = 0; i < mFiles.size(); i++) {
                ImageView imageView = views.get(i);
                if (imageView != null) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView
                            .getDrawable();
                    imageView.setImageBitmap(null);
                    if (bitmapDrawable != null) {

                        try {
                            Bitmap bmp = bitmapDrawable.getBitmap();
                            if (bmp != null)
                                bmp.recycle();
                        } catch (Exception e) {
                            ALog.e("TAG",  "ERROR = "+e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the album's file list behind a non-cancelable progress dialog and then rebuilds the
     * grid.
     */
    private class MyImageDownloader extends
            AsyncTask<Integer, String, String> {
        private ProgressDialog pDialog;
        private Context mContext;
        private ArrayList<TableFile> mLoadedFiles;

        public MyImageDownloader(Context context) {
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
        protected String doInBackground(Integer... args) {
            // The list is loaded here, off the main thread. mFiles is replaced and the adapter
            // that reads it is created only in onPostExecute.
            mLoadedFiles = TableFile.getListId(SessionData.getWriteableDb(),
                    mAlbumID);
            return null;
        }

        /**
         * Runs on the main thread, so replacing mFiles and resetting the flags cannot interleave
         * with getView calls on the old adapter.
         */
        @Override
        protected void onPostExecute(String file_url) {
            mFiles = mLoadedFiles;
            // Example: an album of 1200 files replaces the 1000-slot array with a 1200-slot one; a
            // smaller album keeps the existing array and resets only its first mFiles.size()
            // entries.
            if (mIsShareToLot.length < mFiles.size()) {
                mIsShareToLot = new Boolean[mFiles.size()];
            }
            for (int i = 0; i < mFiles.size(); i++) {
                mIsShareToLot[i] = false;
            }
            adapter = new MyImageAdapter(mContext);
            mGvAlbum.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            try {
				pDialog.dismiss();
			} catch (Exception e) {
				ALog.e("TAG",  "ERROR = "+e.getMessage());
			}
        }
    }

    /**
     * index is the grid position, which matches the index into mFiles and mIsShareToLot because
     * the adapter maps positions one to one.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
    	ALog.e("", "onItemClick onItemClick onItemClick");
        // In edit mode taps are handled by the per-cell listeners set in getView, so this method
        // does nothing.
        if (!mIsEditMode) {
            // Sharing mode toggles both the cell's checkbox and the positional flag, keeping them
            // in step for SaveToAlbumShare.
            if (mSharingTolot) {
            	CheckBox checkbox = (CheckBox) v.findViewById(R.id.itemCheckBox);
                if (checkbox.isChecked()) {
                	checkbox.setChecked(false);
                    mIsShareToLot[index] = false;
                } else {
                	checkbox.setChecked(true);
                    mIsShareToLot[index] = true;
                }
            } else if (mFromPrintCombini) {
                // Print type 16 opens the seal options for the tapped file and forwards the photo
                // and divide lists received by this screen.
                if (mPrintType == 16) {
                    Intent intent = new Intent(this, PrintSealOptionActivity.class);
                    intent.putIntegerArrayListExtra("list_photo_id", getIntent().getIntegerArrayListExtra("list_photo_id"));
                    intent.putIntegerArrayListExtra("list_divide", getIntent().getIntegerArrayListExtra("list_divide"));
                    intent.putExtra("id", mFiles.get(index).getId());
                    startActivity(intent);
                } else {
                    // Other print types open the editor in edit-photo mode; the flag is set both
                    // in SessionData and in the editor's preferences file, and type 18 also
                    // forwards the front resource list.
                    SessionData.IS_EDIT_PHOTO = true;
                    SharedPreferences prefs = this.getSharedPreferences("NewEditPhotoActivity", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("is_edit_photo", true);
                    editor.commit();
                    Intent intent = new Intent(this,NewEditPhotoActivity.class);
                    intent.putIntegerArrayListExtra("list_photo_id", getIntent().getIntegerArrayListExtra("list_photo_id"));
                    if(mPrintType == 18)
                        intent.putIntegerArrayListExtra("list_front_res", getIntent().getIntegerArrayListExtra("list_front_res"));
                    intent.putExtra("from_print_combini", true);
                    intent.putExtra("id", mFiles.get(index).getId());
                    startActivity(intent);
                }
            }
            else if (mFromTempScreen) {
                // From the template screen the tapped file's draft is opened in the editor with
                // edit-photo mode turned off in both places.
                SessionData.IS_EDIT_PHOTO = false;
                SharedPreferences prefs = this.getSharedPreferences("NewEditPhotoActivity", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("is_edit_photo", false).commit();
                Intent i = new Intent(this,NewEditPhotoActivity.class);
                i.putExtra("use_draft", true);
                int draftId = mFiles.get(index).getDraftId();
                ALog.e("Index", index + "_draft id: "+draftId);
                i.putExtra("draft_id", draftId);
                startActivity(i);
            } else {
                // Default case: the album preview opens at the tapped position, with the album's
                // name and id so it can load the same list.
                Intent i = new Intent(this, PreviewPhotoActivityNew.class);
                i.putExtra("photoPosition", index);
                i.putExtra("name", mAlbumName);
                i.putExtra("id", mAlbumID);
                startActivity(i);
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while sharing cancels sharing mode just like onBtnToLotBackClick; any other key, or
        // back outside sharing mode, goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mSharingTolot) {
            mCountToShare = 0;
            for (int i = 0; i < mFiles.size(); i++) {
                mIsShareToLot[i] = false;
            }
            mBackAlbum.setVisibility(View.VISIBLE);
            mBackTolot.setVisibility(View.GONE);

            btnPhotoBook.setVisibility(View.VISIBLE);

            mShareTolot.setVisibility(View.GONE);
            mBtnEdit.setVisibility(View.VISIBLE);
            // set margin album title
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.RIGHT_OF, mBackAlbum.getId());
            params.addRule(RelativeLayout.LEFT_OF, btnPhotoBook.getId());
            params.rightMargin = 8;
            params.leftMargin = 8;
            mAlbumTitle.setLayoutParams(params);

            mSharingTolot = false;
            adapter = new MyImageAdapter(this);
            mGvAlbum.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Returning without calling super keeps this back press from reaching the activity's
            // default back handling, so the screen stays open.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves each flagged file's preview through CameraRollUtil, then passes the saved paths to an
     * external book-creation app as XML extras.
     */
    private class SaveToAlbumShare extends AsyncTask<Boolean, Void, Void> {
        ProgressDialog pDialog;
        String[] pathFile;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                pDialog = new ProgressDialog(AlbumDetailActivityNew.this);
                pDialog.setMessage(getResources().getString(
                        R.string.tvStr_Share));
                pDialog.setCancelable(false);
                pDialog.show();
            } catch (Exception e) {
                ALog.e("TAG",  "ERROR = "+e.getMessage());
            }
        }

        @Override
        protected Void doInBackground(Boolean... params) {
            try {
                // pathFile has one slot per file; unflagged files keep null and are skipped when
                // pages are built. An exception stops the loop, and files saved so far keep their
                // paths.
                pathFile = new String[mFiles.size()];
                for (int i = 0; i < mFiles.size(); i++) {
                    pathFile[i] = null;
                    if (mIsShareToLot[i]) {
                        mCountToShare += 1;
						byte[] previewBytes = mFiles.get(i).getPreviewBytes();
                        // The position is passed along with the bytes, and the returned path is
                        // stored at the same position for the page built later.
                        pathFile[i] = CameraRollUtil.saveToCameraRollToLot(AlbumDetailActivityNew.this, previewBytes, i);
                        ALog.e("", "pathFile: "+pathFile[i]);
                    }
                }
            } catch (Exception e) {
                ALog.e("TAG",  "ERROR = "+e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
				if (pDialog != null && pDialog.isShowing()) {
				    pDialog.dismiss();
				}
				// Zero saved files shows an error dialog; otherwise the intent gets the info,
				// book, page and content extras.
				if (mCountToShare > 0) {
					Intent intent = new Intent("com.tolot.android.action.CREATE_BOOK");
					// Fixed descriptor XML sent as the "info" extra; its text is passed unchanged.
					String info = "<?xml version='1.0' encoding='UTF-8'?><info><version>1.0</version><devCode>YOUR_DEV_CODE</devCode><devName>\u00e5\u00b0\ufffd\u00e6\u00be\u00a4\u00e3\u20ac\u20ac\u00e4\u00b8\u20ac\u00e9\u0192\u017d</devName><appCode>YOUR_APP_CODE</appCode><appName>papelook</appName></info>";
					intent.putExtra("info", info);
					Date dNow = new Date( );
				    // The creation time is formatted with TIME_FORMAT in the default locale and
				    // time zone and inserted into the book XML.
				    SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
				    timeFormat.setTimeZone(TimeZone.getDefault());
				    String time = String.valueOf(timeFormat.format(dNow));
					String book = "<?xml version='1.0' encoding='UTF-8'?><book><title>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e3\u201a\u00bf\u00e3\u201a\u00a4\u00e3\u0192\u02c6\u00e3\u0192\u00ab</title><subTitle>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e3\u201a\u00bf\u00e3\u201a\u00a4\u00e3\u0192\u02c6\u00e3\u0192\u00ab</subTitle><author>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e4\u00bd\u0153\u00e6\u02c6\ufffd\u00e8\u20ac\u2026</author><description>\u00e3\u0192\u2022\u00e3\u201a\u00a9\u00e3\u0192\u02c6\u00e3\u0192\u2013\u00e3\u0192\u0192\u00e3\u201a\u00af\u00e3\ufffd\u00ae\u00e8\u00aa\u00ac\u00e6\u02dc\u017d</description><createDate>"+time+"</createDate><themeCode>1025</themeCode></book>";
					intent.putExtra("book", book);
							    
					// Package document whose spine lists one itemref per saved page, in grid
					// order.
					String content = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>"
					        +
					        "<package xmlns='http://www.idpf.org/2007/opf' " + 
					        "prefix='cc: http://creativecommons.org/ns# rendition: http://www.idpf.org/vocab/rendition/#' " +
					        "unique-identifier='BookId' " +
					        "version='2.0'>"
					        +
					        "<spine toc='ncx'>";
					// Page keys use the grid position, so the numbering can have gaps: flags at
					// positions 0 and 2 give extras page0 and page2 and itemrefs with the same two
					// ids.
					for (int i = 0; i < pathFile.length; i++) {
						if (pathFile[i] != null) {
							String page = "<?xml version='1.0' encoding='utf-8' standalone='no'?>"
							            +
							            "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN' " + 
							            "'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>"
							            +
								      	"<html>" 
							            +
								        "<head>" 
							            +
								        "</head>" 
							            +
							    "<body class='tolot' data-page-type='page' data-item-lock='false'>" 
							            +
							    "<article class='tolot'" 
							            +
							            " data-tag-type='item'" 
							            + 
							    " data-item-type='image' >" 
								+ "" 
								+"<img src='"+pathFile[i]+"' />" 
								+ "</article>" 
								+ "</body>" 
								+"</html>";
							// Each page extra is a small XHTML document holding one image element
							// whose src is the saved file path.
							intent.putExtra("page"+i, page);
							content += "<itemref idref='page"+i+"'/>";
						}
						
					}
					content += "</spine>";

					content += "</package>";
					intent.putExtra("content", content);

					// When no activity handles the action, a web page is opened with ACTION_VIEW
					// instead.
					try {
						startActivity(intent);
						} catch (android.content.ActivityNotFoundException e) {
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://pass.auone.jp/app/detail?app_id=4898500000001&referer=4301")));
							return;
						}
				} else {
					DialogUtil
							.showDialog(AlbumDetailActivityNew.this, R.string.error,
									R.string.must_select_image).show();
				}
			} catch (Exception e) {
                ALog.e("TAG",  "ERROR = "+e.getMessage());
            }

        }
    }
    
    /**
     * Toggles edit mode by comparing the button text with the edit label; entering shows the menu
     * bar and the click-swallowing layer, and leaving clears the selection and hides both.
     */
    public void onBtnEditClick(View view){
        if (mBtnEdit.getText().equals(getResources().getString(R.string.btStr_AlbumPhoto_Edit))){
            mRlTitle.setBackgroundResource(R.drawable.album_title_bar_delete);
            mRlTitle.getChildAt(0).setVisibility(View.INVISIBLE);
            mBtnEdit.setBackgroundResource(R.drawable.edit_btn_save);
            mBtnEdit.setText(getResources().getString(R.string.done));
            btnPhotoBook.setVisibility(View.GONE);
            mIsEditMode = true;
            mLlMenuBar.setVisibility(View.VISIBLE);
            mBottomBarLayer.setVisibility(View.VISIBLE);
        }
        else{
            mRlTitle.setBackgroundResource(R.drawable.album_title_bar);
            mRlTitle.getChildAt(0).setVisibility(View.VISIBLE);
            mBtnEdit.setBackgroundColor(Color.TRANSPARENT);
            mBtnEdit.setText(getResources().getString(R.string.btStr_AlbumPhoto_Edit));
            mIsEditMode = false;
    		mFilesSelected.clear();
            mLlMenuBar.setVisibility(View.GONE);
            mBottomBarLayer.setVisibility(View.GONE);
        }
        // Rebinding makes each cell's task re-run, so click listeners are attached in edit mode
        // and cells become non-clickable outside it.
        adapter.notifyDataSetChanged();
    }
    
    /**
     * Collects the id of each selected file and opens the move screen for a result;
     * onActivityResult reloads the grid when the move succeeds.
     */
    public void onBtnMoveClick(View view){
		ArrayList<Integer> listAlbumId = new ArrayList<Integer>();
		for (TableFile file : mFilesSelected) {
			listAlbumId.add(file.getId());
		}
		Intent i = new Intent(this, AlbumListMoveActivity.class);
		i.putIntegerArrayListExtra(LIST_SELECTED_ALBUM, listAlbumId);
		startActivityForResult(i, REQUEST_CODE_LIST_MOVE_ALBUM);
		overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.slide_out_to_top);
    }
    
    /**
     * Asks for confirmation and then deletes the selected files in a background task behind a
     * non-cancelable progress dialog.
     */
    public void onBtnDeleteClick(View view){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tvStr_DeletePhoto);
        builder.setMessage(R.string.tvStr_DeletePhotoMessage);
        builder.setPositiveButton(getResources().getString(R.string.delete_text), new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                final ProgressDialog proDialog = new ProgressDialog(AlbumDetailActivityNew.this);
                AsyncTask<Void, Void, Void> deleteCate= new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        proDialog.setMessage(getResources().getString(R.string.deleting));
                        proDialog.setCancelable(false);
                        proDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                    	// Each selected file's row and its draft row are deleted by id; the list
                    	// itself is changed only in onPostExecute.
                    	SQLiteDatabase db = SessionData.getWriteableDb();
                        // Each selected file's row and its draft row are deleted; the files leave
                        // the grid list on the main thread in onPostExecute.
                        for (TableFile file : mFilesSelected) {
                            TableFile.deleteFile(db, file.getId());
                            TableDraftFile.deleteDraftFile(db, file.getDraftId());
                        }
                        mIsEditedAlbum = true;
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        
                        // Removes the deleted files from the list shown in the grid, clears the
                        // selection, and shows the layer again because nothing is selected now.
                        mFiles.removeAll(mFilesSelected);
                        mFilesSelected.clear();
                        mBottomBarLayer.setVisibility(View.VISIBLE);
                        adapter.notifyDataSetChanged();
                        proDialog.dismiss();
                    }
                };

                // From API 11 the thread-pool executor is used so the delete does not wait behind
                // per-cell decode tasks started with execute(), which run one at a time on those
                // versions.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                deleteCate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } else {
                    deleteCate.execute();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
