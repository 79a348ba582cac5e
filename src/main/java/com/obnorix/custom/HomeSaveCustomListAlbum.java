package com.obnorix.custom;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.db.table.TableAlbum;
import com.obnorix.db.table.TableFile;
import com.obnorix.utils.SessionData;

import java.util.ArrayList;

/**
 * Album list with a single checked row. The initial check comes from isIsDefault.
 */
public class HomeSaveCustomListAlbum extends BaseAdapter{
	
	Context mContext;
	
	ArrayList<TableAlbum> mItems;
	
	int mCheckedPosition = -1;

	public HomeSaveCustomListAlbum(Context context, ArrayList<TableAlbum> items) {
		mContext = context;
		mItems = items;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) ((Activity)mContext)
                .getLayoutInflater();
		
		View row = convertView;
		if(row == null || (position != 0 && row.getTag() != null)){
			row = inflater.inflate(R.layout.home_save_list_album, null);
		}
		// The first row gets the top-item background and no padding.
		if(position == 0){
			row.setBackgroundResource(R.drawable.ios_bg_item_top);
			row.setPadding(0, 0, 0, 0);
			row.setTag(Boolean.TRUE);
		}
		
		TextView tvAlbumName = (TextView) row.findViewById(R.id.tv_HomeSave_AlbumName);
		TextView tvPhotoCount = (TextView) row.findViewById(R.id.tv_HomeSave_AlbumCount);
		final CheckBox ckAlbum = (CheckBox) row.findViewById(R.id.ck_HomeSave_Album);
		
		TableAlbum album = mItems.get(position);
		tvAlbumName.setText(album.getName());
		
		ckAlbum.setChecked(mCheckedPosition >= 0 ? position == mCheckedPosition : album.isIsDefault());
		
		//Set number of file in album
		int numPhotos = TableFile.getNumberOfFileInAlbum(SessionData.getReadableDb(), album.getId());
		tvPhotoCount.setText(Integer.toString(numPhotos));
		
		// The checkbox ignores direct taps, so only the row click changes it. Clicking an already
		// checked row leaves it checked.
		ckAlbum.setClickable(false);
		
		row.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ckAlbum.isChecked()){
					ckAlbum.setChecked(true);
				} else {
					//Refresh all checkbox inside listview to be unchecked
					updateCheckBox(parent);
					//Set only this item checkbox to be checked
					mCheckedPosition = position;
					ckAlbum.setChecked(true);
				}
			}
		});
		
		return row;
	}
	
	/**
	 * Refresh all checkbox inside listview to be unchecked
	 */
	private void updateCheckBox(ViewGroup viewGroup){
		// Only reaches rows currently attached to the list. The checked state lives in the views and the adapter;
		// the TableAlbum items are not changed. Every child must contain ck_HomeSave_Album.
		View v;
		CheckBox ckAlbum;
		//Set all Album checkbox from view group to be unchecked
		for(int i=0;i<viewGroup.getChildCount();i++){
			v = viewGroup.getChildAt(i);
			ckAlbum = (CheckBox) v.findViewById(R.id.ck_HomeSave_Album);
			if(ckAlbum.isChecked()){
				ckAlbum.setChecked(false);
			}
		}
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
