/*
 * Keeps an entity's centre, per-axis scale, angle and the axis-aligned bounds they give, and reads
 * the display size from resources when it is built. setPos is the only shown code that changes
 * placement, and it refuses moves that would leave the entity nearly off screen. containsPoint
 * hit-tests against those bounds, and reload hands the current centre to the subclass's load.
 */
package org.lorlatix.multitouch.controller;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import org.lorlatix.multitouch.controller.MultiTouchController.PositionAndScale;

import java.io.Serializable;

/**
 * An object on the canvas that can be dragged, scaled and rotated: its centre, scale and angle
 * (radians), and the unrotated bounds they give.
 */
public abstract class MultiTouchEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Part of an entity, in px, that must stay on the display. */
	private static final float SCREEN_MARGIN = 100;

	protected boolean mFirstLoad = true;
	protected int mWidth, mHeight;
	protected int mDisplayWidth, mDisplayHeight;
	protected float mCenterX, mCenterY, mScaleX = 1, mScaleY = 1, mAngle;
	protected float mMinX, mMaxX, mMinY, mMaxY;
	protected float mScaleFactor;
	private boolean mIsFacebook;

	public MultiTouchEntity(Resources res) {
		getMetrics(res);
	}

	/**
	 * The larger side becomes the width in landscape and the height otherwise: a 1080x1920 report
	 * in landscape gives 1920 wide by 1080 high.
	 */
	protected void getMetrics(Resources res) {
		DisplayMetrics metrics = res.getDisplayMetrics();
		boolean landscape = res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		mDisplayWidth = landscape ? Math.max(metrics.widthPixels, metrics.heightPixels)
				: Math.min(metrics.widthPixels, metrics.heightPixels);
		mDisplayHeight = landscape ? Math.min(metrics.widthPixels, metrics.heightPixels)
				: Math.max(metrics.widthPixels, metrics.heightPixels);
	}

	/** Takes the scale pair or the single scale, and the angle, as the position asks. */
	public boolean setPos(PositionAndScale pos) {
		// A scale pair takes precedence over a single scale; with neither flag set, the current
		// scale is kept.
		float sx = pos.updateScaleXY ? pos.scaleX : pos.updateScale ? pos.scale : mScaleX;
		float sy = pos.updateScaleXY ? pos.scaleY : pos.updateScale ? pos.scale : mScaleY;
		float angle = pos.updateAngle ? pos.angle : mAngle;
		return setPos(pos.xOff, pos.yOff, sx, sy, angle);
	}

	/** Refuses a position that would leave less than a margin of the entity on the display. */
	protected boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle) {
		// mWidth / 2 is integer division, so an odd width loses half a pixel: width 101 at scale 2
		// gives 50 * 2 = 100.
		float ws = (mWidth / 2) * scaleX, hs = (mHeight / 2) * scaleY;
		float newMinX = centerX - ws, newMinY = centerY - hs, newMaxX = centerX + ws, newMaxY = centerY + hs;
		// A zero width, before a subclass sets its size, skips the check. Otherwise, on a 1080 px
		// wide display a new left edge past 980 is refused.
		if (mWidth > 0 && (newMinX > mDisplayWidth - SCREEN_MARGIN || newMaxX < SCREEN_MARGIN
				|| newMinY > mDisplayHeight - SCREEN_MARGIN || newMaxY < SCREEN_MARGIN)) {
			// A refused move changes none of the fields.
			return false;
		}
		mCenterX = centerX;
		mCenterY = centerY;
		mScaleX = scaleX;
		mScaleY = scaleY;
		mAngle = angle;
		mMinX = newMinX;
		mMinY = newMinY;
		mMaxX = newMaxX;
		mMaxY = newMaxY;
		return true;
	}

	public boolean containsPoint(float scrnX, float scrnY) {
		// The test includes the edges and ignores mAngle, so a rotated entity is hit-tested as if
		// unrotated.
		return scrnX >= mMinX && scrnX <= mMaxX && scrnY >= mMinY && scrnY <= mMaxY;
	}

	public void reload(Context context) {
		// Cleared before load runs, so the subclass can tell a reload from the first load.
		mFirstLoad = false;
		load(context, mCenterX, mCenterY);
	}

	public abstract void draw(Canvas canvas);

	public abstract void load(Context context, float startMidX, float startMidY);

	public abstract void loadMulti(Context context, float translate);

	public abstract void unload();

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public float getCenterX() {
		return mCenterX;
	}

	public float getCenterY() {
		return mCenterY;
	}

	public float getScaleX() {
		return mScaleX;
	}

	public float getScaleY() {
		return mScaleY;
	}

	public float getAngle() {
		return mAngle;
	}

	public float getMinX() {
		return mMinX;
	}

	public float getMaxX() {
		return mMaxX;
	}

	public float getMinY() {
		return mMinY;
	}

	public float getMaxY() {
		return mMaxY;
	}

	public boolean getIsFacebook() {
		return mIsFacebook;
	}
}
