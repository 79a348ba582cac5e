package com.obnorix.cropimage.touch;

import android.os.Build;
import android.view.MotionEvent;

/**
 * A MotionEvent seen as one pointer; wrap gives the multi-touch EclairMotionEvent where the
 * platform has several pointers.
 */
public class WrapMotionEvent {
	protected MotionEvent mEvent;

	protected WrapMotionEvent(MotionEvent event) {
		mEvent = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return Build.VERSION.SDK_INT >= 5 ? new EclairMotionEvent(event) : new WrapMotionEvent(event);
	}

	public int getAction() {
		return mEvent.getAction();
	}

	public float getX() {
		return mEvent.getX();
	}

	public float getY() {
		return mEvent.getY();
	}

	public float getX(int pointerIndex) {
		return getX();
	}

	public float getY(int pointerIndex) {
		return getY();
	}

	public int getPointerCount() {
		return 1;
	}

	public int getPointerId(int pointerIndex) {
		return 0;
	}
}
