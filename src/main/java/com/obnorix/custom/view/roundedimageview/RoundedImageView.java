/*
 * Draws the image through a rounded-rectangle clip, rebuilt on each onDraw from the view's size
 * and mCornerRadius, then strokes the border over it; each setter stores its value and calls
 * invalidate.
 */
package com.obnorix.custom.view.roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView clipped to rounded corners, with an optional border.
 */
public class RoundedImageView extends ImageView {
	private float mCornerRadius;
	private float mBorderWidth;
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mClip = new Path();
	private final RectF mRect = new RectF();

	public RoundedImageView(Context context) {
		this(context, null);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBorderPaint.setStyle(Paint.Style.STROKE);
	}

	public void setCornerRadius(float radius) {
		mCornerRadius = radius;
		invalidate();
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
		invalidate();
	}

	public void setBorderWidth(float width) {
		mBorderWidth = width;
		mBorderPaint.setStrokeWidth(width);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(0, 0, getWidth(), getHeight());
		mClip.reset();
		mClip.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
		// save and restore limit the clip to the image, so the border below is drawn without it.
		canvas.save();
		canvas.clipPath(mClip);
		super.onDraw(canvas);
		canvas.restore();
		if (mBorderWidth > 0) {
			// A stroke is centred on its path, so insetting by half the width keeps the border
			// inside the view: a width of 4 shrinks the rectangle by 2 on each side. mRect is
			// reset at the start of each draw, so the inset does not build up.
			mRect.inset(mBorderWidth / 2, mBorderWidth / 2);
			canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mBorderPaint);
		}
	}
}
