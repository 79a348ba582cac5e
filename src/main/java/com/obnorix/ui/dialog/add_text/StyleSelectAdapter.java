package com.obnorix.ui.dialog.add_text;

import android.content.Context;
import android.widget.TextView;

import com.obnorix.ui.dialog.add_text.AddTextDialogFragment.StyleItem;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Style names of one font for the style wheel, each shown in its own face.
 */
public class StyleSelectAdapter extends AbstractWheelTextAdapter {
	private final StyleItem[] mItems;

	public StyleSelectAdapter(Context context, StyleItem[] items) {
		super(context);
		mItems = items;
	}

	@Override
	public int getItemsCount() {
		return mItems.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		return mItems[index].getName();
	}

	@Override
	protected void configureTextView(TextView view, int index) {
		view.setTypeface(mItems[index].getTf());
	}
}
