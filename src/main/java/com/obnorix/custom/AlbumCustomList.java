/*
 * Binds album rows for two list screens, filling each row on a background task that loads the
 * album's preview bytes and photo count from the readable database and then lays the row out on
 * the main thread. Row layout depends on the hosting activity's exact class and the layout id: a
 * move-screen variant, an editable variant with delete and drag controls, and a plain
 * name-plus-count variant. In the editable variant the adapter keeps paired lists of each bound
 * row's delete button and drag icon, so delete mode can be switched on views already on screen. A
 * draft album taken from the first list entry can be taken out of and put back at the head of the
 * list. Rename and delete both write the album back through TableAlbum on the writable database.
 */
package com.obnorix.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableFile;
import com.obnorix.ui.AlbumListMoveActivity;
import com.obnorix.utils.SessionData;

import java.util.ArrayList;

/**
 * Reads rows straight from mItems through its own getCount and getItem overrides, so every change
 * to that list has to be followed by notifyDataSetChanged before the list view shows it.
 */
public class AlbumCustomList extends ArrayAdapter<TableAlbum>{
    private Context mContext;
    private ArrayList<TableAlbum> mItems;
    /**
     * Draft album, initially the list's first entry; kept so it can be taken out of and put back
     * into mItems.
     */
    private TableAlbum mDraftAlbum;
    private int mResLayourId;
    private int mScreenW, mScreenH;
    /**
     * When true, editable rows show drag icons and delete buttons, hide the arrow, collapse the
     * draft row and make album names open the rename dialog.
     */
    private boolean mShowDelete = false;

    /**
     * Parallel to mListDragIv: entry i of each list belongs to the same row.
     */
    private ArrayList<Button> mListDeleteBtn = new ArrayList<Button>();
    private ArrayList<ImageView> mListDragIv  = new ArrayList<ImageView>();


    public AlbumCustomList(Context context, int textViewResourceId, ArrayList<TableAlbum> objects) {
        super(context, textViewResourceId, objects);
        this.mContext = context;
        this.mItems = objects;
        // The list must hold at least one album at construction, or get(0) throws
        // IndexOutOfBoundsException.
        mDraftAlbum = mItems.get(0);
        this.mResLayourId = textViewResourceId;

        mScreenW = ((Activity)mContext).getWindowManager().getDefaultDisplay().getWidth();
        mScreenH = ((Activity)mContext).getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Puts the stored draft back at index 0; calling it while the draft is still in the list adds
     * a duplicate entry, and the list view is not notified here.
     */
    public void addDraftToList(){
        mItems.add(0, mDraftAlbum);
    }

    /**
     * Removes the first entry equal to the draft; does nothing if the draft is already gone.
     */
    public void removeDraft(){
        mItems.remove(mDraftAlbum);
    }

    public void setDraftAlbum(TableAlbum album){
        mDraftAlbum = album;
    }

    /**
     * Inflates a fresh row on each call and returns it at once; its text, preview size and
     * controls are filled in later by the AsyncTask when the database work finishes.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
        View row = inflater.inflate(mResLayourId, null);
        final TextView tvAlbumName = (TextView) row.findViewById(R.id.tv_AlbumScreen_Name);
        final ImageView ivAlbumPreview = (ImageView) row.findViewById(R.id.iv_Album_Preview);

        final int index = position;
        final TableAlbum album = mItems.get(index);

        new AsyncTask<String, String, String>(){
            Bitmap scaleBitmap;
            byte[] preview = null;
            int numPhotos = 0;
            @Override
            protected String doInBackground(String... params) {

                // Database reads run off the main thread; both the preview bytes and the count are
                // fields of the task so onPostExecute can use them.
                preview = album.getPreviewBytes(SessionData.getReadableDb());

                numPhotos = TableFile.getNumberOfFileInAlbum(SessionData.getReadableDb(), album.getId());

                // With no preview bytes, scaleBitmap stays null, the preview gets zero width and
                // setImageBitmap(null) leaves it empty.
                if(preview != null){
                    BitmapFactory.Options o=new BitmapFactory.Options();
                    o.inJustDecodeBounds = true;
                    // Read only the image bounds
                    BitmapFactory.decodeByteArray(preview, 0, preview.length, o);

                    int width_tmp = o.outWidth;
                    int height_tmp = o.outHeight;

                    int scale = 1;

                    // Halves both sides until either half would be at most 128; e.g. a 1000x800
                    // preview goes to 500x400 (scale 2), then 250x200 (scale 4), then stops
                    // because 125 is at most 128, so it decodes at about 250x200.
                    int REQUIRED_SIZE = 128;

                    while(true)
                    {

                        // Stopping as soon as either side would drop to 128 or below keeps the
                        // shorter side above 128 after decoding, unless the source is already that
                        // small, in which case scale stays 1.
                        if(width_tmp /2 <= REQUIRED_SIZE || height_tmp /2 <= REQUIRED_SIZE)
                        {
                            break;
                        }
                        width_tmp /= 2;
                        height_tmp /= 2;
                        scale *= 2;
                    }

                    // A second, fresh Options object is needed because the first still has
                    // inJustDecodeBounds set and would decode no pixels.
                    BitmapFactory.Options o2 = new BitmapFactory.Options();
                    o2.inSampleSize=scale;

                    // A decode that runs out of memory is logged and leaves scaleBitmap null, so
                    // the row falls back to the empty preview.
                    try
                    {
                        scaleBitmap = BitmapFactory.decodeByteArray(preview, 0, preview.length, o2);
                    }
                    catch (OutOfMemoryError e)
                    {
                        ALog.e("TAG", e.getMessage());
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(String file_url) {
                // Preview height is 100 dp; e.g. at density 2.0 it becomes 200 px.
                int pixels = 100;
                // Get the screen's density scale
                final float scale = mContext.getResources().getDisplayMetrics().density;
                // Convert the dps to pixels, based on density scale
                int heightImage = (int) (pixels * scale);

                RelativeLayout.LayoutParams params;

                if(scaleBitmap != null){
                    // Width keeps the bitmap's aspect ratio at the fixed height; e.g. a 250x200
                    // bitmap with heightImage 200 gives 250*200/200 = 250 px wide.
                    params = new RelativeLayout.LayoutParams(scaleBitmap.getWidth() * heightImage / scaleBitmap.getHeight(), heightImage);
                }else{
                    params = new RelativeLayout.LayoutParams(0, heightImage);
                }				
                
                params.addRule(RelativeLayout.CENTER_VERTICAL);

                String className = mContext.getClass().getSimpleName();
                ALog.i("album custom list", "class name:" + className);
                // Compares exact classes, so a subclass of AlbumListMoveActivity falls through to
                // the layout-id check.
                if(AlbumListMoveActivity.class.equals(mContext.getClass())){
                    final TextView tvAlbumCount = (TextView) row.findViewById(R.id.tvAlbumCount);
                    final Button btnDelete = (Button) row.findViewById(R.id.btnDeleteAlbum);
                    final ImageView ivDrag = (ImageView) row.findViewById(R.id.ivDragAlbum);
                    final ImageView ivArrow = (ImageView) row.findViewById(R.id.ivArrow);

                    // The move screen hides every edit control and shows only name, count and
                    // preview.
                    ivDrag.setVisibility(View.GONE);
                    ivArrow.setVisibility(View.GONE);
                    btnDelete.setVisibility(View.GONE);

                    // The photo count is shown with a fixed suffix character taken from the string
                    // literal.
                    tvAlbumCount.setText(Integer.toString(numPhotos) + "枚");

                    tvAlbumName.setText(album.getName());
                    ivAlbumPreview.setLayoutParams(params);

                    }else if(mResLayourId == R.layout.album_screen_item_list_new){
                    final TextView tvAlbumCount = (TextView) row.findViewById(R.id.tvAlbumCount);
                    final Button btnDelete = (Button) row.findViewById(R.id.btnDeleteAlbum);

                    tvAlbumCount.setText(Integer.toString(numPhotos) + "枚");
                    // Each bound row appends its delete button here and its drag icon below.
                    // Entries of rows no longer attached to the window are dropped first.
                    // showDeleteButton and hideDeleteButton walk the two lists by the same index,
                    // so entries must always be added in pairs.
                    pruneDetachedRows();
                    mListDeleteBtn.add(btnDelete);
                    btnDelete.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Deletion is allowed only while more than two albums exist; otherwise
                            // an error dialog is shown and nothing changes.
                            if(TableAlbum.getNumberOfAlbum(SessionData.getWriteableDb()) > 2){
                                showDialogConfirmDelete(album);
                            }else{
                                showErrorDeleteDialog();
                            }
                        }
                    });

                    ImageView ivDrag = (ImageView) row.findViewById(R.id.ivDragAlbum);
                    mListDragIv.add(ivDrag);
                    final ImageView ivArrow = (ImageView) row.findViewById(R.id.ivArrow);

                    // In delete mode the draft row is collapsed to zero height with its controls
                    // hidden, so it stays in the list but cannot be edited or deleted.
                    if(mShowDelete && album.isIsDraft()){
                        ivDrag.setVisibility(View.GONE);
                        btnDelete.setVisibility(View.INVISIBLE);
                        ivArrow.setVisibility(View.INVISIBLE);

                        AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0);
                        row.setLayoutParams(param);
                    }else if( mShowDelete ){
                        ivDrag.setVisibility(View.VISIBLE);
                        btnDelete.setVisibility(View.VISIBLE);
                        ivArrow.setVisibility(View.INVISIBLE);

                    }else{
                        ivDrag.setVisibility(View.GONE);
                        btnDelete.setVisibility(View.INVISIBLE);
                        ivArrow.setVisibility(View.VISIBLE);
                    }

                    // Places the preview to the right of the drag icon; when the icon is GONE the
                    // RelativeLayout lays out as if it had no size.
                    params.addRule(RelativeLayout.RIGHT_OF, ivDrag.getId());
                    ivAlbumPreview.setLayoutParams(params);

                    tvAlbumName.setText(album.getName());
                    // The row position is stored on the name view so the rename dialog can find
                    // the album in mItems.
                    tvAlbumName.setTag(index);

                    // Outside delete mode the name is made unclickable instead of getting a
                    // listener.
                    if(mShowDelete){
                        tvAlbumName.setOnClickListener(tvNameOnClick);
                    }else{
                        tvAlbumName.setClickable(false);
                    }
                }
                else{
                    // Other layouts show the count in parentheses after the name, e.g.
                    // "Trips(12)".
                    tvAlbumName.setText(album.getName()+"(" + Integer.toString(numPhotos) + ")");
                }

                // Sets the decoded preview, or clears it when scaleBitmap is null.
                ivAlbumPreview.setImageBitmap(scaleBitmap);


            }
        }.execute();



        return row;
    }
    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public TableAlbum getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they shift when items are added or removed.
        return position;
    }

    /**
     * Only affects rows bound afterwards; showDeleteButton and hideDeleteButton change rows
     * already recorded.
     */
    public void setShowDeleteBtn(boolean value){
        this.mShowDelete = value;
    }

    /**
     * Shows the drag icon and delete button of every recorded row; relies on both lists having the
     * same length.
     */
    public void showDeleteButton(){
        ALog.i("showDeleteButton", "button size:" + mListDragIv.size());
        for (int i = 0; i < mListDragIv.size(); i++) {
            mListDragIv.get(i).setVisibility(View.VISIBLE);
            mListDeleteBtn.get(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides every recorded row's controls: drag icons are GONE while delete buttons stay
     * INVISIBLE, so the buttons still take up space.
     */
    public void hideDeleteButton(){
        for (int i = 0; i < mListDragIv.size(); i++) {
            mListDragIv.get(i).setVisibility(View.GONE);
            mListDeleteBtn.get(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both lists are cleared together to keep their indexes paired; rows bound later add
     * themselves again.
     */
    public void clearListDeleteBtn(){
        mListDeleteBtn.clear();
        mListDragIv.clear();
    }

    /**
     * Walks from the end so removing entry i never shifts an entry not yet checked; a null window
     * token marks a view no longer attached, and the matching delete button at the same index goes
     * with it.
     */
    private void pruneDetachedRows(){
        for (int i = mListDragIv.size() - 1; i >= 0; i--) {
            if (mListDragIv.get(i).getWindowToken() == null) {
                mListDragIv.remove(i);
                mListDeleteBtn.remove(i);
            }
        }
    }

    /**
     * Opens a rename dialog prefilled with the current name; saving updates the on-screen text,
     * the album in mItems and the database row together.
     */
    private View.OnClickListener tvNameOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Checked again at click time because the listener can still be attached after delete
            // mode is switched off.
            if(mShowDelete){
                ALog.i("tvNameOnClick", "index:" + v.getTag());
                final TextView tvName = (TextView) v;
                final Dialog dialog = new Dialog(mContext,
                        android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(R.layout.dialog_create_albumname);
                dialog.show();
                TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
                TextView view = (TextView) dialog.findViewById(R.id.tvSubTitle);
                tvTitle.setVisibility(View.GONE);
                final EditText etAlbumName = (EditText) dialog
                        .findViewById(R.id.etAlbumName);
                etAlbumName.setText(tvName.getText());
                final Button cancelBtn = (Button) dialog
                        .findViewById(R.id.btnDialogCancel);
                cancelBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                Button btn = (Button) dialog.findViewById(R.id.btnDialogSave);
                btn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final String newName = etAlbumName.getText().toString();
                        tvName.setText(newName);
                        // The position stored when the row was bound picks the album, so the list
                        // must not have changed order since then.
                        int index = (Integer) tvName.getTag();
                        TableAlbum album = mItems.get(index);
                        album.setName(newName);
                        // An empty name is saved as is; the text field's contents are not checked.
                        TableAlbum.updateAlbum(SessionData.getWriteableDb(), album);
                        dialog.dismiss();
                    }
                });
            }
        }
    };

    private void showErrorDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getString(R.string.tvStr_Dialog_DeleteError));
        builder.setMessage(mContext.getString(R.string.tvStr_Dialog_DeleteErrorMessage));
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                            ALog.e("TAG", "ERROR = " + e.getMessage());
                        }
                    }
                });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for confirmation, then marks the album deleted in the database behind a non-cancelable
     * progress dialog and drops it from the list.
     */
    public void showDialogConfirmDelete(final TableAlbum album) {
        AlertDialog.Builder builder	= new AlertDialog.Builder(mContext);
        // Set title for Dialog
        builder.setTitle(mContext.getResources().getString(R.string.tvStr_Dialog_DeleteAlbum));

        // Set Message dialog
        builder.setMessage(mContext.getResources().getString(R.string.tvStr_Dialog_DeleteAlbumMessage));

        // Set Button post
        builder.setPositiveButton(mContext.getResources().getString(R.string.delete_text),new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Created before the task so onPreExecute and onPostExecute show and dismiss the
                // same dialog.
                final ProgressDialog proDialog = new ProgressDialog(mContext);

                AsyncTask<Void, Void, Void> deleteCate = new AsyncTask<Void, Void,Void>() {

                    @Override
                    protected void onPreExecute() {
                        proDialog.setMessage(mContext.getResources().getString(R.string.deleting));
                        proDialog.setCancelable(false);
                        proDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... arg0) {
                        SQLiteDatabase db = SessionData.getWriteableDb();
                        // The album is flagged as deleted and saved; the adapter's list drops it
                        // on the main thread.
                        album.setIsDelete(true);
                        TableAlbum.updateAlbum(db, album);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // List changes stay on the main thread; clearing the button lists before
                        // notifyDataSetChanged lets rebound rows record their controls afresh.
                        mItems.remove(album);
                        clearListDeleteBtn();
                        notifyDataSetChanged();
                        proDialog.dismiss();
                    }
                };

                // From API 11 execute() runs tasks one at a time on a serial queue, so the thread
                // pool is used to keep the delete from waiting behind pending row-loading tasks.
                if(Build.VERSION.SDK_INT >= 11){
                    deleteCate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                    deleteCate.execute();
                }

            }
        });

        // Set Button negative
        builder.setNegativeButton(mContext.getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // Create alert Dialog
        AlertDialog alert = builder.create();

        // Show Dialog
        alert.show();

    }
}
