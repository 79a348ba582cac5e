/*
 * Shows the saved print histories of the print type stored in shared preferences, as a list of
 * rows, each with a creation time and a strip of preview thumbnails. On create, GetPrintHistories
 * loads the histories off the main thread and trims them to ten. It then either fills the list or
 * shows the empty state. Each row starts its own background task that reads preview blobs from the
 * history data table and adds one thumbnail per decoded bitmap; tapping a thumbnail opens
 * PreviewPrintedHistory. The delete-all button asks for confirmation, clears both history tables
 * in the background and switches to the same empty state.
 */
package com.obnorix.ui.print;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TablePrintHistory;
import com.obnorix.db.table.TablePrintHistoryData;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.SessionData;

import java.util.ArrayList;

public class PrintHistoryActivity extends BaseActivity {

    /**
     * Set in onCreate before any task starts, then shown or hidden by the post-execute steps of
     * both background tasks.
     */
    private ListView mLvPrintHis;

    /**
     * Upper bound on histories kept; GetPrintHistories deletes any beyond it from the database on
     * every load, not only from the display.
     */
    private static final int MAX_NUMBER_PHOTO_HIS = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_history);
        mLvPrintHis = (ListView)findViewById(R.id.lvPrintHistory);
        // Loading runs in an AsyncTask so the database queries stay off the main thread; the list
        // stays unfilled until onPostExecute runs.
        new GetPrintHistories().execute();
    }

    public void onBtnCloseClick(View v) {
        finish();
        overridePendingTransition(R.anim.slide_in_from_top, R.anim.slide_out_to_bottom);
    }

    public void onBtnDeleteAllClick(View v) {
        showDeletedDialog();
    }

    /**
     * Deletion starts only from the positive button; the negative button just dismisses, and logs
     * any exception the dismiss throws.
     */
    private void showDeletedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.print_delete_all_history);

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                }
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The analytics call comes before deleteAllHistory, so it is made even if the
                // deletion later fails.
                AnalyticUtils.sendEvent(
                        getClass().getSimpleName(),"Delete all history","Print" , 1L);

                deleteAllHistory();
            }
        });

        builder.create().show();
    }

    /**
     * Shows a progress dialog, deletes in the background, then switches the screen to the empty
     * state and dismisses the dialog.
     */
    private void deleteAllHistory() {
        new AsyncTask<Void, Void, Void>() {

            private ProgressDialog dialog;

            @Override
            protected void onPreExecute() {
                dialog = new ProgressDialog(PrintHistoryActivity.this);
                dialog.setMessage(getResources().getString(R.string.deleting));
                // Neither back nor an outside touch can close the dialog, so it stays up until
                // onPostExecute dismisses it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // Data rows are deleted before history rows; both calls use the shared writable
                // database from SessionData.
                TablePrintHistoryData.deleteAddRowsWithoutTemp(SessionData.getWriteableDb());
                TablePrintHistory.deleteAllRows(SessionData.getWriteableDb());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                ImageView ivClock = (ImageView) findViewById(R.id.ivClock);
                TextView tvNoHis = (TextView) findViewById(R.id.tvNoHistory);
                RelativeLayout rlDeleteAll = (RelativeLayout) findViewById(R.id.rlDelete);

                // Same view states as the empty branch of GetPrintHistories.onPostExecute; a
                // change to one should be mirrored in the other.
                ivClock.setVisibility(View.VISIBLE);
                tvNoHis.setVisibility(View.VISIBLE);
                mLvPrintHis.setVisibility(View.GONE);
                rlDeleteAll.setVisibility(View.GONE);
                findViewById(R.id.tvBelowTitle).setVisibility(View.GONE);

                dialog.dismiss();
            }
        }.execute();
    }

    /**
     * Loads and trims the histories in doInBackground and builds the list UI in onPostExecute;
     * listPrintHis carries the result between the two threads.
     */
    private class GetPrintHistories extends AsyncTask<Void, Void, Void> {

        private ArrayList<TablePrintHistory> listPrintHis;

        @Override
        protected Void doInBackground(Void... params) {
            SQLiteDatabase db = SessionData.getWriteableDb();

            // The print type defaults to 0 when the key was never written, and only histories of
            // that type are loaded.
            SharedPreferences prefs = getSharedPreferences("obnorix prefs", MODE_PRIVATE);
            int type = prefs.getInt("print_type_key", 0);
            listPrintHis = TablePrintHistory.getAllPrintHistoriesByType(db, type);

            ALog.i("GetPrintHistories", "listPrintHis size:" + listPrintHis.size() + " TYPE:" + type);
            // Walks from the last index down to ten, deleting each history row and its data rows
            // and then removing it from the list. Going backward keeps the indexes still to visit
            // valid after each remove. Example: 13 entries deletes indexes 12, 11 and 10, leaving
            // 10; with 10 or fewer entries the loop is skipped. Which histories survive depends on
            // the order the query returns.
            for (int i = listPrintHis.size()-1; i >= MAX_NUMBER_PHOTO_HIS ; i--) {
                TablePrintHistory.deletePrintHistory(db, listPrintHis.get(i).getId());
                TablePrintHistoryData.deleteAllPrintDataOfPrintHistory(db, listPrintHis.get(i).getId());
                listPrintHis.remove(i);
                ALog.i("GetPrintHistories", "Delete :" + i + " list size:" + listPrintHis.size());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            ImageView ivClock = (ImageView)findViewById(R.id.ivClock);
            TextView tvNoHis = (TextView)findViewById(R.id.tvNoHistory);
            RelativeLayout rlDeleteAll = (RelativeLayout)findViewById(R.id.rlDelete);
            TextView tvBelowTitle = (TextView)findViewById(R.id.tvBelowTitle);
            // An empty list shows the clock icon and no-history text and hides the list,
            // delete-all bar and subtitle. Otherwise the reverse holds, and a new adapter is set
            // over the trimmed list.
            if (listPrintHis.isEmpty()) {
                ivClock.setVisibility(View.VISIBLE);
                tvNoHis.setVisibility(View.VISIBLE);
                mLvPrintHis.setVisibility(View.GONE);
                rlDeleteAll.setVisibility(View.GONE);
                tvBelowTitle.setVisibility(View.GONE);
            } else {
                ivClock.setVisibility(View.GONE);
                tvNoHis.setVisibility(View.GONE);
                mLvPrintHis.setVisibility(View.VISIBLE);
                rlDeleteAll.setVisibility(View.VISIBLE);
                tvBelowTitle.setVisibility(View.VISIBLE);
                ListViewAdapter adapter = new ListViewAdapter(PrintHistoryActivity.this, listPrintHis);
                mLvPrintHis.setAdapter(adapter);
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Adapter over the trimmed history list; each row's thumbnails are built by a per-row
     * background task rather than held by the adapter.
     */
    private class ListViewAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<TablePrintHistory> listPrintHis;

        public ListViewAdapter(Context context, ArrayList<TablePrintHistory> objects) {
            super();
            this.context = context;
            this.listPrintHis = objects;
        }

        @Override
        public int getCount() {
            return listPrintHis.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The adapter is only created with this activity as its context, so the cast succeeds.
            LayoutInflater inflate = ((Activity)context).getLayoutInflater();
            // A row is inflated only when no recycled view is passed in; it is refilled and its
            // thumbnail task started every time.
            if (convertView == null) {
                convertView = inflate.inflate(R.layout.print_history_item_list, null);
            }
                TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                final LinearLayout llPhotos = (LinearLayout) convertView.findViewById(R.id.llPhotos);
                // Clearing is needed because a recycled row still holds the thumbnails of the
                // history it showed before.
                llPhotos.removeAllViews();

                final TablePrintHistory printHis = listPrintHis.get(position);
                // The tag marks which history the row currently shows; onProgressUpdate compares
                // against it to skip bitmaps from a task started for an earlier position.
                llPhotos.setTag(printHis);
                tvDate.setText(printHis.getCreateTime());
                // render photos
                new AsyncTask<Void, Bitmap, Void>() {
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        int hisDataId;
                        int maxIndex;
                        SQLiteDatabase db = SessionData.getWriteableDb();
                        ArrayList<Integer> hisDataList;
                        // A nonzero old history id means the preview data is read from that older
                        // history instead of from this history's own id.
                        if(printHis.getOldHisId() != 0) {
                            hisDataList = TablePrintHistoryData.getAllPrintDataIdOfPrintHistory(db, printHis.getOldHisId());
                        } else {
                            hisDataList = TablePrintHistoryData.getAllPrintDataIdOfPrintHistory(db, printHis.getId());
                        }
                        ALog.i("printhistory", "hisDataList:" + hisDataList.size() + " photoCount:"+ printHis.getPhotoCount()+" printHisId:"+printHis.getId());
                        // Reads getPhotoCount entries from the id list, or fewer when the list
                        // holds fewer ids.
                        maxIndex = Math.min(printHis.getPhotoCount(), hisDataList.size());
                        // Example: a photoCount of 4 with six ids reads indexes 0 to 3; a
                        // photoCount of 4 with two ids reads only 0 and 1.
                        for (int i = 0; i < maxIndex; i++) {
                            hisDataId = hisDataList.get(i);
                            byte[] preview = TablePrintHistoryData.getPrintPreviewBytesById(SessionData.getWriteableDb(), hisDataId);

                            // A missing preview is skipped without a placeholder, so the row can
                            // show fewer thumbnails than its photo count.
                            if (preview != null) {
                                try {

                                    // The decode width is a fifth of the screen width, e.g. a 1080
                                    // px wide screen gives 216 px. A decode failure is logged and
                                    // skips only that thumbnail; the rest still load.
                                    int reWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 5;
                                    //  resize preview image photo to display
                                    Bitmap convertBmp = DecodeImageUtil.decodeBlobToBitmap565(preview, reWidth);
                                    // Each bitmap goes to the main thread as soon as it is
                                    // decoded, so thumbnails appear one at a time in id-list
                                    // order.
                                    publishProgress(convertBmp);
                                } catch (Exception e) {
                                    ALog.e("TAG", "ERROR = " + e.getMessage());
                                }
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onProgressUpdate(Bitmap... values) {
                        // A recycled row now shows another history; its thumbnails are dropped.
                        if (llPhotos.getTag() != printHis) {
                            return;
                        }
                        int padding;
                        // Zero width with weight 1 makes all thumbnails in the row share its width
                        // equally.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.weight = 1;
                        float density = Resources.getSystem().getDisplayMetrics().density;
                        // Two density-independent pixels on each side, e.g. a density of 3.0 gives
                        // 6 px.
                        padding = (int)(2 * density);
                        final ImageView imv = new ImageView(context);
                        imv.setPadding(padding,0,padding,0);
                        imv.setLayoutParams(params);
                        llPhotos.addView(imv);
                        imv.setImageBitmap(values[0]);

                        imv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(PrintHistoryActivity.this, PreviewPrintedHistory.class);
                                // The position is the thumbnail's index among the row's children
                                // at click time. The id passed is this history's own id, even when
                                // its previews came from the old history id.
                                i.putExtra("photoPosition", llPhotos.indexOfChild(imv));
                                i.putExtra("create_time", printHis.getCreateTime());
                                i.putExtra("id", printHis.getId());
                                startActivity(i);
                            }
                        });
                    }
                }.execute();
            return convertView;
        }
    }
}
