/*
 * Shows downloaded categories from the database as rows in a vertical layout, each row followed by
 * a divider. The user can open a row, flag it deleted through a confirm dialog, switch delete mode
 * on and off, or restore every deleted category. Each row's tag is its index into mCategoryList,
 * and the click, long-click and delete handlers read that tag to find the category. Deleting and
 * restoring write the isDeleted flag on a background AsyncTask behind a progress dialog, then
 * rebuild the rows on the UI thread. Opening a row hands the index and the list to
 * DownloadCategoryActivity through its static setters before that activity starts.
 */
package com.obnorix.ui.buyproduct.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.highlight.HightlightButton;
import com.obnorix.utils.DecodeImageUtil;
import com.obnorix.utils.SessionData;

import java.util.ArrayList;

public class ListDownloadedCategoryActivity extends BaseActivity {

    /**
     * Bundle key under which the session screen flag is saved and restored.
     */
    public static final String FLAG_SCREEN = "flag_screen";
    /**
     * The row tags index into this list. It is replaced on each reload and replaced temporarily
     * during a restore.
     */
    private ArrayList<TableItemCategory> mCategoryList = new ArrayList<TableItemCategory>();
    /**
     * getView appends each row's price, arrow and delete button to these three lists, and
     * buttonDeleteClickListener shows or hides every entry together.
     */
    ArrayList<TextView> mTvPrice = new ArrayList<TextView>();
    ArrayList<ImageView> mImvArrow = new ArrayList<ImageView>();
    ArrayList<Button> mImvDelete = new ArrayList<Button>();
    /**
     * While true, tapping a row does nothing, and getView builds rows with the delete button
     * shown.
     */
    Boolean isDelete = false;
    private LinearLayout mLlDownloadedCategoryLayout;

    /**
     * Outside delete mode, the static setters run before startActivity so that
     * DownloadCategoryActivity can read the index, the list and the source once it starts.
     */
    private View.OnClickListener mDownloadedItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent;
            if(!isDelete)
            {
                Integer pos = (Integer) v.getTag();
                DownloadCategoryActivity.setCurrentCategoryIndex(pos);
                DownloadCategoryActivity.setDownloadedCategory(mCategoryList);
                DownloadCategoryActivity.setSourceActivity(DownloadCategoryActivity.LIST_DOWNLOADED_CATEGORY_ACTIVITY);

                intent = new Intent(ListDownloadedCategoryActivity.this, DownloadCategoryActivity.class);
                startActivity(intent);
            }
        }

    };

    /**
     * Works in either mode. Returning true consumes the event, so a long press does not also fire
     * the click listener.
     */
    private View.OnLongClickListener mDownloadedItemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            Integer pos = (Integer) v.getTag();
            showDialogConfirmDelete(pos);
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ALog.e("ListDownloadedCategoryActivity", "onCreate");
        // Slides in from the right. finish plays the opposite slide.
        overridePendingTransition(R.anim.slice_in_right, R.anim.slice_out_left);
        setContentView(R.layout.list_downloaded_category);

        mLlDownloadedCategoryLayout = (LinearLayout) findViewById(R.id.llDownloadedCategory);

        displayDownloadedCategories();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        ALog.e("ListDownloadedCategoryActivity", "onSaveInstanceState");
        // Saves the SessionData screen flag so onRestoreInstanceState can put it back when the
        // activity is recreated.
        savedInstanceState.putString(FLAG_SCREEN, SessionData.getmFlagScreen());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        ALog.e("ListDownloadedCategoryActivity", "onRestoreInstanceState");
        SessionData.setmFlagScreen(savedInstanceState.getString(FLAG_SCREEN));
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reloads from the database and rebuilds every row, each followed by a divider. A null result
     * is shown as an empty list.
     */
    private void displayDownloadedCategories()
    {
        // A null result is replaced with an empty list, so the loop below simply adds no rows.
        mCategoryList = TableItemCategory.getAllItemCategories(SessionData.getReadableDb());
        if (mCategoryList == null) {
            mCategoryList = new ArrayList<TableItemCategory>();
        }
        if (mCategoryList != null) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Clearing the old views first stops a reload from stacking a second copy of the rows.
            mLlDownloadedCategoryLayout.removeAllViews();
            for(int i = 0; i < mCategoryList.size() ; i++)
            {
                // Row i gets tag i. For example, 3 categories give 6 children in this order: row,
                // divider, row, divider, row, divider.
                View view = getView(i);
                view.setOnClickListener(mDownloadedItemClickListener);
                view.setOnLongClickListener(mDownloadedItemLongClickListener);
                mLlDownloadedCategoryLayout.addView(view);

                View subView = inflater.inflate(R.layout.item_divider, null);
                mLlDownloadedCategoryLayout.addView(subView);
            }
        }
    }


    @Override
    public void finish() {
        overridePendingTransition(R.anim.slice_in_left, R.anim.slice_out_right);
        super.finish();
    }

    /**
     * Entering delete mode changes the button text to cancel, hides the prices and arrows with
     * INVISIBLE, so they keep their space, and shows the delete buttons. Leaving reverses all of
     * this. getView, by contrast, hides these views with GONE when it builds a row.
     */
    public void buttonDeleteClickListener(View v){
        HightlightButton b = (HightlightButton) this
                .findViewById(R.id.button1);
        if(!isDelete)
        {
            isDelete = true;
            b.setText(getString(R.string.cancel));
            for(TextView tv : mTvPrice)
            {
                if(tv != null)
                {
                    tv.setVisibility(View.INVISIBLE);
                }
            }
            for(ImageView imv : mImvArrow)
            {
                if(imv != null)
                {
                    imv.setVisibility(View.INVISIBLE);
                }
            }
            for(Button imv : mImvDelete)
            {
                if(imv != null)
                {
                    imv.setVisibility(View.VISIBLE);
                }
            }
        }
        else{
            isDelete = false;
            b.setText(getString(R.string.delete_text));
            for(TextView tv : mTvPrice)
            {
                if(tv != null)
                {
                    tv.setVisibility(View.VISIBLE);
                }
            }
            for(ImageView imv : mImvArrow)
            {
                if(imv != null)
                {
                    imv.setVisibility(View.VISIBLE);
                }
            }
            for(Button imv : mImvDelete)
            {
                if(imv != null)
                {
                    imv.setVisibility(View.INVISIBLE);
                }
            }
        }

    }

    /**
     * Just closes the screen, which plays the slide animation from finish.
     */
    public void buttonFeatureClickListener(View v){
        finish();
    }

    /**
     * Reads the deleted categories from the writable database. A null result does nothing.
     * Otherwise the flags on those categories and their products are cleared in the background and
     * the rows are rebuilt.
     */
    public void restoreButtonClickListener(View v){
        final SQLiteDatabase db = SessionData.getWriteableDb();
        ArrayList<TableItemCategory> deleted = TableItemCategory.getAllDeletedItemCategories(db);
        if(deleted != null)
        {
            // doInBackground iterates over this list. displayDownloadedCategories then replaces it
            // with a fresh load.
            mCategoryList = deleted;
            final AsyncTask<Void, Void, Void> async = new AsyncTask<Void, Void, Void>() {
                // Created when the task object is constructed, which happens on the UI thread.
                ProgressDialog proDialog = new ProgressDialog(ListDownloadedCategoryActivity.this);
                @Override
                protected void onPreExecute() {
                    proDialog.setMessage(ListDownloadedCategoryActivity.this.getResources().getString(R.string.redownloading));
                    proDialog.setCancelable(false);
                    proDialog.show();	
                }
                @Override
                protected Void doInBackground(Void... params) {
                    ALog.i("CAte LIST",mCategoryList.size() + "");
                    for(TableItemCategory category :mCategoryList)
                    {
                        // A value of 0 clears the deleted flag. The same id then clears the flag
                        // on every product in that category.
                        TableItemCategory.updateIsDeleted(db,category.getId(), 0);
                        TableItemProduct.updateIsDeletedColumnForAllRows(db, category.getId(), 0);
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    proDialog.dismiss();
                    displayDownloadedCategories();
                }
            };

            // On Honeycomb and later the task runs on the shared thread pool. Before that, execute
            // is used.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            else
                async.execute(new Void[0]);

        }
    }

    /**
     * Returns null for an out-of-range position. The layout variant is chosen by
     * SessionData.PRODUCT_TYPE, where "font" selects the font row layout.
     */
    public View getView(int position) {
        View convertView = null;
        if (mCategoryList == null || position >= mCategoryList.size()) {
            return convertView;
        }
        final TableItemCategory category = mCategoryList.get(position);
        LayoutInflater inflater = LayoutInflater.from(this);
        if("font".equals(SessionData.PRODUCT_TYPE)){
            convertView = inflater.inflate(R.layout.paid_item_info_font, null);
        }else{
            convertView = inflater.inflate(R.layout.paid_item_info, null);
        }
        RelativeLayout rlPaidItemInfo = (RelativeLayout) convertView
                .findViewById(R.id.rlpaidItemInfoId);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        TextView productNameText = (TextView) convertView
                .findViewById(R.id.productNameText);
        TextView ownerText = (TextView) convertView
                .findViewById(R.id.ownerText);
        TextView expirationDateText = (TextView) convertView
                .findViewById(R.id.expirationDateText);
        // The stored preview bytes are decoded into the row icon.
        imageView
                .setImageBitmap(DecodeImageUtil.decodeBlobToBitmap(category.getPreview()));
        productNameText.setText(category.getName());
        ownerText.setText(category.getOwner());
        TextView tvPrice = (TextView) convertView
                .findViewById(R.id.priceTextView);
        // A duration of 0 shows the "forever" string in both text views. Any other value is shown
        // as its number, so 30 shows as "30".
        if (category.getDuration() == 0) {
            expirationDateText.setText(getString(R.string.forever));
            tvPrice.setText(getString(R.string.forever));
        } else {
            expirationDateText.setText(""+category.getDuration());
            tvPrice.setText(""+category.getDuration());
        }

        // Alternating shading: odd positions such as 1 and 3 use bg_item_pos1, and even positions,
        // starting at 0, use bg_item_pos2.
        if (position % 2 != 0) {
            rlPaidItemInfo
                    .setBackgroundColor(this.getResources().getColor(
                            R.color.bg_item_pos1));
        } else {
            rlPaidItemInfo
                    .setBackgroundColor(this.getResources().getColor(
                            R.color.bg_item_pos2));
        }
        //set data position
        convertView.setTag(Integer.valueOf(position));
        // The Integer position tag set just above is what the click and long-click listeners cast
        // back.
        mTvPrice.add(tvPrice);
        ImageView ivRightArrow = (ImageView) convertView
                .findViewById(R.id.ivRightArrow);
        mImvArrow.add(ivRightArrow);
        Button ivRightDelete = (Button) convertView
                .findViewById(R.id.imvDelete);
        // The delete button carries the same position, which onClickDelete reads.
        ivRightDelete.setTag(position);
        mImvDelete.add(ivRightDelete);
        // A row built while delete mode is on appears already in that mode.
        if(isDelete) {
            ivRightDelete.setVisibility(View.VISIBLE);
            ivRightArrow.setVisibility(View.GONE);
            tvPrice.setVisibility(View.GONE);
        }else{
            ivRightDelete.setVisibility(View.GONE);
            ivRightArrow.setVisibility(View.VISIBLE);
            tvPrice.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Reads the position from the delete button's tag set in getView and asks for confirmation.
     */
    public void onClickDelete(View v)
    {
        Integer pos = (Integer) v.getTag();
        Log.e("onClickDelete", "pos: " + pos);
        showDialogConfirmDelete(pos);
    }
    
    /**
     * pos indexes the current mCategoryList. The category is captured when the dialog opens, so
     * confirming flags that same category even if the list is reloaded in between.
     */
    public void showDialogConfirmDelete(int pos)
    {
         final TableItemCategory cat = mCategoryList.get(pos);
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle("Confirm");
         builder.setMessage(getResources().getString(R.string.confirm_delete));
         builder.setPositiveButton(getResources().getString(R.string.delete_text),new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
                 // A single final dialog instance is shared by onPreExecute and onPostExecute, so
                 // the dialog that was shown is the one dismissed.
                 final ProgressDialog proDialog = new ProgressDialog(ListDownloadedCategoryActivity.this);
                 final AsyncTask<Void, Void, Void> deleteCate = new AsyncTask<Void, Void, Void>() {
                     
                     @Override
                     protected void onPreExecute() {
                         proDialog.setMessage(ListDownloadedCategoryActivity.this.getResources().getString(R.string.deleting));
                         proDialog.setCancelable(false);
                         proDialog.show();   
                     }
                     @Override
                     protected Void doInBackground(Void... params) {
                         SQLiteDatabase db = SessionData.getWriteableDb(); 
                         // A value of 1 marks the category deleted, and the next line marks all of
                         // its products the same way. restoreButtonClickListener reverses both
                         // with 0.
                         TableItemCategory.updateIsDeleted(db,cat.getId(), 1);
                         TableItemProduct.updateIsDeletedColumnForAllRows(db, cat.getId(), 1);
                         return null;
                     }
                     @Override
                     protected void onPostExecute(Void result) {
                         proDialog.dismiss();
                         displayDownloadedCategories();
                     }
                 };
                 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                     deleteCate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                 else
                     deleteCate.execute(new Void[0]);
             }
         });
         // Cancel only closes the dialog and leaves the data unchanged.
         builder.setNegativeButton(getResources().getString(R.string.cancel_text),new DialogInterface.OnClickListener() {
             @Override
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
             }
         });
         AlertDialog alert = builder.create();
         alert.show();
    }
}
