/*
 * Lets one flag gate both touch paths of a ScrollView: while mEnableScrolling is false, the view
 * neither intercepts touches from its children nor handles them itself.
 */
package com.obnorix.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView whose scrolling can be switched off.
 */
public class CustomScrollView extends ScrollView {
	private boolean mEnableScrolling = true;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnableScrolling(boolean enableScrolling) {
		mEnableScrolling = enableScrolling;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The && short-circuits, so with scrolling off the ScrollView never sees the event and
		// keeps no drag state from it.
		return mEnableScrolling && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mEnableScrolling && super.onTouchEvent(ev);
	}
}
