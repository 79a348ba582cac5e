/*
 * Decides for each gesture whether the scroll view takes the touch: it stores the down point, and
 * while the drag moves more sideways than vertically it refuses to intercept, so the child keeps
 * the events.
 */
package com.obnorix.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that takes only vertical drags, leaving sideways swipes to the pager inside it.
 */
public class VerticalScrollView extends ScrollView {
	private float mDownX, mDownY;

	public VerticalScrollView(Context context) {
		super(context);
	}

	public VerticalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			// The super call lets ScrollView record its own start point, but false is returned so
			// the children still receive the start of the gesture.
			super.onInterceptTouchEvent(ev);
			return false;
		case MotionEvent.ACTION_MOVE:
			// Example: a move of 30 px across and 10 px down from the down point returns false,
			// while 10 across and 30 down is left to ScrollView's own check.
			if (Math.abs(ev.getX() - mDownX) > Math.abs(ev.getY() - mDownY)) {
				return false;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
