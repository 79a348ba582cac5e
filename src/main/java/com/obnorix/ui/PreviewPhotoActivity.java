/*
 * Shows one album's photos in a swipeable pager, decoding each page's preview bytes from the local
 * database, and offers save to camera roll, email, share, delete and edit. Editing first checks
 * the draft behind the current photo: the background category and the categories of its items and
 * text fonts are tested for expiry (whole days since download against the category duration) or a
 * deleted flag. Deleted categories that still hold a stored preview are restored in the database;
 * the others go into mDeletedCategoryListToDownload and are fetched one at a time through
 * GetCategoryTask, ProgressDownload and SaveDataToFile, which hand the pack to the system download
 * manager and poll its progress. Once nothing is left to restore or download, NewEditPhotoActivity
 * starts with a photo id or a draft id, chosen by SessionData.IS_EDIT_PHOTO. The static instance
 * field refers to this activity only between onResume and onPause.
 */
package com.obnorix.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.custom.CategoryFileObject;
import com.obnorix.custom.CheckDownloadedFile;
import com.obnorix.custom.view.MyViewPager;
import com.obnorix.custom.view.TouchImageView;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableDraftFile;
import com.obnorix.db.table.TableFile;
import com.obnorix.db.table.TableItem;
import com.obnorix.db.table.TableItemCategory;
import com.obnorix.db.table.TableItemProduct;
import com.obnorix.db.table.TableText;
import com.obnorix.http.HttpUtils;
import com.obnorix.sgtk.SGTKClient;
import com.obnorix.smps.SMPSClient;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.buyproduct.activities.DownloadCategoryActivity;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.AnalyticUtils;
import com.obnorix.utils.CameraRollUtil;
import com.obnorix.utils.DialogUtil;
import com.obnorix.utils.DownloadUtil;
import com.obnorix.utils.EncodeImageUtil;
import com.obnorix.utils.SessionData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PreviewPhotoActivity extends BaseActivity {
    /**
     * Prefix joined to an absolute path to build the file URI put into EXTRA_STREAM by sendEmail
     * and shareForm.
     */
    public static final String KEY_FILE = "file://";
    public static final String[] NAME_PACKAGE_APP = {"0","1","2","3" , "jp.naver.line.android", "com.instagram.android", "com.kakao.talk","com.tumblr", "com.tencent.mm",
            "jp.mixi", "com.whatsapp", "com.sina.weibo","com.renren.xiaonei.android","com.tencent.mobileqq", "com.tencent.WBlog", "com.zing.zalo" , "com.path"};
    /**
     * Substring looked for in each ResolveInfo's text in shareForm's install prompt, to pick the
     * store activity that opens the search link.
     */
    public static final String KEY_GOOGLEPLAY = "MainActivity";
    /**
     * Extra keys for NewEditPhotoActivity when a draft is opened: DRAFT_ID_KEY carries
     * mCurrentDraftId and USE_DRAFT_KEY is always put as true.
     */
    public static final String DRAFT_ID_KEY = "draft_id";
    public static final String USE_DRAFT_KEY = "use_draft";

    public static class PhotoKey {
        /**
         * Extra key holding the pager index to show first when the screen opens.
         */
        static final String PHOTO_POSITION = "photoPosition";
    }

    /**
     * Extra key under which the path of the saved copy goes to PreviewPhotoShare.
     */
    public static final String PATH_FILE = "path_file";

    private static final String TYPE_IMAGE = ".jpg";

    public static final String TYPE_SHARE = "image/jpeg";

    /**
     * Subfolder of PATH that receives the email and share copies; onDestroy deletes its files and
     * then the folder.
     */
    private static final String FOLDER = "share";
    /**
     * Absolute path of the file most recently written by saveImage, or null when that write threw
     * an IOException; sendEmail and the share paths read it right after saveImage.
     */
    public String mPathFile;

    /**
     * Built once when the class loads; ends with a slash so a file name or FOLDER can be appended
     * directly.
     */
    private static final String PATH = new StringBuilder(
            Environment.getExternalStorageDirectory().getAbsolutePath())
            .append("/DCIM/Obnorix/").toString();

    /**
     * Fourteen-digit file name stamp with one-second resolution, used by saveImage.
     */
    public static final String DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * Once set by the email or share option, saveImage writes into the FOLDER subfolder; nothing
     * in this class sets it back to false.
     */
    public boolean mIsShare = false;

    /**
     * Progress dialog shared by the edit check and the re-download chain; created lazily,
     * dismissed in onPause, on download errors, by dismissDownloadingDialog and when
     * downloadProducts runs out of work.
     */
    private ProgressDialog mDialog;

    public static final int EDIT_PHOTO_REQUEST_CODE = 1000;

    /**
     * EDITED_PHOTO is written to the shared preferences by backToAlbumDetailScreen and read back
     * in onResume, where a true value causes the pager to reload.
     */
    public static class EditedAlbum {
        public static final String EDITED_ALBUM = "editedAlbum";
        public static final String EDITED_PHOTO = "editedPhoto";
    }

    /**
     * Screen size in pixels, read once in onCreate.
     */
    private int mScreenW, mScreenH;
    private MyViewPager mViewPager;
    private SharedPreferences mSharedPreference;
    private SharedPreferences.Editor mEditor;

    private RelativeLayout mLTop;
    private RelativeLayout mLBottom;

    private int mCurrentPhotoPosition;

    private Boolean mNavigationVisible = false;
    private final String TEMP_PHOTO = "TempPhoto.jpg";

    /**
     * Album id from the "id" extra; used to reload the pager in onResume and to look up the album
     * row in onClickAlbumPhotoEdit.
     */
    private int mAlbumId;

    /**
     * Set to true after a delete or after onResume sees the edited flag; backToAlbumDetailScreen
     * persists it under EDITED_PHOTO.
     */
    private boolean mIsEditedPhoto = false;

    private String mAlbumName;

    /**
     * Handle to the buy request step, kept so the cancel listener of mDialog can cancel it.
     */
    private ProgressDownload mProgressDownload;

    /**
     * Queue of categories whose packs must be downloaded again. Filled by the background and item
     * checks, cleared at the start of each edit attempt, and consumed from the head by
     * checkDeletedItemToDownload and downloadProducts.
     */
    private ArrayList<TableItemCategory> mDeletedCategoryListToDownload = new ArrayList<>();

    /**
     * Handle to the download enqueue step, kept for the same cancel listener.
     */
    private SaveDataToFile mSaveDataToFile;

    /**
     * Product details copied from the detail response by GetCategoryTask, plus "fileName" added by
     * SaveDataToFile; one map shared by all downloads and cleared when each GetCategoryTask
     * starts.
     */
    private HashMap<String, String> mCateData = new HashMap<>();

    /**
     * Set by GetCategoryTask when one fixed identifier is requested; dismissDownloadingDialog then
     * writes a false preference flag.
     */
    public Boolean mDownloadOldStampDefault = false;

    /**
     * Photo id handed to the editor when SessionData.IS_EDIT_PHOTO is true; mCurrentDraftId below
     * is handed over otherwise.
     */
    private int mCurrentPhotoId;

    private int mCurrentDraftId;

    /**
     * Album file rows loaded by setPreviewImage; pager positions index this list, so the shown
     * photo is mFiles.get(mViewPager.getCurrentItem()).
     */
    ArrayList<TableFile> mFiles;

    /**
     * Assigned in onResume and cleared in onPause, so getInstance returns null while the screen is
     * not in front.
     */
    public static PreviewPhotoActivity instance;

    /**
     * Progress polling task started by SaveDataToFile; mDownloadId stays at DOWNLOAD_ID_NONE until
     * the download manager returns an id.
     */
    private AsyncTask<Void, Void, Void> mSubAsync;
    private long mDownloadId = -1;
    private GestureDetector mDetector;

    public static final String DELETED_CATEGORY_INVENTORY_NAME = "deleted_category_inventory";

    public static final long DOWNLOAD_ID_NONE = -1;

    public static PreviewPhotoActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads screen size, binds the bars and pager, then loads the album; the bars stay hidden
        // until the load finishes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_screen_photo);

        mScreenW = getWindowManager().getDefaultDisplay().getWidth();
        mScreenH = getWindowManager().getDefaultDisplay().getHeight();

        // get file from share preference
        mSharedPreference = getSharedPreferences(SessionData.PAPE_PREFS,
                Context.MODE_PRIVATE);
        mEditor = mSharedPreference.edit();
        mLTop = (RelativeLayout) findViewById(R.id.rlLayout_AlbumPhoto_Top);
        mLBottom = (RelativeLayout) findViewById(R.id.rlLayout_AlbumPhoto_Bottom);
        mViewPager = (MyViewPager) findViewById(R.id.viewPager);

        // Both bars become visible only in setPreviewImage's onPostExecute, once at least one row
        // exists.
        mLTop.setVisibility(View.INVISIBLE);
        mLBottom.setVisibility(View.INVISIBLE);

        mLTop.setOnClickListener(tabTopClick);
        mLBottom.setOnClickListener(tabBottomClick);

        // Album name, start position and album id come from the intent extras; getExtras() returns
        // null when the intent carries none, and the calls below would then throw.
        if (mSharedPreference != null) {
            Button btnBack = (Button) findViewById(R.id.btnBack);
            mAlbumName = getIntent().getExtras().getString("name");
            btnBack.setText(mAlbumName);
            int photoPos = getIntent().getExtras().getInt(PhotoKey.PHOTO_POSITION);
            mAlbumId = getIntent().getExtras().getInt("id");
            // Loading runs asynchronously, so the pager has no adapter until the task's
            // onPostExecute.
            setPreviewImage(mAlbumId, photoPos);
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the static reference on every return to the screen.
        instance = this;
        super.onResume();

        // Clears the editor's private preferences each time this screen comes back to the front.
        NewEditPhotoActivity.clearPrivatePreferences(this);

        if (mSharedPreference != null) {
            // A true EDITED_PHOTO flag is removed first so the next resume does not reload again,
            // then the pager is rebuilt from the first photo because the album contents may have
            // changed.
            if (mSharedPreference.getBoolean(EditedAlbum.EDITED_PHOTO, false)) {
                mEditor.remove(EditedAlbum.EDITED_PHOTO);
                mEditor.commit();
                mIsEditedPhoto = true;
                setPreviewImage(mAlbumId,0);
                NewEditPhotoActivity.sIsNotSave = true;
                ALog.e("Preview Activity","onResume " + mSharedPreference);
            }
        }
    }

    @Override
    protected void onPause() {
        // The static reference is dropped and the shared dialog dismissed so it is not left
        // attached to a window that is no longer in front.
        instance = null;
        if (mDialog != null)
            mDialog.dismiss();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        backToAlbumDetailScreen();
    }

    private void backToAlbumDetailScreen() {
        // commit writes synchronously, so the flag is stored before finish runs.
        mEditor.putBoolean(EditedAlbum.EDITED_PHOTO, mIsEditedPhoto);
        mEditor.commit();

        // destroyAll recycles every cached page bitmap before finishing, releasing their memory at
        // once rather than waiting for the collector.
        if (mViewPager.getAdapter() != null) {
            ((ViewPagerAdapter) mViewPager.getAdapter()).destroyAll(mViewPager);
        }
        System.gc();
        finish();
    }

    private void sendEmail() {
        // Sends the file saved by saveImage as an attachment with an empty recipient and localized
        // subject and body; mPathFile must be non-null when this runs.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/image");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[]{""});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                getString(R.string.subject_send_mail));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                getString(R.string.data_send_mail));
        emailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
                Uri.parse(KEY_FILE + mPathFile));
        startActivity(Intent.createChooser(emailIntent,
                getString(R.string.title_send_mail)));
    }

    /**
     * Works only when external storage reports MEDIA_MOUNTED; otherwise an unmounted toast is
     * shown.
     */
    private void savePhotoToCameraRoll() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final Context activity = this;
            new AsyncTask<String, String, String>() {
                ProgressDialog pDialog;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pDialog = new ProgressDialog(activity);
                    pDialog.setMessage(activity.getString(R.string.savingPhotoMessage));
                    pDialog.setIndeterminate(false);
                    pDialog.setCancelable(false);
                    pDialog.show();
                }

                @Override
                protected String doInBackground(String... params) {
                    try {
                        TableFile photo = mFiles.get(mViewPager.getCurrentItem());
                        byte[] preview = TableFile.getPreviewById(SessionData.getWriteableDb(), photo.getId());
                        CameraRollUtil.saveToCameraRoll(PreviewPhotoActivity.this, preview);
                        return "";
                    } catch (Exception e) {
                        ALog.e("TAG","ERROR = " + e.getMessage());
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(String file_url) {
                    // The analytics call sits inside the try so a failure there cannot stop the
                    // result toast below.
                    try {
                        pDialog.dismiss();
                        AnalyticUtils.sendEvent("PreviewPhotoActivity","savePhotoToCameraRoll ", "Save To CameraRoll", 1L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(activity, file_url != null ? R.string.saved : R.string.error, Toast.LENGTH_LONG)
                            .show();
                }
            }.execute();
        } else
            Toast.makeText(this, R.string.sdcard_unmout, Toast.LENGTH_LONG)
                    .show();
    }

    /**
     * Loads the album's file rows on a worker thread behind a non-cancelable dialog, then builds a
     * new adapter and jumps to photoPos; an empty album leaves the screen at once.
     */
    private void setPreviewImage(final int albumId,final int photoPos) {
        final Context activity = this;
        new AsyncTask<String, String, String>() {
            ProgressDialog pDialog;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog = new ProgressDialog(activity);
                pDialog.setMessage(activity.getString(R.string.loadingPhotoMessage));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.show();
            }

            @Override
            protected String doInBackground(String... params) {
                // Assigns the activity field, which saveImage, the delete task and the edit flow
                // all read afterwards.
                mFiles = TableFile.getListId(
                        SessionData.getWriteableDb(), albumId);
                return null;
            }

            @Override
            protected void onPostExecute(String file_url) {
                try {
                    pDialog.dismiss();
                } catch (Exception e) {
                    ALog.e("TAG","ERROR = " + e.getMessage());
                }
                // Happens, for example, after the album's last photo was deleted elsewhere;
                // backToAlbumDetailScreen then finishes the activity.
                if(mFiles.isEmpty()){
                    backToAlbumDetailScreen();
                }else {
                    mLTop.setVisibility(View.VISIBLE);
                    mLBottom.setVisibility(View.VISIBLE);
                    // A new adapter replaces any earlier one, so a reload from onResume rebuilds
                    // every page from the database.
                    mViewPager.setAdapter(new ViewPagerAdapter(mFiles));
                    mViewPager
                            .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrollStateChanged(int state) {
                                }

                                @Override
                                public void onPageScrolled(int position,
                                                           float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                }
                            });
                    // ViewPager clamps a position past the last page to the last page, so a stale
                    // start index still shows a photo.
                    mViewPager.setCurrentItem(photoPos);
                }
            }
        }.execute();
    }

    /**
     * Builds one zoomable image page per file row, decoding the preview bytes when the page is
     * created and recycling the bitmap when it is removed.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        /**
         * Views by position, kept so destroyAll can release every page; entries are not removed
         * when a single page is destroyed.
         */
        SparseArray<TouchImageView> views = new SparseArray<TouchImageView>();

        ArrayList<TableFile> mFiles;

        public ViewPagerAdapter(ArrayList<TableFile> file) {
            mFiles = file;
        }

        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            // Each call creates a new view and queries the database on the calling thread, so
            // paging triggers a fresh read for every page brought into range.
            TouchImageView myImage = new TouchImageView(
                    PreviewPhotoActivity.this, mDetector);
            if (Build.VERSION.SDK_INT >= 9)
                myImage.setOverScrollMode(TouchImageView.OVER_SCROLL_IF_CONTENT_SCROLLS);

            // While the image is zoomed, paging is turned off so drags pan the picture; reaching
            // the border turns paging back on.
            myImage.setDragEventListener(new TouchImageView.DragEventListener() {

                @Override
                public void onDragToBorder() {
                    mViewPager.setEnabled(true);
                }

                @Override
                public void onZoom() {
                    mViewPager.setEnabled(false);
                }
            });

            int id = mFiles.get(position).getId();

            byte[] preview = TableFile.getPreviewById(
                    SessionData.getWriteableDb(), id);

            // A null preview leaves the page blank, but the view is still added and cached.
            if (preview != null)
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // RGB_565 stores 2 bytes per pixel instead of 4, halving bitmap memory at the
                    // cost of alpha.
                    opts.inPreferredConfig = Bitmap.Config.RGB_565;

                    // decodeByteArray returns null for bytes it cannot decode; the following
                    // getHeight call then throws, the catch logs it and the page stays blank.
                    Bitmap bmp = BitmapFactory.decodeByteArray(preview, 0,
                            preview.length, opts);
                    float k = (float) bmp.getHeight() / (float) bmp.getWidth();
                    float h = (float) k * mScreenW;

                    myImage.setImageBitmap(bmp);

                } catch (Exception e) {
                    ALog.e("TAG","ERROR = " + e.getMessage());
                }

            ((MyViewPager) collection).addView(myImage, 0);

            views.put(position, myImage);
            return myImage;
        }

        @Override
        public void destroyItem(View collection, int position, Object view) {
            // The image is cleared from the view before the bitmap is recycled, so the view never
            // draws a recycled bitmap.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ((TouchImageView) view)
                    .getDrawable();
            ((TouchImageView) view).setImageBitmap(null);

            ((MyViewPager) collection).removeView((TouchImageView) view);

            if (bitmapDrawable != null) {
                try {
                    Bitmap bmp = bitmapDrawable.getBitmap();
                    if (bmp != null) {
                        bmp.recycle();
                        bmp = null;
                    }

                } catch (Exception e) {
                    ALog.e("TAG","ERROR = " + e.getMessage());
                }
            }
            ALog.d("updateImage", "delete: " + position);
        }

        /**
         * Walks positions 0 to size-1 in the cache; a view already passed through destroyItem has
         * no drawable left, so only live bitmaps are recycled.
         */
        public void destroyAll(View collection) {
            TouchImageView touchImageView = null;
            for (int i = 0; i < mFiles.size(); ++i) {
                touchImageView = views.get(i);
                if (touchImageView != null) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) ((TouchImageView) touchImageView)
                            .getDrawable();
                    ((TouchImageView) touchImageView).setImageBitmap(null);
                    ((MyViewPager) collection).removeView(touchImageView);

                    if (bitmapDrawable != null)

                        try {
                            Bitmap bmp = bitmapDrawable.getBitmap();
                            if (bmp != null) {
                                bmp.recycle();
                                bmp = null;
                            }

                        } catch (Exception e) {
                            ALog.e("TAG","ERROR = " + e.getMessage());
                        }
                }
            }

        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are identified by identity because instantiateItem returns the view itself as
            // the key object.
            return view == (TouchImageView) object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No state is saved, so after recreation the pager only knows what onCreate loads again.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every page instead of
            // keeping existing ones.
            return POSITION_NONE;
        }
    }

    /**
     * Tapping either bar shows both bars and records that navigation is visible.
     */
    private View.OnClickListener tabTopClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            mLTop.setVisibility(View.VISIBLE);
            mLBottom.setVisibility(View.VISIBLE);
            mNavigationVisible = true;
        }

    };

    private View.OnClickListener tabBottomClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            mLTop.setVisibility(View.VISIBLE);
            mLBottom.setVisibility(View.VISIBLE);
            mNavigationVisible = true;
        }

    };

    /**
     * Classifies the draft's background category, updates the draft when that category is expired
     * or deleted, and then continues into checkExpireAndDeletedItems, except when the expiry
     * dialog is cancelled. Only a background category id above -1 means the draft has a
     * background.
     */
    private void checkExpireAndDeletedBackground(TableDraftFile currentDraft) {
        int backgroundCateId = currentDraft.getBackgroundCategoryId();
        if (backgroundCateId > -1) {
            final TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getWriteableDb(), backgroundCateId);
            int backgroundStatus = 0; //0: to do nothing. 1: expire. 2: deleted, restore it. 3: deleted and need to be downloaded.
            if (cate != null) {
                int duration = cate.getDuration();
                // Age in whole days by integer division; 24*60*60*1000 is 86,400,000 ms. With a
                // duration of 30, a category downloaded 31.5 days ago gives 31 and counts as
                // expired, while one 30.9 days old gives 30 and does not.
                long time = System.currentTimeMillis() - cate.getDownloadedTime();
                int date = (int) (time / (24 * 60 * 60 * 1000));
                //check expired
                if (duration > 0 && duration < date) {
                    backgroundStatus = 1; //expire.
                    // An expired category already flagged deleted leaves the draft untouched;
                    // otherwise the background is cleared and the draft is marked deleted.
                    if (cate.getIsDeleted() <= 0) {
                        TableDraftFile.updateBackground(SessionData.getWriteableDb(), currentDraft.getId(), null);
                        TableDraftFile.updateIsDeletedColumn(SessionData.getWriteableDb(), currentDraft.getId(), 1);
                    }
                } else {
                    // A live but deleted category is restored in place when its preview bytes are
                    // still stored (status 2) and queued for download when they are not (status
                    // 3); both cases clear the draft's background.
                    if (cate.getIsDeleted() > 0) {
                        if (cate.getPreview() != null) {
                            backgroundStatus = 2; //deleted, restore it
                        } else {
                            backgroundStatus = 3; //deleted and need to be downloaded.
                        }
                        TableDraftFile.updateBackground(SessionData.getWriteableDb(), currentDraft.getId(), null);
                        TableDraftFile.updateIsDeletedColumn(SessionData.getWriteableDb(), currentDraft.getId(), 1);
                    }
                }
            }

            String title = getString(R.string.message);
            final SQLiteDatabase db = SessionData.getWriteableDb();
            switch (backgroundStatus) {
                case 1:
                    // cate is non-null here because status 1 is only set inside the cate != null
                    // branch.
                    String message = getString(R.string.background_is_expired, currentDraft.getBackgroundFileName(), cate.getName());
                    message = message.concat(".\n");
                    message = message.concat(getString(R.string.are_you_want_to_delete));

                    // Only the OK button continues to the item check; cancel ends the edit
                    // attempt.
                    DialogUtil.showConfirmDialog(this, title, message, new DialogUtil.ConfirmDialogOnClickListener() {
                        @Override
                        public void onOKButtonOnClick() {
                            ArrayList<TableItem> itemList = TableItem.getAllItemsOfFile(db, currentDraft.getId());
                            ArrayList<TableText> textList = TableText.getAllTextOfFile(db, currentDraft.getId());
                            checkExpireAndDeletedItems(itemList, textList);
                        }

                        @Override
                        public void onCancelButtonOnClick() {

                        }
                    }).show();
                    break;
                case 2:
                    // Clears the deleted flags of the category and all its products off the main
                    // thread, then checks items on the main thread in onPostExecute.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            TableItemCategory.updateIsDeleted(db, cate.getId(), 0);
                            TableItemProduct.updateIsDeletedColumnForAllRows(db, cate.getId(), 0);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            ArrayList<TableItem> itemList = TableItem.getAllItemsOfFile(db, currentDraft.getId());
                            ArrayList<TableText> textList = TableText.getAllTextOfFile(db, currentDraft.getId());
                            checkExpireAndDeletedItems(itemList, textList);
                        }
                    }.execute();
                    break;
                case 3:
                    // Queued ahead of any item categories, so the background pack is downloaded
                    // first.
                    mDeletedCategoryListToDownload.add(cate);
                    ArrayList<TableItem> itemList = TableItem.getAllItemsOfFile(db, currentDraft.getId());
                    ArrayList<TableText> textList = TableText.getAllTextOfFile(db, currentDraft.getId());
                    checkExpireAndDeletedItems(itemList, textList);
                    break;
                // Status 0, which also covers a background id with no category row.
                default:
                    itemList = TableItem.getAllItemsOfFile(db, currentDraft.getId());
                    textList = TableText.getAllTextOfFile(db, currentDraft.getId());
                    checkExpireAndDeletedItems(itemList, textList);
                    break;
            }
        } else {
            // No background: go straight to the item and text check.
            ArrayList<TableItem> itemList = TableItem.getAllItemsOfFile(SessionData.getWriteableDb(), currentDraft.getId());
            ArrayList<TableText> textList = TableText.getAllTextOfFile(SessionData.getWriteableDb(), currentDraft.getId());
            checkExpireAndDeletedItems(itemList, textList);
        }
    }

    /**
     * Collects deleted products used by the draft's items and text fonts, sorts their categories
     * into expired, restorable and to-download lists, then asks about expired ones, restores,
     * downloads, or opens the editor when nothing is deleted.
     */
    private void checkExpireAndDeletedItems(ArrayList<TableItem> itemList, ArrayList<TableText> textList) {
        ArrayList<TableItemProduct> mDeletedItemList = new ArrayList<TableItemProduct>();
        ArrayList<TableItemProduct> mTextFontDeletedItemList = new ArrayList<TableItemProduct>();

        int itemListSize = itemList.size();
        for (int i = 0; i < itemListSize; i++) {
            TableItem item = itemList.get(i);
            String path = item.getItemFilename();
            String pathDeleted = "__ITEMDOWNLOADEDPREFIX";
            // A filename containing the marker carries a product id after it:
            // "__ITEMDOWNLOADEDPREFIX42" becomes 42. parseInt throws NumberFormatException if the
            // remainder is not a plain integer.
            if (path.contains(pathDeleted)) {
                int id = Integer.parseInt(path.replace(pathDeleted, ""));
                TableItemProduct product = TableItemProduct.getItemById(SessionData.getReadableDb(), id);
                if (product != null && product.getIsDeleted() > 0) {
                    mDeletedItemList.add(product);
                }
            }
        }
        // Product names for fonts are full paths under this directory, so lookups below build the
        // same absolute path.
        String dirFont = Environment.getExternalStorageDirectory().toString()
		                + "/" + "obnorix" + "/" +"papefont" + "/";

        for (TableText tempText : textList) {
            String tempPathDeleted = dirFont + tempText.getFont();
            TableItemProduct tempProduct = null;
            ALog.i("tExt font", tempPathDeleted);

            // look the font product up by appending each extension, then again with the style suffix
            String[] listTypeFont = {".ttf", ".TTF", ".otf", ".OTF"};
            for (int k = 0; k < listTypeFont.length; k++) {
                if (tempProduct == null ) {
                    tempProduct = TableItemProduct.getItemByName(SessionData.getReadableDb(), tempPathDeleted + listTypeFont[k]);
                } else {
                    break;
                }
            }
            // A style suffix is used only when the first pass finds nothing: font "Foo" with style
            // "Bold" tries Foo.ttf, Foo.TTF, Foo.otf, Foo.OTF, then Foo_Bold.ttf and so on.
            // getStyle must be non-null here.
            if (tempProduct == null) {
                if(!tempText.getStyle().equals("")){
                    tempPathDeleted += "_" + tempText.getStyle();
                }
                for (int k = 0; k < listTypeFont.length; k++) {
                    if (tempProduct == null) {
                        tempProduct = TableItemProduct.getItemByName(SessionData.getReadableDb(), tempPathDeleted + listTypeFont[k]);
                    } else {
                        break;
                    }
                }
            }

            if(tempProduct != null && tempProduct.getIsDeleted() > 0){
                mTextFontDeletedItemList.add(tempProduct);
            }
        }
        // Font products join the item list so their categories are classified by the same loop.
        mDeletedItemList.addAll(mTextFontDeletedItemList);
        final ArrayList<TableItemCategory> deletedCategoryListRestorable = new ArrayList<>();
        final ArrayList<TableItemCategory> expiredCategoryList = new ArrayList<>();
        if (mDeletedItemList != null && !mDeletedItemList.isEmpty()) {
            // Marks each category id once it has been classified, so many items from one category
            // produce one lookup and one list entry.
            HashMap<Integer,Boolean> selectedMap = new HashMap<>();
            for(int j = 0; j < mDeletedItemList.size(); j++) {
                int cateId = mDeletedItemList.get(j).getCategoryId();
                Boolean b = selectedMap.get(cateId);
                if (b == null || !b) {
                    TableItemCategory cate = TableItemCategory.getCategoryById(SessionData.getWriteableDb(), cateId);
                    int duration = cate.getDuration();
                    long time = System.currentTimeMillis() - cate.getDownloadedTime();
                    int date = (int) (time / (24 * 60 * 60 * 1000));
                    // Priority order: an expired category goes only to the expired list, otherwise
                    // one with a stored preview is restorable, otherwise it is queued for
                    // download.
                    if (duration > 0 && duration < date && !expiredCategoryList.contains(cate)) {
                        expiredCategoryList.add(cate);
                    } else if (cate.getPreview() != null && !deletedCategoryListRestorable.contains(cate)) {
                        deletedCategoryListRestorable.add(cate);
                    } else if (!mDeletedCategoryListToDownload.contains(cate)) {
                        mDeletedCategoryListToDownload.add(cate);
                    }
                    selectedMap.put(cateId, true);
                }
            }

            ALog.i("Has deleted item", expiredCategoryList.size()+":"+deletedCategoryListRestorable.size()+":"+mDeletedCategoryListToDownload.size());
            // Any expired category triggers a confirmation listing them; only OK continues into
            // restore or download.
            if (!expiredCategoryList.isEmpty()) {
                String title = getString(R.string.message);
                String message = getString(R.string.there_are_has_been_expired, expiredCategoryList.size()) + ": ";
                // Joins every name but the last with ", " and appends the last without one, so A,
                // B and C give "A, B, C." followed by the delete question.
                for (int k = 0; k < expiredCategoryList.size() - 1; k++) {
                    message = message.concat(expiredCategoryList.get(k).getName()).concat(", ");
                }
                message = message.concat(expiredCategoryList.get(expiredCategoryList.size() - 1).getName());
                message = message.concat(".\n");
                message = message.concat(getString(R.string.are_you_want_to_delete));

                DialogUtil.showConfirmDialog(this, title, message, new DialogUtil.ConfirmDialogOnClickListener() {
                    @Override
                    public void onOKButtonOnClick() {
                        if (!deletedCategoryListRestorable.isEmpty()) {
                            checkDeletedItemToRestore(deletedCategoryListRestorable);
                        } else {
                            checkDeletedItemToDownload();
                        }
                    }

                    @Override
                    public void onCancelButtonOnClick() {

                    }
                }).show();
            } else {
                // With nothing expired, restore runs first when possible; RestoreProduct itself
                // moves on to the download step afterwards.
                if (!deletedCategoryListRestorable.isEmpty()) {
                    checkDeletedItemToRestore(deletedCategoryListRestorable);
                }else{
                    checkDeletedItemToDownload();
                }
            }
        } else {
            // Nothing deleted: open the editor at once, passing the photo id or the draft id as
            // IS_EDIT_PHOTO dictates.
            ALog.i("k co deleted item", mCurrentPhotoId+"");
            Intent i = new Intent(PreviewPhotoActivity.this, NewEditPhotoActivity.class);
            if(SessionData.IS_EDIT_PHOTO) {
                i.putExtra("id", mCurrentPhotoId);
                startActivity(i);
            } else {
                i.putExtra(USE_DRAFT_KEY, true);
                i.putExtra(DRAFT_ID_KEY, mCurrentDraftId);
                startActivity(i);
            }
        }
    }

    /**
     * RestoreProduct calls checkDeletedItemToDownload when it finishes, so restore always comes
     * before download.
     */
    private void checkDeletedItemToRestore(ArrayList<TableItemCategory> deletedCategoryListRestorable) {
        new RestoreProduct().execute(deletedCategoryListRestorable);
    }

    /**
     * With queued categories, shows the cancellable progress dialog, pops the head of the queue
     * and starts GetCategoryTask for it; with an empty queue, opens the editor directly.
     */
    private void checkDeletedItemToDownload() {
        if (!mDeletedCategoryListToDownload.isEmpty()) {
            if (mDialog == null) {
                mDialog = new ProgressDialog(this);
            }
            mDialog.setMessage(getResources().getString(R.string.msg_download_again));
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setCancelable(true);
            // The Cancel button only cancels the dialog; the cancel listener below does the actual
            // teardown.
            mDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();

                }
            });
            // Cancelling stops every step of the chain that has been started and removes the
            // enqueued download; DownloadManager.remove also deletes any partially downloaded
            // file.
            mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mProgressDownload != null) {
                        mProgressDownload.cancel(true);
                    }
                    if (mSaveDataToFile != null) {
                        mSaveDataToFile.cancel(true);
                    }
                    if (mSubAsync != null) {
                        mSubAsync.cancel(true);
                    }
                    if (mDownloadId != DOWNLOAD_ID_NONE) {
                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        downloadManager.remove(mDownloadId);
                    }
                    Log.e("ProgressDownload", "canceled click");
                }
            });
            mDialog.show();
            // Only the head is started here; downloadProducts takes the following entries from the
            // queue.
            TableItemCategory firstCate = mDeletedCategoryListToDownload.get(0);
            mDeletedCategoryListToDownload.remove(0);
            String idProduct = firstCate.getProductIdentifier();
            new GetCategoryTask().execute(idProduct);
        } else {
            Intent i = new Intent(PreviewPhotoActivity.this, NewEditPhotoActivity.class);
            if (SessionData.IS_EDIT_PHOTO) {
                i.putExtra("id", mCurrentPhotoId);
            } else {
                i.putExtra(USE_DRAFT_KEY, true);
                i.putExtra(DRAFT_ID_KEY, mCurrentDraftId);
            }
            startActivity(i);
        }
    }

    @Override
    public void onBtnBackClick(View v) {
        backToAlbumDetailScreen();
    }

    /**
     * Builds a four-option dialog: index 0 saves to the camera roll, 1 emails, 2 opens
     * PreviewPhotoShare, and 3 (cancel) falls to default and does nothing.
     */
    public void onBtnOptionClick(View v) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                PreviewPhotoActivity.this);

        final CharSequence[] option = {
                getString(R.string.tvStr_Dialog_SaveToRoll),
                getString(R.string.tvStr_Dialog_SendEmail),
                getString(R.string.tvStr_Share),
                getString(R.string.cancel),};

        alertDialogBuilder.setTitle(R.string.tvStr_Dialog_Message);
        alertDialogBuilder
                .setItems(option, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0: {
                                savePhotoToCameraRoll();
                                break;
                            }
                            case 1: {

                                // The flag is set before saveImage so the copy lands in the share
                                // subfolder; a null mPathFile afterwards means the write failed
                                // and nothing is sent.
                                mIsShare = true;

                                saveImage();
                                if (mPathFile != null) {
                                    sendEmail();
                                }

                                break;
                            }
                            case 2: {
                                mIsShare = true;
                                Intent intent = new Intent(
                                        PreviewPhotoActivity.this,
                                        PreviewPhotoShare.class);
                                saveImage();
                                if (mPathFile != null) {
                                    intent.putExtra(PATH_FILE, mPathFile);
                                    startActivity(intent);
                                }

                                break;
                            }

                            default:
                                break;

                        }
                    }
                });
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.create().show();
    }

    /**
     * Writes the current page's preview bytes to a time-stamped .jpg. The path is PATH plus the
     * stamp, or PATH + "share/" plus the stamp when mIsShare is set; mkdirs creates any missing
     * folders.
     */
    public void saveImage() {
        File folder = new File(PATH);
        folder.mkdirs();

        Date dNow = new Date();
        SimpleDateFormat timeFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getDefault());
        String time = String.valueOf(timeFormat.format(dNow));
        // The default path is overwritten below when mIsShare is true, so only one of the two
        // folders is used per call.
        mPathFile = PATH + time + TYPE_IMAGE;
        if (mIsShare) {
            String path = PATH + FOLDER + "/";
            File fol = new File(path);
            fol.mkdirs();
            mPathFile = path + time + TYPE_IMAGE;

        }

        File f = new File(mPathFile);
        try {
            TableFile photo = mFiles.get(mViewPager.getCurrentItem());
            byte[] preview = TableFile.getPreviewById(
                    SessionData.getWriteableDb(), photo.getId());

            // createNewFile returns false when the file exists; FileOutputStream then truncates
            // and overwrites it anyway.
            f.createNewFile();

            FileOutputStream fileOut = new FileOutputStream(f);
            // The finally block closes the stream even when the write throws; the IOException
            // still reaches the outer catch, which sets mPathFile to null.
            try {
                fileOut.write(preview);
            } finally {
                fileOut.close();
            }

        } catch (IOException e) {
            ALog.d("TDDebug", "File error" + e.getMessage());
            mPathFile = null;
        }

    }

    /**
     * Saves a copy, then sends it straight to the first activity whose ResolveInfo text contains
     * keyApp; if none matches, asks whether to search the store for that app.
     */
    public void shareForm(final String keyApp,String title, String questionSetup) {
        saveImage();
        if (mPathFile == null) {
            return;
        }

        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType(TYPE_SHARE);
        share.putExtra(android.content.Intent.EXTRA_STREAM,
                Uri.parse(KEY_FILE + mPathFile));
        ALog.e("KEY_FILE + mPathFile", "KEY_FILE + mPathFile: " + KEY_FILE + mPathFile);
        List<ResolveInfo> actList = getPackageManager().queryIntentActivities(
                share, 0);
        int numQueFace = -1;
        if (actList != null) {
            for (int i = 0; i < actList.size(); i++) {
                // The loop does not stop at a match, so the last matching activity in the list is
                // the one chosen.
                if (actList.get(i).toString().indexOf(keyApp) != -1)
                    numQueFace = i;
            }
        }

        if (numQueFace != -1) {
            ActivityInfo activity = actList.get(numQueFace).activityInfo;

            ComponentName name = new ComponentName(
                    activity.applicationInfo.packageName, activity.name);
            share.setComponent(name);
            startActivity(share);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(questionSetup)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    Intent intent;
                                    // The key is formatted into the store search string; the
                                    // "tencent" key uses a localized name from resources instead.
                                    String searchGgPlay = String.format(getResources().getString(R.string.search_google_play), keyApp);
                                    if(keyApp.equals("tencent")){
                                        searchGgPlay = String.format(getResources().getString(R.string.search_google_play),getString(R.string.tencent));
                                    }
                                    intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(searchGgPlay));

                                    List<ResolveInfo> actList = getPackageManager()
                                            .queryIntentActivities(intent, 0);
                                    int numQueFace = -1;
                                    if (actList != null) {
                                        for (int i = 0; i < actList.size(); i++) {
                                            if (actList.get(i).toString().indexOf(KEY_GOOGLEPLAY) != -1)
                                                numQueFace = i;
                                        }
                                    }
                                    // If no resolver contains KEY_GOOGLEPLAY, nothing is launched
                                    // and the dialog just closes.
                                    if (numQueFace != -1) {
                                        ActivityInfo activity = actList.get(
                                                numQueFace).activityInfo;
                                        ComponentName name = new ComponentName(
                                                activity.applicationInfo.packageName,
                                                activity.name);
                                        intent.setComponent(name);
                                        startActivity(intent);
                                    }
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });
            Dialog alert = builder.create();
            alert.show();
        }
    }


    /**
     * Asks for confirmation; Delete removes the file row and the draft row it refers to off the
     * main thread, marks the album as edited, then leaves the screen.
     */
    public void onBtnDeletePhotoClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tvStr_DeletePhoto);
        builder.setMessage(R.string.tvStr_DeletePhotoMessage);
        builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    ALog.e("TAG","ERROR = " + e.getMessage());
                }
            }
        });
        builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mIsEditedPhoto = true;
                new AsyncTask<Void, Void, Void>() {
                    ProgressDialog pDialog = new ProgressDialog(PreviewPhotoActivity.this);

                    @Override
                    protected void onPreExecute() {
                        pDialog.setMessage(getResources().getString(R.string.deleting));
                        pDialog.setCancelable(false);
                        pDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        TableFile photo = mFiles.get(mViewPager.getCurrentItem());
                        TableFile.deleteFile(SessionData.getWriteableDb(), photo.getId());
                        TableDraftFile.deleteDraftFile(SessionData.getWriteableDb(), photo.getDraftId());
                        AnalyticUtils.sendEvent("PreviewPhotoActivity", "onBtnDeletePhotoClick", "Delete", 1L);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        pDialog.dismiss();
                        // Leaving persists mIsEditedPhoto as true through backToAlbumDetailScreen.
                        backToAlbumDetailScreen();
                    }
                }.execute();
            }
        });
        builder.create().show();
    }


    @Override
    protected void onDestroy() {
        // Deletes every entry in the share subfolder and then the folder itself; it is created
        // first when missing, and listFiles returns null if the path is not a directory.
        File cacheDir = new File(PATH, FOLDER);
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        File[] files = cacheDir.listFiles();

        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        cacheDir.delete();
        super.onDestroy();
    }


    /**
     * Decides the edit mode from the album row: a draft album passes a draft id and IS_EDIT_PHOTO
     * false, any other album passes a photo id and true. The mode is also stored as
     * "is_edit_photo" in the editor's preference file, the download queue is cleared, and the
     * background check starts the rest of the chain.
     */
    public void onClickAlbumPhotoEdit(View view) {
        if (mDialog == null) {
            mDialog = new ProgressDialog(this);
        }
        mDialog.setMessage(getResources().getString(R.string.loading));
        mDialog.show();

        TableAlbum album = TableAlbum.getAlbumById(SessionData.getWriteableDb(), mAlbumId);
        if (album != null && album.isIsDraft()) {
            SessionData.IS_EDIT_PHOTO = false;
            SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_edit_photo", false);
            editor.commit();
            mDeletedCategoryListToDownload.clear();
            mCurrentPhotoPosition = mViewPager.getCurrentItem();
            mCurrentDraftId = mFiles.get(mCurrentPhotoPosition).getDraftId();
            // Both modes build a TableDraftFile for the check; draft albums look it up by draft
            // id, others by photo id.
            TableDraftFile currentDraft = TableDraftFile.newDraftFileFromFile2(SessionData.getWriteableDb(), mCurrentDraftId);
            checkExpireAndDeletedBackground(currentDraft);
        } else {
            SessionData.IS_EDIT_PHOTO = true;
            SharedPreferences prefs = getSharedPreferences("NewEditPhotoActivity", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_edit_photo", true);
            editor.commit();
            mDeletedCategoryListToDownload.clear();
            mCurrentPhotoPosition = mViewPager.getCurrentItem();
            mCurrentPhotoId = mFiles.get(mCurrentPhotoPosition).getId();
            TableDraftFile currentDraft = TableDraftFile.newDraftFileFromFile(SessionData.getWriteableDb(), mCurrentPhotoId);
            checkExpireAndDeletedBackground(currentDraft);
        }
    }



    /**
     * Fetches product details for one identifier, copies the needed fields into mCateData and
     * starts ProgressDownload. A null response is reported as a product removed from the server,
     * and a missing field as an internet error.
     */
    private class GetCategoryTask extends AsyncTask<String, Void, Void> {
        JSONObject obj;
        boolean mFailed = false;

        @Override
        protected Void doInBackground(String... params) {
            // Clearing at the start keeps fields from a previous product out of this download's
            // metadata.
            mCateData.clear();
            // Compared against one fixed identifier in its encoded form; a match flags the special
            // case that dismissDownloadingDialog handles.
            if(params[0].equals("%7B8107BF1C-E5B8-2773-4DAA-7AC6033AD49C%7D")){
                mDownloadOldStampDefault = true;
            }
            String url = "http://stamp.vendor.example/app/api/get_product_detail_v2?client_type=2&with_bg_color=1&product_identifier=" + params[0] + SMPSClient.getSMPSUserReq() + SGTKClient.getSGTKUserReq();
            ALog.e("Url", "" +url);
            obj = HttpUtils.getJSONFromUrl(url);
            ALog.e("JSON", "" + obj);
            try {
                if (obj != null) {
                    mCateData.put("categoryId", obj.getString("categoryId"));
                    mCateData.put("product_name", obj.getString("product_name"));
                    mCateData.put("owner", obj.getString("owner"));
                    // Removes backslashes escaping slashes in the JSON value, so "a\/b" becomes
                    // "a/b".
                    mCateData.put("image", obj.getString("image").replace("\\", ""));
                    mCateData.put("sell_type", obj.getString("sell_type"));
                    mCateData.put("sell_from", obj.getString("sell_from"));
                    mCateData.put("sell_to", obj.getString("sell_to"));
                    mCateData.put("duration", obj.getString("duration"));

                    String identifier = obj.getString("product_identifier");
                    try {
                        // The identifier is stored URL-encoded because ProgressDownload appends it
                        // to a query string as is.
                        identifier = URLEncoder.encode(identifier, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    mCateData.put("product_identifier", identifier);
                    mCateData.put("product_type", obj.getString("product_type"));
                    mCateData.put("intro_imagr1_url", obj.getString("intro_imagr1_url"));
                    mCateData.put("intro_imagr2_url", obj.getString("intro_imagr2_url"));
                    mCateData.put("description_html", obj.getString("description_html"));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                mFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // obj is checked before mFailed so an empty response is shown as a removed product
            // rather than a network error.
            if (obj == null) {
                //seller deleted product
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                Toast.makeText(PreviewPhotoActivity.this, getResources().getString(R.string.item_has_been_deleted_from_server), Toast.LENGTH_SHORT).show();
            } else if (mFailed) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                DialogUtil.showDialog(PreviewPhotoActivity.this, R.string.error, R.string.internet_error_message).show();
            } else {
                mProgressDownload = new ProgressDownload();
                mProgressDownload.execute(mCateData.get("product_identifier"));
            }
        }


    }

    /**
     * Calls the buy endpoint for the identifier and, when a response arrived and the network is
     * available, passes it to SaveDataToFile; otherwise the dialog closes with an internet error.
     */
    private class ProgressDownload extends AsyncTask<String, Void, Void> {
        private JSONObject jsObj;

        @Override
        protected Void doInBackground(String... params) {
            String product_identifier = params[0];
            String BUY_PRODUCT_URL = "http://stamp.vendor.example/app/api/buy?client_type=2&type=buy&product_identifier="+product_identifier+SMPSClient.getSMPSUserReq()+SGTKClient.getSGTKUserReq();
            ALog.d("ProgressDownload inBackground", "BUY_PRODUCT_URL: " + BUY_PRODUCT_URL);

            jsObj = HttpUtils.getJSONFromUrl(BUY_PRODUCT_URL);
            ALog.d("ProgressDownload.doInbackground", "jsObj=" + jsObj);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (jsObj != null && HttpUtils.internetAvailable(PreviewPhotoActivity.this)) {
                mSaveDataToFile = new SaveDataToFile(jsObj);
                mSaveDataToFile.execute();
            }
            else {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                DialogUtil.showDialog(PreviewPhotoActivity.this, R.string.error, R.string.internet_error_message).show();
            }
        }

    }

    /**
     * Enqueues the pack download, serializes the category metadata under the download id, and
     * starts a polling task that waits for the download to end before CheckDownloadedFile runs.
     */
    public class SaveDataToFile extends AsyncTask<Void, Integer, Void> {
        private final JSONObject jsObj;
        private boolean mSuccess = true;

        public SaveDataToFile(JSONObject js) {
            jsObj = js;
        }

        @Override
        protected Void doInBackground(Void... params) {
            String url;
            try {
                url = jsObj.getString(DownloadCategoryActivity.PACK_URL_TAG);
            } catch (JSONException e) {
                mSuccess = false;
                e.printStackTrace();
                return null;
            }
            ALog.i("ProgressDownload onPostExecute", "DOWNLOAD URL: " + url);

            // The file name is everything after the first "=": ".../get?file=pack.zip" gives
            // "pack.zip". Without "=", indexOf gives -1, start becomes 0 and the whole URL is
            // used.
            int start = url.indexOf("=") + 1;
            String fileName = url.substring(start);
            ALog.d("ProgressDownload onPostExecute", "DOWNLOADED FILENAME: " + fileName);

            mCateData.put("fileName", fileName);

            Uri uri = Uri.parse(url);
            // Written from the worker thread; the cancel listener reads it to remove the download.
            mDownloadId = HttpUtils.downloadFile(PreviewPhotoActivity.this, uri, mCateData);
            ALog.d("DownloadCategoryActivity.doInBackground", "downloadId=" + mDownloadId);

            if (mDownloadId != DOWNLOAD_ID_NONE) {
                final CategoryFileObject categoryObj = new CategoryFileObject();
                categoryObj.setProductName(mCateData.get("product_name"));
                categoryObj.setOwner(mCateData.get("owner"));
                categoryObj.setDuration(mCateData.get("duration"));
                categoryObj.setSellType(mCateData.get("sell_type"));
                categoryObj.setSellFrom(mCateData.get("sell_from"));
                categoryObj.setSellTo(mCateData.get("sell_to"));
                categoryObj.setImage(mCateData.get("image"));
                categoryObj.setProductIdentifier(mCateData.get("product_identifier"));
                categoryObj.setProductType(mCateData.get("product_type"));
                categoryObj.setFileName(fileName);

                String imgUrl = mCateData.get("image");

                // A cached image is encoded and saved right away; otherwise LoadImageTask saves
                // the object later from its callback.
                if(DownloadUtil.existImageCacheWithURL(PreviewPhotoActivity.this, imgUrl)){
                    ALog.i("URL Image", imgUrl + "  exist" );
                    categoryObj.setPreviewByte(EncodeImageUtil.encodeBitmap(DownloadUtil.getImageCacheFromURL(PreviewPhotoActivity.this, imgUrl)));
                    categoryObj.setDownloadedTime(System.currentTimeMillis());
                    saveCateObjToFile(mDownloadId, categoryObj);
                }else {
                    ALog.i("DownloadUtil Image", " DownloadUtil LoadImageTask");
                    new DownloadUtil.LoadImageTask(imgUrl, new DownloadUtil.LoadImageTaskCallback() {
                        @Override
                        public void onLoadImageComplete(Drawable image) {
                            categoryObj.setPreviewByte(EncodeImageUtil.encodeDrawable(image));
                            categoryObj.setDownloadedTime(System.currentTimeMillis());
                            saveCateObjToFile(mDownloadId, categoryObj);
                        }
                    }).execute();
                }
            }
            else {
                // An invalid download id marks failure, which onPostExecute reports; the polling
                // task below is still started.
                mSuccess = false;
            }

            if (!isCancelled()) {
                mSubAsync = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        double progress = 0;
                        DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        // Loops until progress reaches 100, the task is cancelled, the network
                        // drops, or the download row no longer exists, sleeping 100 ms per pass.
                        // 512 of 2048 bytes gives 25.0; with an unknown size of -1, progress jumps
                        // to 100 only on a successful or failed status.
                        while (progress < 100 && !isCancelled()){
                            Log.e("AsyncTask<Void, Void, Void>", "doInBackground____");

                            if (!HttpUtils.internetAvailable(PreviewPhotoActivity.this)) {
                                break;
                            }

                            DownloadManager.Query q = new DownloadManager.Query().setFilterById(mDownloadId);
                            Cursor c = downloadManager.query(q);
                            // A missing row, for example after the cancel listener removed the
                            // download, ends the loop.
                            if (c == null || !c.moveToFirst()) {
                                if (c != null) {
                                    c.close();
                                }
                                break;
                            }

                            int sizeIndex = c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                            int downloadedIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);

                            long size = c.getInt(sizeIndex);
                            long downloaded = c.getInt(downloadedIndex);

                            if (size != -1) progress = downloaded * 100.0 / size;
                            else {
                                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                    progress = 100;
                                }
                            }

                            ALog.e("","progress: " + progress + "||size:" + size + "||downloaded:" + downloaded);

                            if (!c.isClosed() || c != null){
                                c.close();
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                ALog.e("TAG","ERROR = " + e.getMessage());
                            }


                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        // After polling ends without cancellation, CheckDownloadedFile processes
                        // the finished downloads.
                        if(!isCancelled()){
                            try{
                                CheckDownloadedFile checkDownloadedFile = new CheckDownloadedFile(PreviewPhotoActivity.this, 24);
                                checkDownloadedFile.checkDownload();
                            } catch (Exception e) {
                                ALog.e("TAG","ERROR = " + e.getMessage());
                            }
                        }
                    }
                };
                // Since Honeycomb, execute runs tasks one after another on a serial executor; the
                // thread pool lets polling run alongside other tasks instead of waiting behind
                // them.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    mSubAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else {
                    mSubAsync.execute();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ALog.e("DownloadCategoryActivity.SaveDataToFile","onPostExecute");

            // Only failure is reported here; on success the dialog stays up while polling
            // continues.
            if(!mSuccess){
                if (mDialog != null) {
                    mDialog.dismiss();
                }
                DialogUtil.showDialog(PreviewPhotoActivity.this, R.string.error, R.string.internet_error_message).show();
            }
        }

        /**
         * Writes the metadata object to the app's private "papedata" directory under a file named
         * by the download id, skipping the write once the task is cancelled. ObjectOutputStream
         * throws NotSerializableException, an IOException, if the object is not serializable.
         */
        private void saveCateObjToFile(long downloadId, CategoryFileObject categoryObj) {
            if (!isCancelled()) {
                ObjectOutputStream oos = null;
                try {
                    File folder = getDir("papedata",
                            Context.MODE_PRIVATE);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File file = new File(folder, downloadId+"");

                    oos = new ObjectOutputStream(
                            new FileOutputStream(file));
                    oos.writeObject(categoryObj);
                    ALog.e("SaveDataToFile onPostExecute", "SAVE FILENAME: " + downloadId);
                } catch (FileNotFoundException e) {
                    ALog.e("TAG","ERROR = " + e.getMessage());
                } catch (IOException e) {
                    ALog.e("TAG", "ERROR = " + e.getMessage());
                } finally {
                    // flush and close run in finally so a partly written stream is still closed.
                    if (oos != null) {
                        try {
                            oos.flush();
                            oos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one font entry from every product of a font category and adds it to
     * HomeScreenActivity.sFonts with the category's identifier. Each product name is a full path
     * under the papefont directory; after stripping that prefix, "Foo_Bold.ttf" gives name Foo and
     * style Bold, while "Foo.ttf" gives name Foo and style "-".
     */
    public void addFontToList(TableItemCategory cate) {
        String dirBefore = null;
        AddTextDialogFragment.FontItem font = null;
        ArrayList<TableItemProduct> itemProductList = TableItemProduct.getAllItemsOfCategoryWithoutBytes(SessionData.getReadableDb(), cate.getId());
        List<String> dirList = new ArrayList<>();

        for (int j = 0; j < itemProductList.size(); j++) {
            String dirFont = itemProductList.get(j).getName();
            dirList.add(dirFont);
            ALog.e("", j+" - dirFont: " + dirFont);
        }
        String dirFont;
        for (Iterator<String> it = dirList.iterator(); it.hasNext(); ) {
            dirFont = it.next();
            // dirBefore skips a path equal to the one just handled, so adjacent duplicate products
            // add no extra style.
            if (!dirFont.equals(dirBefore)) {
                File root = Environment.getExternalStorageDirectory();
                File f1 = new File(root.toString() + "/" + "obnorix"
		                + "/" + "papefont");
                String keySplit = f1.toString() + "/";

                ALog.e("keySplit", "keySplit: " + keySplit);
                String[] system = dirFont.split(keySplit);

                String subFont = (system.length > 1) ? system[1] : system[0];
                String[] subFontName = subFont.split("_");
                String fontName = "";
                String fontStyle = "";
                if (subFontName.length >= 2) {
                    fontName = subFontName[0];
                    fontStyle = subFontName[1].split(".ttf|.TTF|.otf|.OTF")[0];
                } else {
                    fontName = subFontName[0].split(".ttf|.TTF|.otf|.OTF")[0];
                    fontStyle = "-";
                }


                ALog.e("", " ******* Font dir: " + dirFont + " - Font name : "
                        + fontName + "- Font style: " + fontStyle);

                // The first path creates the entry and fixes its name; every later path only adds
                // a style to it.
                if (font == null) {
                    font = getFontFromSdcard(fontName, fontStyle, dirFont);
                } else {
                    font.addStyle(getStyleFromSdcard(fontStyle, dirFont));

                }

                // set state for Dir
                dirBefore = dirFont;

            }
        }
        // A category with no products produces no entry.
        if (font != null) {
            font.setProductIdentifier(cate.getProductIdentifier());
            HomeScreenActivity.sFonts.add(font);
        }

    }

    private AddTextDialogFragment.FontItem getFontFromSdcard(String fontName, String styleName,
                                       String res) {
        AddTextDialogFragment.FontItem font = new AddTextDialogFragment.FontItem(fontName);
        font.addStyle(getStyleFromSdcard(styleName, res));
        return font;
    }

    private AddTextDialogFragment.StyleItem getStyleFromSdcard(String styleName, String res) {
        AddTextDialogFragment.StyleItem style = new AddTextDialogFragment.StyleItem(PreviewPhotoActivity.this, styleName, res);
        return style;
    }

    /**
     * Clears a stored flag when the fixed identifier was downloaded, then dismisses the shared
     * dialog.
     */
    public void dismissDownloadingDialog() {
        if(mDownloadOldStampDefault){
            SharedPreferences pref = getSharedPreferences(SessionData.PAPE_PREFS, Context.MODE_PRIVATE);
            pref.edit().putBoolean("PRE_OLD_STAMP_DEFAULT", false).commit();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Clears the deleted flags of each category whose preview is still stored, re-registers font
     * categories, and then moves on to the download queue.
     */
    private class RestoreProduct extends AsyncTask<ArrayList<TableItemCategory>, Void, ArrayList<TableItemCategory>> {
        ProgressDialog proDialog = new ProgressDialog(PreviewPhotoActivity.this);

        @Override
        protected void onPreExecute() {
            proDialog.setMessage(getResources().getString(R.string.restoring));
            proDialog.setCancelable(false);
            // The restore dialog is shown only when mDialog exists and is not already showing.
            if (mDialog != null && !mDialog.isShowing()) {
                proDialog.show();
            }
        }

        @Override
        protected ArrayList<TableItemCategory> doInBackground(ArrayList<TableItemCategory>... params) {
            ArrayList<TableItemCategory> restoredList = new ArrayList<>();
            SQLiteDatabase db = SessionData.getWriteableDb();

            for (TableItemCategory category : params[0]) {
                if (category.getPreview() != null) {
                    TableItemCategory.updateIsDeleted(db, category.getId(), 0);
                    TableItemProduct.updateIsDeletedColumnForAllRows(db, category.getId(), 0);
                    restoredList.add(category);
                    // Font categories are added back to the font list in addition to the database
                    // restore.
                    if(category.getProductType().equals("font")){
                        addFontToList(category);
                    }
                }
            }
            return restoredList;
        }

        @Override
        protected void onPostExecute(ArrayList<TableItemCategory> result) {
            proDialog.dismiss();
            // Continues into the download step whatever the restore result, which opens the editor
            // when the queue is empty.
            checkDeletedItemToDownload();
        }
    }

    /**
     * Takes the next queued category and starts GetCategoryTask for it, skipping entries already
     * downloaded by calling itself again. When the queue is empty it dismisses the dialog and
     * opens the editor with the photo id or the draft id.
     */
    public void downloadProducts() {
        if (!mDeletedCategoryListToDownload.isEmpty()) {
            TableItemCategory firstCate = mDeletedCategoryListToDownload.get(0);
            mDeletedCategoryListToDownload.remove(0);
            String firstProIden = firstCate.getProductIdentifier();
            ALog.i("firstProIden", firstProIden);
            if (!TableItemCategory.isDownloaded(SessionData.getReadableDb(), firstProIden)) {
                new GetCategoryTask().execute(firstProIden);
            } else {
                // Recursion depth equals the number of consecutive already-downloaded entries at
                // the head of the queue.
                downloadProducts();
            }
        } else {
            if (mDialog != null) {
                mDialog.dismiss();
            }
            Intent i = new Intent(PreviewPhotoActivity.this, NewEditPhotoActivity.class);
            if (SessionData.IS_EDIT_PHOTO) {
                i.putExtra("id", mCurrentPhotoId);
                startActivity(i);

            } else {
                i.putExtra(USE_DRAFT_KEY, true);
                i.putExtra(DRAFT_ID_KEY, mCurrentDraftId);
                startActivity(i);
            }
        }
    }

}
