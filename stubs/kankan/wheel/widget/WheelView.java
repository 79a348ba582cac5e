/*
 * Replacement for the kankan wheel widget library (not served by any registry), written from this
 * app's calls: a vertical wheel that shows the current item between its neighbours. Dragging
 * moves one item per item height; changing listeners hear each move, scrolling listeners the
 * start and the end of a drag.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {
	private static final int VISIBLE_ITEMS = 3;
	private WheelViewAdapter mAdapter;
	private int mCurrentItem;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();
	private float mLastY;
	private boolean mScrolling;

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
	}

	public void setViewAdapter(WheelViewAdapter adapter) {
		mAdapter = adapter;
		mCurrentItem = 0;
		rebuild();
	}

	public WheelViewAdapter getViewAdapter() {
		return mAdapter;
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) return;
		index = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
		if (index == mCurrentItem) return;
		int old = mCurrentItem;
		mCurrentItem = index;
		rebuild();
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
			l.onChanged(this, old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	private void rebuild() {
		removeAllViews();
		if (mAdapter == null) return;
		int first = mCurrentItem - VISIBLE_ITEMS / 2;
		for (int i = first; i < first + VISIBLE_ITEMS; i++) {
			if (i < 0 || i >= mAdapter.getItemsCount()) {
				View empty = new View(getContext());
				addView(empty, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
				continue;
			}
			View item = mAdapter.getItem(i, null, this);
			item.setAlpha(i == mCurrentItem ? 1f : 0.4f);
			item.setBackgroundColor(i == mCurrentItem ? Color.argb(40, 0, 0, 0) : Color.TRANSPARENT);
			addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int itemHeight = Math.max(1, getHeight() / VISIBLE_ITEMS);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = event.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getY() - mLastY;
			if (Math.abs(dy) >= itemHeight) {
				if (!mScrolling) {
					mScrolling = true;
					for (OnWheelScrollListener l : mScrollingListeners) l.onScrollingStarted(this);
				}
				int steps = (int) (dy / itemHeight);
				mLastY += steps * itemHeight;
				setCurrentItem(mCurrentItem - steps);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mScrolling) {
				mScrolling = false;
				for (OnWheelScrollListener l : mScrollingListeners) l.onScrollingFinished(this);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// A tap above or below the middle picks the neighbour there.
				int row = (int) (event.getY() / itemHeight);
				setCurrentItem(mCurrentItem + row - VISIBLE_ITEMS / 2);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
