/*
 * Gives the wheel each FontItem's name as its text and, when the item has at least one style, sets
 * the row's typeface to the first style's, so each name is shown in its own font.
 */
package com.obnorix.ui.dialog.add_text;

import android.content.Context;
import android.widget.TextView;

import com.obnorix.ui.dialog.add_text.AddTextDialogFragment.FontItem;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * Font names for the font wheel, each shown in its first style.
 */
public class FontSelectAdapter extends AbstractWheelTextAdapter {
	private final FontItem[] mItems;

	public FontSelectAdapter(Context context, FontItem[] items) {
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
		// An item with no styles keeps the view's current typeface.
		if (!mItems[index].getStyles().isEmpty()) {
			view.setTypeface(mItems[index].getStyles().get(0).getTf());
		}
	}
}
