/*
 * Adapter for a list of FontStyle rows. Each row shows the style's name drawn in that style's own
 * typeface at a fixed size. The row whose name equals the stored selected name gets a visible
 * check icon and the selected background; every other row gets the plain background.
 * setFontStyleSelected only stores the name, so rows already on screen show the change only when
 * getView runs again for them.
 */
package com.obnorix.ui.dialog.add_text;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnorix.R;
import com.obnorix.ui.dialog.add_text.AddTextDialogFragment.FontStyle;

import java.util.ArrayList;

public class FontStyleAdapter extends ArrayAdapter<FontStyle> {
	
	private ArrayList<FontStyle> mFontStyles;
	private int mResourceItem;
	private Context mContext;
	
	private String mFontStyleSelected;

	public FontStyleAdapter(Context context, int resource, ArrayList<FontStyle> objects) {
		super(context, resource, objects);
		mFontStyles = objects;
		mResourceItem = resource;
		mContext = context;
	}

	@Override
	public FontStyle getItem(int position) {
		// Reads from the same list that was passed to super, so it matches what ArrayAdapter
		// counts.
		return mFontStyles.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if(v == null) {
			// The cast requires the context to be an Activity; any other Context throws
			// ClassCastException here.
			LayoutInflater li = ((Activity) mContext).getLayoutInflater();
			v = li.inflate(mResourceItem, parent, false);
		}
		
		FontStyle fontStyle = mFontStyles.get(position);
		
		TextView tvFontStyleName = (TextView) v.findViewById(R.id.tvFontStyleName);
		tvFontStyleName.setText(fontStyle.getName());
		tvFontStyleName.setTypeface(fontStyle.getStyle().getTf());
		// setTextSize(float) uses scaled pixels, so this is 20sp.
		tvFontStyleName.setTextSize(20);
		ImageView ivChecked = (ImageView) v.findViewById(R.id.ivChecked);
		// Both branches set the icon visibility and the background, because a recycled convertView
		// would otherwise keep a previous row's selection look. A null selected name matches no
		// row.
		if (fontStyle.getName().equals(mFontStyleSelected)) {
			ivChecked.setVisibility(View.VISIBLE);
			v.setBackgroundResource(R.drawable.edit_font_bg_item_selected);
		} else {
			ivChecked.setVisibility(View.INVISIBLE);
			v.setBackgroundResource(R.drawable.edit_font_bg_item);
		}
		
		return v;
	}

	public void setFontStyleSelected(String fontStyleSelected) {
		this.mFontStyleSelected = fontStyleSelected;
	}
	
}
