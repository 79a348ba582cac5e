package com.obnorix.custom.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that fits the view and can be pinch-zoomed (up to MAX_SCALE) and panned. The listener
 * hears onZoom when the image is zoomed in, and onDragToBorder when it is back at its fitted size
 * or panned against an edge. Every touch is also given to the gesture detector, if any.
 */
public class TouchImageView extends ImageView {
	private static final float MAX_SCALE = 4f;

	public interface DragEventListener {
		void onDragToBorder();

		void onZoom();
	}

	private final GestureDetector mDetector;
	private final ScaleGestureDetector mScaleDetector;
	private final Matrix mMatrix = new Matrix();
	private float mScale = 1f;
	private float mLastX, mLastY;
	private DragEventListener mDragEventListener;

	public TouchImageView(Context context, GestureDetector detector) {
		super(context);
		mDetector = detector;
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				float factor = Math.max(1f / mScale, Math.min(d.getScaleFactor(), MAX_SCALE / mScale));
				mScale *= factor;
				mMatrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
				settle();
				return true;
			}
		});
	}

	public void setDragEventListener(DragEventListener listener) {
		mDragEventListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	/** Shows the whole image, centred. */
	private void fit() {
		Drawable d = getDrawable();
		mScale = 1f;
		if (d == null || getWidth() == 0 || d.getIntrinsicWidth() <= 0) return;
		mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(mMatrix);
	}

	/** Keeps the image against the view's edges, or centred where it is smaller; tells the listener. */
	private void settle() {
		Drawable d = getDrawable();
		if (d == null) return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(r);
		float dx = r.width() <= getWidth() ? getWidth() / 2f - r.centerX() : r.left > 0 ? -r.left : r.right < getWidth() ? getWidth() - r.right : 0;
		float dy = r.height() <= getHeight() ? getHeight() / 2f - r.centerY() : r.top > 0 ? -r.top : r.bottom < getHeight() ? getHeight() - r.bottom : 0;
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
		if (mDragEventListener != null) {
			if (mScale <= 1.01f || dx != 0) {
				mDragEventListener.onDragToBorder();
			} else {
				mDragEventListener.onZoom();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDetector != null) mDetector.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mScaleDetector.isInProgress() && mScale > 1.01f) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				settle();
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		}
		return true;
	}
}
