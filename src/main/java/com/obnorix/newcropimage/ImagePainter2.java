/*
 * An ImageView on which the user traces a freehand outline with one finger and then cuts the image
 * along it. Touch events add points to a shared list, fill gaps between them with interpolated
 * points, and extend a red Path. They also rebuild a zoomed circular magnifier and the outline
 * points that fall inside it, which onDraw hands to the GlassLayout. setClipImageActivity must run
 * before any touch or draw, because it supplies the activity, glass layout, Paint and Path;
 * createZoomBitmap must run before the magnifier can show image content. cropImage and
 * previewImage1 turn the point list into an alpha mask over the drawable's bitmap.
 */
package com.obnorix.newcropimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obnorix.R;
import com.obnorix.cropimage.GlassLayout;
import com.obnorix.cropimage.Point;
import com.obnorix.custom.ALog;

import java.util.ArrayList;

public class ImagePainter2 extends ImageView {

	/**
	 * Outline points in view coordinates, in touch order, including interpolated fill points; read
	 * by onDraw, the magnifier mapping and both crop methods.
	 */
	private ArrayList<Point> mPointList = new ArrayList<Point>();
	/**
	 * Outline points mapped into magnifier coordinates, rebuilt on every down or move event by
	 * getCameraPointList.
	 */
	private ArrayList<Point> mCameraPointList = new ArrayList<Point>();

	private Paint mPaint;
	private Path mPath;
	/**
	 * Touches are consumed and recorded only while this is true; onDraw turns it off once drawing
	 * has ended, and clear does not turn it back on.
	 */
	private boolean mFingerDrawingMode = true;
	private boolean mEndDrawing = false;
	private boolean mOnDraw = false;
	/**
	 * The first down uses moveTo and later downs use lineTo, so separate strokes join into one
	 * connected path; clear resets it.
	 */
	private boolean mFirstTouch = true;

	// glass attributes
	private static final int RADIUS = 70;

	/**
	 * Magnifier image, recycled and rebuilt on each down or move, then recycled and nulled on any
	 * other action.
	 */
	private Bitmap mCameraBitmap;
	/**
	 * Magnifier radius in pixels, RADIUS scaled by screen density; for example, density 2 gives
	 * 140.
	 */
	private int mCircleRadius = 0;
	/**
	 * Top-left corner of the magnifier in view coordinates, set by setCameraPosition.
	 */
	private int mCameraY = 0;
	private int mCameraX = 0;

	// bitmap and scale attributes
	public static final float ZOOM_RATIO = 1.5f;
	/**
	 * Gap in pixels between the finger and the bottom of the magnifier; it is also part of the
	 * marker point in mCameraPointList.
	 */
	public static final float OFFSET_RADIUS = 10.0f;
	/**
	 * Source image scaled by ZOOM_RATIO, from which the magnifier samples.
	 */
	private Bitmap mZoomBitmap;
	private int mOffsetY; // top image offset

	private CropImageActivity2 mClipImageActivity = null;
	private GlassLayout mGlassLayout;

	public ImagePainter2(Context context) {
		super(context);
		this.setOnTouchListener(mTouchListener);
	}

	public ImagePainter2(Context context, AttributeSet attrs) {

		super(context, attrs);
		this.setOnTouchListener(mTouchListener);
	}

	public ImagePainter2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setOnTouchListener(mTouchListener);
	}

	/**
	 * Example: density 1.5 gives mCircleRadius = (int)(70 * 1.5) = 105.
	 */
	public void setClipImageActivity(CropImageActivity2 pActivity) {
		mClipImageActivity = pActivity;
		mGlassLayout = mClipImageActivity.getGlassLayout();
		final float density = this.getResources().getDisplayMetrics().density;
		ALog.i("Density", density + "_");
		mCircleRadius = (int) (RADIUS * density);

		mPaint = new Paint();
		mPath = new Path();
	}

	public void setImagePainterTouchListener() {
		this.setOnTouchListener(mTouchListener);
	}

	/**
	 * Returns the live list, so changes by the caller affect drawing and cropping.
	 */
	public ArrayList<Point> getPointList() {
		return mPointList;
	}

	/**
	 * Scales the image by 1.5 and centres the unscaled image in the view to get the glass offsets.
	 * Example: a 400x300 image in a 480x800 view gives a 600x450 zoom bitmap, offsetX 40 and
	 * mOffsetY 250. offsetX is clamped to zero, but mOffsetY can go negative. On OutOfMemoryError,
	 * both the assignment and the offset update are skipped.
	 */
	public synchronized void createZoomBitmap(Bitmap pOriginBitmap) {
		try {
			mZoomBitmap = Bitmap.createScaledBitmap(pOriginBitmap,
					(int) (pOriginBitmap.getWidth() * ZOOM_RATIO),
					(int) (pOriginBitmap.getHeight() * ZOOM_RATIO), true);
			int[] z = mClipImageActivity.getImagePainterDimension();
			int offsetX = (z[0] - pOriginBitmap.getWidth()) / 2;
			if (offsetX < 0)
				offsetX = 0;
			mOffsetY = (z[1] - pOriginBitmap.getHeight()) / 2;
			mGlassLayout.setOffset(offsetX, mOffsetY);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the given list itself, not a copy. A null or empty list leaves the buttons and
	 * thumbnails as they are.
	 */
	public void setPointList(ArrayList<Point> pointList) {
		this.mPointList = pointList;
		if ((null != this.mPointList) && this.mPointList.size() > 0) {
			mClipImageActivity.setTextForCancelButton(mClipImageActivity
					.getString(R.string.clear_text));
			mClipImageActivity.showDoneBtn();
			mClipImageActivity.hideAllThumbnails();
		}
	}

	public void setEndDrawing(boolean pBool) {
		mEndDrawing = pBool;
		// Redraws so that onDraw closes the path back to the first point.
		this.invalidate();
	}

	public boolean getEndDrawing() {
		return mEndDrawing;
	}

	public void setFingerDrawingMode(boolean pFingerDrawing) {
		mFingerDrawingMode = pFingerDrawing;
	}

	public boolean isFingerDrawingMode() {
		return mFingerDrawingMode;
	}

	private OnTouchListener mTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// When not in drawing mode, returns false so that the event is not consumed.
			if (mFingerDrawingMode) {
				Point p;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mClipImageActivity.showDoneBtn();
					mOnDraw = true;
					mClipImageActivity.setTextForCancelButton(mClipImageActivity
							.getString(R.string.clear_text));
					mEndDrawing = false;

					mClipImageActivity.hideAllThumbnails();

					p = new Point(event.getX(), event.getY());
					// Fills the gap from the last recorded point so that neighbouring points are
					// about one pixel apart along the major axis; on a new down event this also
					// joins the new stroke to the end of the previous one.
					if (!mPointList.isEmpty()) {
						Point lastPoint = mPointList.get(mPointList.size() - 1);
						mPointList.addAll(getPointsBetween2Point(lastPoint, p));
					}
					mPointList.add(p);
					// The old magnifier bitmap is recycled before being replaced, so that one is
					// not leaked per event.
					if (mCameraBitmap != null)
						mCameraBitmap.recycle();
					mCameraBitmap = createCircleCameraBitmap((int) event.getX(),
							(int) event.getY(), mCircleRadius);
					getCameraPointList((int) event.getX(), (int) event.getY(), mCircleRadius);

					if (mFirstTouch) {
						mPath.moveTo(event.getX(), event.getY());
						mFirstTouch = false;
					} else {
						mPath.lineTo(event.getX(), event.getY());
					}
					invalidate();
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					p = new Point(event.getX(), event.getY());
					if (!mPointList.isEmpty()) {
						Point lastPoint = mPointList.get(mPointList.size() - 1);
						mPointList.addAll(getPointsBetween2Point(lastPoint, p));
					}
					mPointList.add(p);
					if (mCameraBitmap != null)
						mCameraBitmap.recycle();
					mCameraBitmap = createCircleCameraBitmap((int) event.getX(),
							(int) event.getY(), mCircleRadius);
					getCameraPointList((int) event.getX(), (int) event.getY(), mCircleRadius);
					mPath.lineTo(event.getX(), event.getY());
					invalidate();
				} else {
					if (mCameraBitmap != null) {
						mCameraBitmap.recycle();
						mCameraBitmap = null;
					}
					mOnDraw = false;
					invalidate();
				}
				return true;
			}

			return false;
		}
	};

	/**
	 * Returns the points on the straight line between p1 and p2, stepping one
	 * pixel along the longer axis.
	 */
	public ArrayList<Point> getPointsBetween2Point(Point p1, Point p2) {
		ArrayList<Point> result = new ArrayList<Point>();

		// Steps along x when the x distance is larger, otherwise along y, so ties use the y
		// branch. Example: p1=(10,0) and p2=(14,2) give (11,0.5), (12,1), (13,1.5). Reversed,
		// p1=(14,2) and p2=(10,0) give x=14, 13, 12, 11, because the descending loops start at
		// p1's own truncated coordinate. Identical points give an empty list.
		if (Math.abs(p1.x - p2.x) > Math.abs(p1.y - p2.y)) {
			if (p1.x > p2.x) {
				for (int j = (int) p1.x; j > p2.x; j--) {
					result.add(new Point(j, getYOfPath(p1, p2, j)));
				}
			} else {
				for (int j = (int) (p1.x + 1); j < p2.x; j++) {
					result.add(new Point(j, getYOfPath(p1, p2, j)));
				}
			}
		} else {
			if (p1.y > p2.y) {
				for (int i = (int) p1.y; i > p2.y; i--) {
					result.add(new Point(getXOfPath(p1, p2, i), i));
				}
			} else {
				for (int i = (int) (p1.y + 1); i < p2.y; i++) {
					result.add(new Point(getXOfPath(p1, p2, i), i));
				}
			}
		}
		return result;
	}

	/**
	 * Solves the line x = a*y + b through both points. Example: p1=(0,0), p2=(4,8) gives a=0.5,
	 * b=0, so y=6 yields 3. When both y values are equal, it returns p1.x.
	 */
	public float getXOfPath(Point p1, Point p2, float y) {
		float result, a, b;
		if (p1.y != p2.y) {
			a = (p2.x - p1.x) / (p2.y - p1.y);
			b = p1.x - a * p1.y;
			result = a * y + b;
		} else {
			result = p1.x;
		}
		return result;
	}

	/**
	 * Same as getXOfPath with the axes swapped; when both x values are equal, it returns p1.y.
	 */
	public float getYOfPath(Point p1, Point p2, float x) {
		float result, a, b;
		if (p1.x != p2.x) {
			a = (p2.y - p1.y) / (p2.x - p1.x);
			b = p1.y - a * p1.x;
			result = a * x + b;
		} else {
			result = p1.y;
		}
		return result;
	}

	private void setCameraPosition(float x, float y) {
		// Places the magnifier centred above the finger with an OFFSET_RADIUS gap. Example: r=140
		// and y=200 give 200-280-10 = -90. With mOffsetY 250 that is kept, since -90+250 > 0; with
		// mOffsetY 0 it is clamped to 0. Only the vertical position is clamped.
		mCameraY = (int) (y - mCircleRadius * 2 - OFFSET_RADIUS);
		if (mCameraY + mOffsetY <= 0)
			mCameraY = -mOffsetY;

		mCameraX = (int) (x - mCircleRadius);
	}

	/**
	 * Returns null when the radius is not positive or the bitmap cannot be allocated.
	 */
	protected Bitmap createCircleCameraBitmap(int x, int y, int circleRadius) {
		Bitmap output;
		if (circleRadius <= 0)
			return null;

		long tempTime = System.currentTimeMillis();
		setCameraPosition(x, y);

		// Moves the touch point into zoom-bitmap coordinates and takes a 2r square around it, so
		// the magnifier shows a circle of r/1.5 view pixels enlarged 1.5 times. Example: touch
		// (100,200) with r=140 gives centre (150,300) and source rect (10,160)-(290,440).
		x = (int) (x * ZOOM_RATIO);
		y = (int) (y * ZOOM_RATIO);

		int left = x - circleRadius;
		int right = x + circleRadius;
		int top = y - circleRadius;
		int bottom = y + circleRadius;

		Rect srcRect = new Rect(left, top, right, bottom);

		int width = circleRadius * 2;
		int height = circleRadius * 2;

		try {
			output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return null;
		}

		Canvas canvas = new Canvas(output);
		canvas.drawARGB(0, 0, 0, 0);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(this.getResources().getColor(R.color.clip_background));

		// The filled circle sets the alpha that SRC_IN keeps next, so the zoomed image appears
		// only inside the circle and the corners stay transparent.
		canvas.drawCircle(circleRadius, circleRadius, circleRadius, paint);

		// construct mask
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		
		// Without a zoom bitmap, the magnifier is only the plain background-coloured circle.
		if (mZoomBitmap != null)
			canvas.drawBitmap(mZoomBitmap, srcRect,
					new Rect(0, 0, output.getWidth(), output.getHeight()), paint);

		Path path = new Path();
		path.moveTo(circleRadius, circleRadius);
		path.lineTo(0, circleRadius);
		canvas.drawPath(path, paint);

		ALog.i("Create bitmap time", System.currentTimeMillis() - tempTime + " ms___");
		return output;
	}
	
	/**
	 * Compares squared distances, so no square root is needed; points exactly on the edge count as
	 * outside.
	 */
	private boolean insideCircle(float px, float py, float cx, float cy, float r) {
		double condition = ((px - cx) * (px - cx) + (py - cy) * (py - cy));
		return (condition < r * r);
	}

	/**
	 * Keeps only the points that the magnifier shows, meaning points inside the view and within
	 * r/ZOOM_RATIO of the finger. Each one is mapped to mCameraX + r + dx*1.5 (and likewise for
	 * y). Example: r=140, mCameraX=0, with a point 10 px right of the finger, gives x=155.
	 */
	public void getCameraPointList(int x, int y, int circleRadius) {
		long tempTime = System.currentTimeMillis();
		mCameraPointList.clear();
		for (Point p : mPointList) {
			// A run of points that are off-view or outside the circle becomes a single marker (-r,
			// -r - OFFSET_RADIUS); runs at the start of the list add nothing, because the list is
			// still empty.
			if (p.x < 0 || p.y < 0 || p.x > this.getWidth() || p.y > this.getHeight()) {
				if (!mCameraPointList.isEmpty()) {
					Point lastPoint = mCameraPointList.get(mCameraPointList.size() - 1);
					if (lastPoint.x == -mCircleRadius && lastPoint.y == (-mCircleRadius - OFFSET_RADIUS)) {
						continue;
					}
					mCameraPointList.add(new Point(-mCircleRadius, (-mCircleRadius - OFFSET_RADIUS)));
				}
			} else if (insideCircle(p.x, p.y, x, y, circleRadius / ZOOM_RATIO)) {
				Point cPoint = new Point(mCameraX + circleRadius + (p.x - x) * ZOOM_RATIO, mCameraY + circleRadius
						+ (p.y - y) * ZOOM_RATIO);
				mCameraPointList.add(cPoint);
			}  else {
				if (!mCameraPointList.isEmpty()) {
					Point lastPoint = mCameraPointList.get(mCameraPointList.size() - 1);
					if (lastPoint.x == -mCircleRadius && lastPoint.y == (-mCircleRadius - OFFSET_RADIUS)) {
						continue;
					}
					mCameraPointList.add(new Point(-mCircleRadius, -mCircleRadius - OFFSET_RADIUS));
				}
			}
		}
		
		ALog.i("get camerapoint list time ", System.currentTimeMillis() - tempTime + " ms___");
	}

	/**
	 * Clears only the outline and path; mCameraPointList, mEndDrawing and the drawing mode keep
	 * their values.
	 */
	public void clear() {
		mPointList.clear();
		mPath.reset();
		mFirstTouch = true;
		invalidate();
	}

	public Bitmap cropImage() {
		if (!mPointList.isEmpty()) {
			// Requires the drawable to be a BitmapDrawable, or the cast throws.
			Bitmap mainImage = ((BitmapDrawable) this.getDrawable())
					.getBitmap();
			Rect mMaskRect = new Rect();
			mMaskRect.top = Integer.MAX_VALUE;
			mMaskRect.bottom = -1;
			mMaskRect.left = Integer.MAX_VALUE;
			mMaskRect.right = -1;
			// Bounding box of the outline, clamped to the view size and then used as the source
			// rectangle in the bitmap's own pixels.
			for (Point p : mPointList) {
				if (p.x < mMaskRect.left) {
					mMaskRect.left = (int) p.x;
				}
				if (p.x > mMaskRect.right) {
					mMaskRect.right = (int) p.x;
				}
				if (p.y < mMaskRect.top) {
					mMaskRect.top = (int) p.y;
				}
				if (p.y > mMaskRect.bottom) {
					mMaskRect.bottom = (int) p.y;
				}
			}

			// take the rectangle
			mMaskRect.left = Math.max(mMaskRect.left, 0);
			mMaskRect.top = Math.max(mMaskRect.top, 0);
			mMaskRect.right = Math.min(mMaskRect.right, this.getWidth());
			mMaskRect.bottom = Math.min(mMaskRect.bottom, this.getHeight());

			ALog.d("MaskRect", "top=" + mMaskRect.top + ", left = "
					+ mMaskRect.left + ", bottom = " + mMaskRect.bottom
					+ ", right = " + mMaskRect.right);

			// Inclusive size: points spanning x 10..50 and y 20..80 give a 41x61 bitmap.
			Bitmap bitmap = Bitmap.createBitmap(mMaskRect.right - mMaskRect.left + 1,
					mMaskRect.bottom - mMaskRect.top + 1,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			canvas.drawBitmap(mainImage, mMaskRect, new Rect(0, 0,
					bitmap.getWidth(), bitmap.getHeight()), new Paint());

			// construct mask
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.BLACK);
			Path path = new Path();

			// Points are shifted by the box origin so that the path lines up with the copied
			// region at (0,0); filling the open path closes it back to the first point.
			for (int i = 0; i < mPointList.size(); i++) {
				if (i == 0) {
					path.moveTo(mPointList.get(i).x - mMaskRect.left,
							mPointList.get(i).y - mMaskRect.top);
				} else {
					path.lineTo(mPointList.get(i).x - mMaskRect.left,
							mPointList.get(i).y - mMaskRect.top);
				}
			}

			Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);

			canvas.setBitmap(mask);
			canvas.drawPath(path, paint);
			canvas.save();
			canvas.clipPath(path);

			canvas.restore();
			canvas.setBitmap(bitmap);

			paint.setFilterBitmap(true);
			// DST_IN keeps each copied pixel only where the mask has alpha, so everything outside
			// the outline becomes transparent.
			paint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(mask, 0, 0, paint);
			paint.setXfermode(null);
			mask.recycle();
			return bitmap;
		}
		return null;
	}

	// Create image masked by the path; outside the path stays transparent
	public Bitmap previewImage1() {
		if (!mPointList.isEmpty()) {
			Bitmap mainImage = ((BitmapDrawable) this.getDrawable())
					.getBitmap();
			Rect mMaskRect = new Rect();
			mMaskRect.top = Integer.MAX_VALUE;
			mMaskRect.bottom = -1;
			mMaskRect.left = Integer.MAX_VALUE;
			mMaskRect.right = -1;
			for (Point p : mPointList) {
				if (p.x < mMaskRect.left) {
					mMaskRect.left = (int) p.x;
				}
				if (p.x > mMaskRect.right) {
					mMaskRect.right = (int) p.x;
				}
				if (p.y < mMaskRect.top) {
					mMaskRect.top = (int) p.y;
				}
				if (p.y > mMaskRect.bottom) {
					mMaskRect.bottom = (int) p.y;
				}
			}

			// take the rectangle
			mMaskRect.left = Math.max(mMaskRect.left, 0);
			mMaskRect.top = Math.max(mMaskRect.top, 0);
			mMaskRect.right = Math.min(mMaskRect.right,
					this.getWidth());
			mMaskRect.bottom = Math.min(mMaskRect.bottom,
					this.getHeight());

			ALog.d("MaskRect", "top=" + mMaskRect.top + ", left = " + mMaskRect.left + ", bottom = " + mMaskRect.bottom
					+ ", right = " + mMaskRect.right);

			// Unlike cropImage, the output has the full image size, and the box region is copied
			// to the top-left corner at width and height right-left and bottom-top.
			Bitmap bitmap = Bitmap.createBitmap(mainImage.getWidth(), mainImage.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawBitmap(mainImage, mMaskRect, new Rect(0, 0,
					mMaskRect.width(), mMaskRect.height()), new Paint());

			// construct mask
			Bitmap mask = Bitmap.createBitmap(bitmap.getWidth(),
					bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			canvas.setBitmap(mask);
			// make the background of mask become transparent
			for (int i = 0; i < bitmap.getWidth(); i++) {
				for (int j = 0; j < bitmap.getHeight(); j++) {
					mask.setPixel(i, j, Color.TRANSPARENT);
				}
			}

			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.BLACK);
			Path path = new Path();

			for (int i = 0; i < mPointList.size(); i++) {
				if (i == 0) {
					path.moveTo((mPointList.get(i).x - mMaskRect.left),
							(mPointList.get(i).y - mMaskRect.top));
				} else {
					path.lineTo((mPointList.get(i).x - mMaskRect.left), (mPointList
							.get(i).y - mMaskRect.top));
				}
			}

			canvas.drawPath(path, paint);
			canvas.save();
			canvas.clipPath(path);

			canvas.restore();
			canvas.setBitmap(bitmap);

			paint.setFilterBitmap(true);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			canvas.drawBitmap(mask, 0, 0, paint);
			paint.setXfermode(null);
			mask.recycle();

			return bitmap;
		}
		return null;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		ALog.i("On draw", "point list :" + mPointList.size());

		if (!mPointList.isEmpty()) {

			long tempTime = System.currentTimeMillis();

			mPaint.setColor(Color.RED);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
			mPaint.setAntiAlias(true);

			// While mEndDrawing is true, every redraw adds another segment back to the first point
			// and ends touch drawing.
			if (mEndDrawing) {
				// close the path back to its first point
				mPath.lineTo(mPointList.get(0).x, mPointList.get(0).y);
				mFingerDrawingMode = false;
			}

			mPaint.setColor(Color.RED);
			canvas.drawPath(mPath, mPaint);

			// pass the magnifier bitmap and its points to the glass layout
			if (mCameraBitmap != null) {
				mPaint.setColor(Color.BLACK);
				mPaint.setAntiAlias(true);
				mGlassLayout.setOnDraw(true);
				mGlassLayout.setFields(mCameraX, mCameraY, mCircleRadius, mPaint,
						mCameraBitmap, mCameraPointList);

				if (mEndDrawing) {
					mGlassLayout.setEndDrawing(mEndDrawing);
					mFingerDrawingMode = false;
				}
			} else {
				mGlassLayout.setOnDraw(false);
			}
			
			ALog.i("draw time", System.currentTimeMillis() - tempTime + " __");
		}
	}
}
