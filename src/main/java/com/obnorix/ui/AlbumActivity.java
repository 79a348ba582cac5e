/*
 * Shows the albums stored in the local database in a ListView and opens AlbumDetailActivity for
 * the album that is tapped. Loading runs in an AsyncTask behind a progress dialog that the user
 * cannot cancel. The background step fills mAlbums, and the main thread builds the adapter from
 * it. A detail screen that returns with "editedAlbum" set to true triggers a reload, and each
 * resume first refreshes default and draft names in the database.
 */
package com.obnorix.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.AlbumCustomList;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.SessionData;

import java.util.ArrayList;

/**
 * Danh sách Album lấy từ local
 *
 */
public class AlbumActivity extends BaseActivity {

    private ListView mLvAlbum;
    /**
     * The same list goes to the adapter and is read by position in the click listener, so a
     * clicked row maps to the album shown there.
     */
    private ArrayList<TableAlbum> mAlbums;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_screen);

        mLvAlbum = (ListView) findViewById(R.id.lv_AlbumScreen_AlbumName);
        loadObnoRixAlbum();
    }

    @Override
    protected void onResume() {
        // This runs on every resume, including the first one after onCreate, and before
        // super.onResume.
        TableAlbum.updateDefaultAndDraftName(SessionData.getWriteableDb(), AlbumActivity.this);
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is reloaded only when the result extras carry "editedAlbum" as true. A null
        // result intent leaves the list as it is.
        if (data != null && data.getExtras().getBoolean("editedAlbum")) {
            loadObnoRixAlbum();
        }
    }

    /**
     * Each call starts a new load and installs a new click listener. The listener reads mAlbums
     * when a click happens, so it always uses the latest loaded list.
     */
    private void loadObnoRixAlbum() {
        new AlbumDownLoader(AlbumActivity.this).execute();

        final Activity activity = this;
        mLvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                // call detail page
                final TableAlbum album = mAlbums.get(pos);
                Intent i = new Intent(activity, AlbumDetailActivity.class);
                i.putExtra("id", album.getId());
                i.putExtra("name", album.getName());
                // Request code 0. The result comes back through onActivityResult, which decides
                // whether to reload.
                activity.startActivityForResult(i, 0);
            }
        });
    }

    @Override
    public void onBtnBackClick(View v) {
        finish();
    }

    private class AlbumDownLoader extends AsyncTask<Integer, String, String> {
        private ProgressDialog pDialog;
        private Context mContext;

        public AlbumDownLoader(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(mContext.getString(R.string.loadingAlbumMessage));
            pDialog.setIndeterminate(false);
            // Because the dialog cannot be cancelled, it blocks the screen until onPostExecute
            // dismisses it.
            pDialog.setCancelable(false);
            if (!pDialog.isShowing()) {
                pDialog.show();
            }
        }

        @Override
        protected String doInBackground(Integer... aurl) {
            // This runs off the main thread. AsyncTask makes the assigned list visible to
            // onPostExecute on the main thread.
            mAlbums = TableAlbum.getAllAlbums(SessionData.getReadableDb());
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {

            // update UI in the main thread
            AlbumCustomList adpter = new AlbumCustomList(mContext, R.layout.album_screen_list, mAlbums);
            // A new adapter is created on every load instead of updating the old one.
            mLvAlbum.setAdapter(adpter);
            adpter.notifyDataSetChanged();
            // An exception from dismissing the dialog is logged and not rethrown.
            try {
                if (pDialog.isShowing())
                    pDialog.dismiss();
            } catch (Exception e) {
                ALog.e("TAG", "ERROR = " + e.getMessage());
            }
        }
    }

}
