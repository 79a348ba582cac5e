/*
 * Lists the device's image folders as albums, each with a thumbnail and an image count, and lets
 * the user pick one to browse. onCreate scans the MediaStore images once, groups their paths by
 * parent folder name, sorts the names, and fills three parallel lists that the inner AlbumAdapter
 * reads by position. Tapping a row starts AndroidCustomGalleryActivity with the album name. A
 * successful result that carries data is passed back to this activity's caller under the same
 * gallery_list_path extra, and then this activity finishes.
 */
package com.obnorix.custom;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obnorix.R;
import com.obnorix.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The three lists are parallel: after onCreate, index i of each one belongs to the same album, and
 * the adapter reads them by position.
 */
public class CustomGalleryAlbumActivity extends BaseActivity{

	/**
	 * Start request gallery item activity
	 */
	private final int GET_IMAGE_REQUEST_CODE = 11;
	
	//Name of albums
	private ArrayList<String> mAlbums = new ArrayList<String>();
	
	//Number of images in each albums
	private ArrayList<Integer> mCount = new ArrayList<Integer>();
	
	//Paths of thumbnail images, extracted from query.
	private ArrayList<String> mThumbPathList = new ArrayList<String>();
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_album_activity);
		
		ListView lvAlbum = (ListView) findViewById(R.id.lv_album);
		try{
			final String [] columns = {Media.DATA, Media._ID};
		    final String orderBy = Media._ID;
		    Cursor imagecursor = managedQuery(Media.EXTERNAL_CONTENT_URI, columns, null,
		                    null, orderBy);
		
		    ArrayList<String> tmpAlbums = new ArrayList<String>();
		    ArrayList<Integer> tmpCount = new ArrayList<Integer>();
		    ArrayList<String> tmpThumbPathList = new ArrayList<String>();
		    if(!imagecursor.isClosed()){
			    // The rows are in ascending _ID order, and this loop walks them from last to
			    // first. So the first path seen for each album, which is kept as its thumbnail, is
			    // the one with the highest _ID.
			    for (int i = imagecursor.getCount() - 1; i >= 0; i--) {
			        imagecursor.moveToPosition(i);
			        final int dataColumnIndex = imagecursor.getColumnIndex(Media.DATA);
			        String albumName = getAlbumName(imagecursor.getString(dataColumnIndex));
			        
			        // Until the sort, mAlbums, tmpAlbums and tmpCount grow together, so an album's
			        // index is the same in all three. mCount gets a 0 here only so that it reaches
			        // its final size.
			        if (!mAlbums.contains(albumName)) {
			        	mCount.add(0);
			        	tmpCount.add(1);
			            mAlbums.add(albumName);
			            tmpAlbums.add(albumName);
			            tmpThumbPathList.add(imagecursor.getString(dataColumnIndex));
			        } else{
			        	// A repeat album adds one to its count, so two images in Camera give
			        	// Camera a count of 2.
			        	int index = mAlbums.indexOf(albumName);
		            	tmpCount.set(index, tmpCount.get(index) + 1);
			        }
			    }
		    }
		    
		    //Order the list
		    Collections.sort(mAlbums, String.CASE_INSENSITIVE_ORDER);
		    // Sorting reorders only mAlbums, so each count and thumbnail is looked up by name in
		    // the unsorted tmpAlbums and stored at the album's sorted index.
		    for(String album: mAlbums){
		    	mCount.set(mAlbums.indexOf(album), tmpCount.get(tmpAlbums.indexOf(album)));
		    	mThumbPathList.add(tmpThumbPathList.get(tmpAlbums.indexOf(album)));
    		}
		    
		    //Adapter data into listview
		    AlbumAdapter adapter = new AlbumAdapter();
		    lvAlbum.setAdapter(adapter);
		    
		    
		    lvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					Intent i = new Intent(CustomGalleryAlbumActivity.this
							, AndroidCustomGalleryActivity.class);
					i.putExtra("album_name", mAlbums.get(pos));
					startActivityForResult(i, GET_IMAGE_REQUEST_CODE);
				}
	
			});
		} catch(Exception ex){
			// Any failure while querying or building the list ends the screen with
			// RESULT_CANCELED.
			Intent i = new Intent();
			setResult(RESULT_CANCELED, i);
			finish();
			ALog.e("TAG", "ERROR = " + ex.getMessage());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result or null data leaves this screen open for another pick.
		if(resultCode == RESULT_OK){
			if(data != null){
				Intent i = new Intent();
				i.putStringArrayListExtra("gallery_list_path", data.getStringArrayListExtra("gallery_list_path"));
				setResult(RESULT_OK, i);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Extracted path is the full path. So we need to cut the name of album
	 * @param image_path
	 * @return
	 */
	private String getAlbumName(String image_path){
		// Keeps the name of the file's parent folder: /sdcard/DCIM/Camera/a.jpg becomes Camera,
		// while a.jpg, x/a.jpg and /a.jpg all give Default.
		String album_path = "Default";
		String path = "";
		if(image_path.contains("/")){
			path = image_path.substring(0, image_path.lastIndexOf("/"));
			if(path.contains("/")){
				album_path = path.substring(path.lastIndexOf("/")+1);
			}
		}
		return album_path;
	}
	
	/**
	 * Override back button
	 */
	@Override
	public void onBtnBackClick(View v){
		finish();
	}
	
	public class AlbumAdapter extends BaseAdapter {
		
		private  final LayoutInflater mInflater;

		public AlbumAdapter() {
			//Get the system service LAYOUT_INFLATER
			mInflater =(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			//Loop the number of item that need to be shown.
			return mAlbums.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
	    	if(convertView == null){
	    		holder = new ViewHolder();
	    		convertView = mInflater.inflate(R.layout.gallery_album_item_list, null);
	    		holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
	    		holder.tvName = (TextView) convertView.findViewById(R.id.tvAlbumName);
		        convertView.setTag(holder);
	    	} else{
	    		holder = (ViewHolder)convertView.getTag();
	    	}

	        // Clearing the image first keeps a recycled row from showing the previous album's
	        // thumbnail while the new one loads.
	        holder.imageview.setImageBitmap(null);
	        
	        ImageLoader.getInstance().displayImage("file://"+mThumbPathList.get(position), holder.imageview);
	        // The row text is the album name plus its count, for example Camera (12).
	        String album_text = new StringBuilder(mAlbums.get(position)).append(" (").append(mCount.get(position)).append(")").toString();
	        holder.tvName.setText(album_text);
	        
	        return convertView;
		}
	}
	    
	class ViewHolder {
	        ImageView imageview;
	        TextView tvName;
	 }
}
