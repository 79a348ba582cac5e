/*
 * Shows a three-column grid of the device's images whose parent folder name matches the
 * "album_name" extra, and returns the paths the user picks. A background task walks a MediaStore
 * query and fills two parallel lists, paths and selection flags, and only then is the grid adapter
 * attached. Tapping a thumbnail toggles its flag and border overlay within a selection limit, and
 * the select button returns the flagged paths in a result intent. A static flag on
 * NewEditPhotoActivity switches to single-image mode and hides the counter.
 */
package com.obnorix.custom;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.obnorix.R;
import com.obnorix.config.Define;
import com.obnorix.ui.base.BaseActivity;
import com.obnorix.ui.newphotos.NewEditPhotoActivity;
import com.obnorix.utils.DialogUtil;

import java.util.ArrayList;

public class AndroidCustomGalleryActivity extends BaseActivity {

    private ImageAdapter imageAdapter;
    /**
     * Selection flag per image, kept index-aligned with mPathList; both are filled only by the
     * loading task.
     */
    private final ArrayList<Boolean> mThumbSelection = new ArrayList<Boolean>();
    private final ArrayList<String> mPathList = new ArrayList<String>();
    /**
     * Number of currently selected images, raised and lowered by thumbnail taps and shown in
     * mTvCountImage.
     */
    private int numberPhoto = 0;
    private TextView mTvCountImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallerymain);
        //If Select Template Photo Image Count Not Show
        if(NewEditPhotoActivity.mIsTemplatePhotoPress)
        {
            // In template mode only one image may be chosen, so the counter area is hidden.
            RelativeLayout rlCountImage = (RelativeLayout)findViewById(R.id.rlCountImage);
            rlCountImage.setVisibility(View.INVISIBLE);
        }
        // Init controller of display count image
        mTvCountImage = (TextView) findViewById(R.id.tvCountImage);
        mTvCountImage.setText(""+numberPhoto);

        // Because the loading task reads this local, it must stay effectively final.
        String albumName = getIntent().getStringExtra("album_name");

        TextView tvAlbumName = (TextView) findViewById(R.id.tv_AlbumDetail_AlbumName);
        tvAlbumName.setText(albumName);

        final GridView imagegrid = (GridView) findViewById(R.id.PhoneImageGrid);

        // The query is sorted by ascending _ID; the loop below reads it from the end, so paths are
        // listed from the highest id down.
        String[] imageCol = new String[] { MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID };
        // Get cursor of all image
        final Cursor imageCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageCol, null, null, MediaStore.Images.Media._ID);
        // Fills the lists off the main thread; the adapter is created in onPostExecute so the grid
        // never sees half-filled lists.
        new AsyncTask<Void, Bitmap, Void>(){
            @Override
            protected Void doInBackground(Void... arg0) {
                try{
                    for (int i = imageCursor.getCount() - 1; i >= 0 ; i--) {
                        // The cursor is managed by the activity and may be closed while the loop
                        // runs, so each step checks it and stops early; a StaleDataException also
                        // ends the scan, keeping the paths gathered so far.
                        if(imageCursor.isClosed()){
                            return null;
                        }else{
                            imageCursor.moveToPosition(i);
                            int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);

                            String path = imageCursor.getString(dataColumnIndex);
                            // Matches on parent folder name only, so folders of the same name in
                            // different places are merged.
                            if (getAlbumName(path).equals(albumName)) {
                                mPathList.add(path);
                                mThumbSelection.add(false);
                            }
                        }
                    }
                }catch (StaleDataException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                imageAdapter = new ImageAdapter();
                imagegrid.setAdapter(imageAdapter);
            }

        }.execute();

    }

    @Override
    protected void onPause() {
        ALog.i("onPause", "gallery");
        super.onPause();
    }

    @Override
    protected void onStop() {
        ALog.i("onStop", "gallery");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        ALog.i("onDestroy", "gallery");
        super.onDestroy();
    }
    /**
     * Get album name from image
     * @param path: image path
     * @return album name of image
     */
    private String getAlbumName(String path){
        String albumName;
        // E.g. "/sdcard/DCIM/Camera/a.jpg" trims to "/sdcard/DCIM/Camera" and gives "Camera";
        // "a.jpg" and "/a.jpg" both give "Default", the latter because its parent part is empty.
        if(path.contains("/")){
            String s = path.substring(0, path.lastIndexOf("/"));
            if(s.contains("/")){
                albumName = s.substring(s.lastIndexOf("/")+1);
            }else{
                albumName = "Default";
            }
        }else{
            albumName = "Default";
        }
        return albumName;
    }

    /**
     * Grid adapter over mPathList; thumbnails load through the universal image loader and the
     * selection overlay is drawn as the image over a background thumbnail.
     */
    public class ImageAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public ImageAdapter() {

            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mPathList.size();
        }

        public Object getItem(int position) {
            return mPathList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            DisplayMetrics displaymetrics = new DisplayMetrics();		
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Despite the name, this holds the screen width in pixels.
            final int height = displaymetrics.widthPixels;

            // Three square cells with 4 px left for spacing; e.g. 1080 px wide gives (1080-4)/3 =
            // 358 px cells.
            final int size = (height-4)/3;
            if (convertView == null) {

                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.galleryitem, null);
                holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
                convertView.setTag(holder);
                // Cell size is set only when a view is first inflated; recycled views keep it.
                holder.imageview.setLayoutParams(new RelativeLayout.LayoutParams(size, size));

            } else {

                holder = (ViewHolder) convertView.getTag();
            }

            // The view id carries the position so the shared click handler can find its selection
            // flag, even after the view is recycled for another item.
            holder.imageview.setId(position);

            holder.imageview.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    ImageView iv = (ImageView)v;
                    if (mThumbSelection.get(id)) {
                        iv.setImageResource(android.R.color.transparent);
                        mThumbSelection.set(id, false);
                        numberPhoto -- ;
                    } else{
                        // Limit is Define.NUMBER_IMAGE_ADD_ONCE normally and 1 in template mode.
                        int limitPhoto = Define.NUMBER_IMAGE_ADD_ONCE;
                        if(NewEditPhotoActivity.mIsTemplatePhotoPress)
                            limitPhoto = 1;
                        // At the limit a new selection is refused; the warning dialog appears only
                        // outside template mode, so there a tap just does nothing.
                        if( numberPhoto == limitPhoto ) //Set limit image select.
                        {
                            if(!NewEditPhotoActivity.mIsTemplatePhotoPress){
                                DialogUtil.showDialog(AndroidCustomGalleryActivity.this, getString(R.string.title_larger_than) , getString(R.string.larger_than), new DialogUtil.DialogOnClickListener() {
                                    @Override
                                    public void onOKButtonOnClick() {
                                    }
                                });
                            }
                        }
                        else{
                            iv.setImageResource(R.drawable.shape_border);
                            mThumbSelection.set(id, true);
                            numberPhoto ++ ;
                        }
                    }
                    // Runs after every tap, including refused ones.
                    mTvCountImage.setText(""+numberPhoto);
                }
            });
            // Clears the previous thumbnail of a recycled view before the new one loads.
            holder.imageview.setBackgroundDrawable(null);
            String imageUri = "file://" + mPathList.get(position);
            final ViewHolder viewHolder = holder;
            ImageLoader.getInstance().displayImage(imageUri, holder.imageview, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    try {
                        // Re-applies the border or transparent overlay, since the listener may run
                        // after the flag changed.
                        if (mThumbSelection.get(position)) {
                            viewHolder.imageview.setImageResource(R.drawable.shape_border);
                        }else{
                            viewHolder.imageview.setImageResource(android.R.color.transparent);
                        }
                        Bitmap bitmap;
                        // Crops the center to a square whose side is the shorter edge; e.g.
                        // 400x600 becomes 400x400.
                        if(loadedImage.getHeight() > loadedImage.getWidth()){
                            bitmap = ThumbnailUtils.extractThumbnail(loadedImage,
                                    loadedImage.getWidth(),
                                    loadedImage.getWidth());
                        }else{
                            bitmap = ThumbnailUtils.extractThumbnail(loadedImage,
                                    loadedImage.getHeight(),
                                    loadedImage.getHeight());

                        }
                        // setBackground exists only from API 16, so older versions use
                        // setBackgroundDrawable.
                        if(Build.VERSION.SDK_INT < 16){
                            viewHolder.imageview.setBackgroundDrawable(new BitmapDrawable(getResources() ,bitmap));
                        }else{
                            viewHolder.imageview.setBackground(new BitmapDrawable(getResources() ,bitmap));
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
            // The size check keeps the lookup within the selection list.
            if (mThumbSelection.size() > position) {
                if (mThumbSelection.get(position)) {
                    holder.imageview.setImageResource(R.drawable.shape_border);
                }else{
                    holder.imageview.setImageResource(android.R.color.transparent);
                }
            }
            return convertView;
        }


    }


    @Override
    public void onBtnBackClick(View v) {
        finish();
    }

    /**
     * Collects flagged paths in grid order and returns them as "gallery_list_path" with RESULT_OK;
     * with nothing selected it only shows a toast and stays open.
     */
    public void onBtnSelectClick(View v) {
        final int len = mThumbSelection.size();
        int cnt = 0;
        String selectImages = "";
        ArrayList<String> listPath = new ArrayList<String>();
        for (int i = 0; i < len; i++) {
            if (mThumbSelection.get(i)) {
                cnt++;
                selectImages = selectImages + mPathList.get(i) + "|";
                listPath.add(mPathList.get(i));
            }
        }

        // If no image selected
        if (cnt == 0) {
            Toast.makeText(getApplicationContext(),
                    "Please select at least one image", Toast.LENGTH_LONG)
                    .show();
        } else {
            Intent i = new Intent();
            i.putStringArrayListExtra("gallery_list_path", listPath);
            setResult(RESULT_OK, i);
            finish();
        }
    }
    class ViewHolder {
        ImageView imageview;

    }

}
