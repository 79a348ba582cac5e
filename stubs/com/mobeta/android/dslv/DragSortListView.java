/*
 * Replacement for the DragSortListView library (not served by any registry), written from this
 * app's calls: a ListView whose rows can be dragged to a new place. The drag itself is run by the
 * DragSortController set as its float view manager and touch listener; the drop listener hears
 * the adapter positions it was dragged from and dropped at.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface FloatViewManager {
	}

	private DropListener mDropListener;
	private FloatViewManager mFloatViewManager;
	private boolean mDragEnabled = true;

	public DragSortListView(Context context) {
		super(context);
	}

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDropListener(DropListener listener) {
		mDropListener = listener;
	}

	public void setFloatViewManager(FloatViewManager manager) {
		mFloatViewManager = manager;
	}

	public void setDragEnabled(boolean enabled) {
		mDragEnabled = enabled;
	}

	public boolean isDragEnabled() {
		return mDragEnabled;
	}

	/** Ends a drag: from and to are list positions; the drop listener hears adapter positions. */
	void drop(int fromPosition, int toPosition) {
		int count = getCount() - getHeaderViewsCount() - getFooterViewsCount();
		int from = fromPosition - getHeaderViewsCount();
		int to = Math.max(0, Math.min(toPosition - getHeaderViewsCount(), count - 1));
		if (mDropListener != null && from >= 0 && from < count) {
			mDropListener.drop(from, to);
		}
	}
}
