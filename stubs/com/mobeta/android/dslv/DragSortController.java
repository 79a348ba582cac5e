/*
 * Replacement for the DragSortListView library (not served by any registry), written from this
 * app's calls. A touch that starts on a row's drag handle picks the row up; the row follows the
 * finger (it is drawn faded while it moves) and is dropped at the row under the finger.
 */
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {
	public static final int ON_DOWN = 0;

	private final DragSortListView mListView;
	private int mDragHandleId;
	private boolean mSortEnabled = true;
	private int mDragInitMode = ON_DOWN;
	private int mFromPosition = -1;
	private View mDraggedRow;

	public DragSortController(DragSortListView listView) {
		mListView = listView;
	}

	public void setDragHandleId(int id) {
		mDragHandleId = id;
	}

	/**
	 * This stub ignores the flag, so no gesture ever removes a row, while the library then lets a
	 * fling or click remove it.
	 */
	public void setRemoveEnabled(boolean enabled) {
	}

	public void setSortEnabled(boolean enabled) {
		mSortEnabled = enabled;
	}

	public void setDragInitMode(int mode) {
		mDragInitMode = mode;
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		if (!mListView.isDragEnabled() || !mSortEnabled) return false;
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int position = mListView.pointToPosition(x, y);
			if (position == DragSortListView.INVALID_POSITION) return false;
			View row = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
			View handle = row == null ? null : row.findViewById(mDragHandleId);
			if (handle == null || handle.getVisibility() != View.VISIBLE || !hit(handle, row, x, y)) return false;
			mFromPosition = position;
			mDraggedRow = row;
			row.setAlpha(0.5f);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (mFromPosition < 0) return false;
			// Only the picked-up row moves here, while the library slides the other rows aside as
			// the drag goes on.
			mDraggedRow.setTranslationY(y - (mDraggedRow.getTop() + mDraggedRow.getHeight() / 2f));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mFromPosition < 0) return false;
			mDraggedRow.setAlpha(1f);
			mDraggedRow.setTranslationY(0);
			int to = mListView.pointToPosition(x, y);
			if (to == DragSortListView.INVALID_POSITION) {
				to = y < 0 ? mListView.getFirstVisiblePosition() : mListView.getLastVisiblePosition();
			}
			int from = mFromPosition;
			mFromPosition = -1;
			mDraggedRow = null;
			if (ev.getAction() == MotionEvent.ACTION_UP) mListView.drop(from, to);
			return true;
		}
		return false;
	}

	private static boolean hit(View handle, View row, int x, int y) {
		Rect r = new Rect();
		handle.getHitRect(r);
		for (View p = (View) handle.getParent(); p != row && p != null; p = (View) p.getParent()) {
			r.offset(p.getLeft(), p.getTop());
		}
		r.offset(row.getLeft(), row.getTop());
		return r.contains(x, y);
	}
}
