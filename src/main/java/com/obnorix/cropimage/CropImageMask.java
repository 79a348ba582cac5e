/*
 * Lets the user drag, pinch-scale and twist a source image inside the activity's image painter,
 * and trims fully transparent borders from bitmaps. One touch listener saves a copy of the matrix
 * and a start point when a gesture begins. On each move it rebuilds the live matrix from that copy
 * plus a translation, or plus a scale about the two-finger midpoint and a rotation about the view
 * centre, then pushes it to the touched view. The total scale is tracked separately so getScale
 * can report it. The layout helpers centre the source bitmap in the enclosing RelativeLayout, by
 * margins or by a matrix translate, and need the layout measured and a source bitmap set.
 */
package com.obnorix.cropimage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnorix.R;
import com.obnorix.cropimage.touch.WrapMotionEvent;
import com.obnorix.custom.ALog;
import com.obnorix.ui.CropImageActivity;
import com.obnorix.utils.SessionData;

public class CropImageMask {
	
	/**
	 * mMatrix is the live matrix given to the view; mSavedMatrix is a snapshot taken when a
	 * gesture starts, so each move reapplies the whole change since the gesture began instead of
	 * adding up per-event steps.
	 */
	private Matrix mMatrix = new Matrix();
	private Matrix mSavedMatrix = new Matrix();

	// we can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * Chooses how ACTION_MOVE reads the pointers; in NONE, moves are ignored.
	 */
	private int mMode = NONE;

	// remember some things for zooming
	private PointF mStart = new PointF();
	private PointF mMid = new PointF();
	private CropImageActivity mActivity;

	/**
	 * Finger spacing when the second pointer went down; the zoom ratio is the current spacing
	 * divided by this.
	 */
	private float mOldDist = 1f;
	/**
	 * Non-null only during a pinch that passed the 10 px threshold, and its presence turns on
	 * rotation during moves.
	 */
	private float[] mLastEvent = null;
	/**
	 * Angle in degrees between the two pointers at pinch start; the rotation applied is the
	 * current angle minus this.
	 */
	private float mD = 0f;
	private float mNewRot = 0f;
	private View.OnTouchListener imageMaskClipTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent rawEvent) {
			WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
			ImageView view = (ImageView) v;

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mSavedMatrix.set(mMatrix);
				mStart.set(event.getX(), event.getY());
				mMode = DRAG;
				mLastEvent = null;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mOldDist = spacing(event);
				// Keeps the scale at pinch start so totals multiply: a previous 2.0 and a pinch
				// ratio of 1.5 give 3.0.
				mLastScale = mScale;
				ALog.e("CropImageMask", "oldDist=" + mOldDist);
				// Fingers closer than 10 px don't start a zoom, which keeps the later ratio from
				// dividing by a tiny distance; the mode stays DRAG.
				if (mOldDist > 10f) {
					mSavedMatrix.set(mMatrix);
					midPoint(mMid, event);
					mMode = ZOOM;
					mLastEvent = new float[4];
					mLastEvent[0] = event.getX(0);
					mLastEvent[1] = event.getX(1);
					mLastEvent[2] = event.getY(0);
					mLastEvent[3] = event.getY(1);
					mD = rotation(rawEvent);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends the gesture, and further moves are ignored until a new
				// ACTION_DOWN.
				mMode = NONE;
				mLastEvent = null;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mMode == DRAG) {
					mMatrix.set(mSavedMatrix);
					// The offset is measured from the touch-down point: down at (100,200) and now
					// at (130,180) moves the image by (30,-20) from its saved position.
					mMatrix.postTranslate(event.getX() - mStart.x, event.getY()
							- mStart.y);
				} else if (mMode == ZOOM) {
					if (event.getPointerCount() == 2) {
						float newDist = spacing(event);
						mMatrix.set(mSavedMatrix);
						if (newDist > 10f) {
							// Fingers 100 px apart at start and 150 now give 1.5, applied about
							// the midpoint recorded at pinch start.
							float scale = (newDist / mOldDist);
							
							ALog.e("POSTSCALE", "new scale: " + scale);
							mMatrix.postScale(scale, scale, mMid.x, mMid.y);
							mScale = mLastScale * scale;
						}
						if (mLastEvent != null) {
							mNewRot = rotation(rawEvent);
							// The rotation pivots on the view's centre, not on the finger
							// midpoint.
							float r = mNewRot - mD;
							mMatrix.postRotate(r, view.getMeasuredWidth() / 2,
									view.getMeasuredHeight() / 2);
						}
					}
				}
				break;
			}
			

			// The matrix is applied on every event, including down and up.
			view.setImageMatrix(mMatrix);
			return true;
		}
	};
	
	private RelativeLayout layout;
	private ImagePainter mView;
	private ImageView mMaskImageView;
	private Bitmap mMaskBitmap;
	private Bitmap mSourceBitmap;
	
	/**
	 * Attaches no touch listener; setImagePainterTouchListener must be called to enable gestures.
	 */
	public CropImageMask(CropImageActivity pActivity) {
		this.mActivity = pActivity;
		this.mView = mActivity.getImagePainter();
		this.mMaskImageView = mActivity.getMaskImageView();
		mMatrix.setTranslate(0f, 0f);
		mView.setImageMatrix(mMatrix);
		layout = (RelativeLayout) mActivity.findViewById(R.id.imageLayout);
	}
	
	/**
	 * A null bitmap is ignored. If the scaling below throws, the unscaled bitmap is kept and still
	 * shown.
	 */
	public void setSourceBitmap(Bitmap pSourceBitmap)
	{
		if (pSourceBitmap != null) {
			this.mSourceBitmap = pSourceBitmap;
			try {
				if (mView.isFingerDrawingMode()) {
					// fit the bitmap into the painter while keeping its aspect ratio
					int[] dimension = mActivity.getImagePainterDimension();
					float rigthHeightScale =  (float) dimension[0] / pSourceBitmap.getWidth();
					float leftHeightScale = (float)dimension[1] / pSourceBitmap.getHeight();
					// The smaller ratio keeps both sides inside: a 600x800 painter and a 1200x1200
					// bitmap give 0.5 and about 0.667, so 0.5 and a 600x600 result.
					float scaled = Math.min(rigthHeightScale, leftHeightScale);
					SessionData.setScaleImage(scaled);
					int width = (int) ((float) pSourceBitmap.getWidth() * scaled);
					int height = (int) ((float) pSourceBitmap.getHeight() * scaled);
					this.mSourceBitmap = Bitmap.createScaledBitmap(pSourceBitmap, width, height, true);
					ALog.d(" RATIO : ", "ratiio : " + scaled + " Height:" + mSourceBitmap.getHeight() + " __" + dimension[1]);
				}
			} catch (Exception e) {
				ALog.e("TAG", "ERROR = " + e.getMessage());
			}
			mView.setImageBitmap(mSourceBitmap);
			mView.createZoomBitmap(mSourceBitmap);
		}
	}

	/**
	 * Attaches the gesture listener at once and shows the source bitmap.
	 */
	public CropImageMask(CropImageActivity pActivity, Bitmap pSourceBitmap, Bitmap pMaskBitmap) {
		this.mActivity = pActivity;
		this.mSourceBitmap = pSourceBitmap;
		this.mMaskBitmap = pMaskBitmap;
		this.mView = mActivity.getImagePainter();
		
		// set on touch event
		mView.setOnTouchListener(imageMaskClipTouchListener);

		// set source bitmap
		mView.setImageBitmap(pSourceBitmap);
		
		mMatrix.setTranslate(1f, 1f);
		mView.setImageMatrix(mMatrix);
		
		
		layout = (RelativeLayout) mActivity.findViewById(R.id.imageLayout);
	}

	/**
	 * Both matrices become identity, so any drag, zoom or rotation is dropped. Centring moves into
	 * margins: a layout 720 wide and a bitmap 400 wide give a left margin of 160, and a bitmap
	 * wider than the layout gives a negative one.
	 */
	public void setWrappedContentLayout()
	{
		mMatrix = new Matrix();
		mSavedMatrix = new Matrix();
		int left = layout.getWidth() / 2 - mSourceBitmap.getWidth() / 2;
		int top = layout.getHeight() / 2 - mSourceBitmap.getHeight() / 2;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.topMargin = top;
		params.leftMargin = left;
		mView.setLayoutParams(params);
		mView.setImageMatrix(mMatrix);
	}
	
	/**
	 * Here the view takes the mask view's layout params and centring moves into the matrix
	 * translate; it does nothing if the layout or the bitmap is null.
	 */
	public void setMatchParentLayout()
	{
		if(layout != null && mSourceBitmap != null)
		{
			int left = layout.getWidth() / 2 - mSourceBitmap.getWidth() / 2;
			int top = layout.getHeight() / 2 - mSourceBitmap.getHeight() / 2;
			mMatrix.setTranslate(left, top);
			mView.setLayoutParams(mMaskImageView.getLayoutParams());
			mView.setImageMatrix(mMatrix);
		}
	}

	/**
	 * Unlike setMaskBitmap, this also shows the mask in the mask view.
	 */
	public void setMaskBitmapBackground(Bitmap pMaskBitmap)
	{
		this.mMaskBitmap = pMaskBitmap;
		mMaskImageView.setImageBitmap(pMaskBitmap);
	}

	public void setMaskBitmap(Bitmap pMaskBitmap)
	{
		this.mMaskBitmap = pMaskBitmap;
	}
	
	public void setImagePainterTouchListener()
	{
		mView.setOnTouchListener(imageMaskClipTouchListener);
	}
	
	/**
	 * The new identity matrices are not given to the view, so the image on screen stays as it is
	 * until a touch event or a layout helper applies mMatrix.
	 */
	public void resetMatrix()
	{
		mMatrix = new Matrix();
		mSavedMatrix = new Matrix();
	}

	/**
	 * Product of the pinch ratios since construction; resetMatrix does not reset it, and rotation
	 * does not change it.
	 */
	public float getScale()
	{
		return mScale;
	}
	
	private float mScale = 1.0f;
	private float mLastScale = 1.0f;
	/**
	 * Draws the image, then the mask with DST_IN, which keeps image pixels only where the mask is
	 * opaque, weighted by the mask's alpha. The output has the mask's size, with the image at its
	 * top-left.
	 */
	private Bitmap cropImage(Bitmap mainImage, Bitmap mask) {

		Canvas c = new Canvas();

		Bitmap bmOverlay = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		c.setBitmap(bmOverlay);
		Paint paint = new Paint();
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		c.drawBitmap(mainImage, 0, 0, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		c.drawBitmap(mask, 0, 0, paint);
		paint.setXfermode(null);

		return bmOverlay;
	}

	/**
	 * Finds the outermost non-transparent rows and columns and copies that box into a new bitmap.
	 * The input is recycled, so callers must not use it afterwards. The bounds are inclusive,
	 * hence the +1: content in columns 10 to 49 gives a width of 40.
	 */
	public static Bitmap cleanBitmap(Bitmap pBitmap) {

		Rect rect = new Rect();

		int width = pBitmap.getWidth();
		int height = pBitmap.getHeight();
		for (int y = 0; y < height; y++) {
			if (!isTransparentRow(pBitmap, y)) {
				rect.top = y;
				break;
			}
		}
		for (int y = height - 1; y >= 0; y--) {
			if (!isTransparentRow(pBitmap, y)) {
				rect.bottom = y;
				break;
			}
		}
		for (int x = 0; x < width; x++) {
			if (!isTransparentColumn(pBitmap, x)) {
				rect.left = x;
				break;
			}
		}
		for (int x = width - 1; x >= 0; x--) {
			if (!isTransparentColumn(pBitmap, x)) {
				rect.right = x;
				break;
			}
		}

		Bitmap bmp = Bitmap.createBitmap(rect.right - rect.left + 1, rect.bottom - rect.top + 1, Bitmap.Config.ARGB_8888);
		Rect dst = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(pBitmap, new Rect(rect.left, rect.top, rect.right + 1, rect.bottom + 1), dst, new Paint());
		pBitmap.recycle();
		return bmp;
	}

	private static boolean isTransparentColumn(Bitmap pBitmap, int pIndex) {
		boolean result = false;
		try {
			int height = pBitmap.getHeight();
			for (int y = 0; y < height; y++) {
				// Only a pixel whose ARGB value is exactly 0 counts as empty; an alpha-0 pixel
				// with any colour bits counts as content.
				if (pBitmap.getPixel(pIndex, y) != 0) {
					return result;
				}
			}
			result = true;
		} catch (Exception e) {
			// After an exception the result stays false, so the column is treated as holding
			// content.
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return result;
	}

	private static boolean isTransparentRow(Bitmap pBitmap, int pIndex) {
		boolean result = false;
		try {
			int width = pBitmap.getWidth();
			for (int x = 0; x < width; x++) {
				if (pBitmap.getPixel(x, pIndex) != 0) {
					return result;
				}
			}
			result = true;
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
		}
		return result;
	}

	/**
	 * Angle in degrees, from -180 to 180, of the line from pointer 1 to pointer 0.
	 */
	private float rotation(MotionEvent event) {
		double delta_x = (event.getX(0) - event.getX(1));
		double delta_y = (event.getY(0) - event.getY(1));
		double radians = Math.atan2(delta_y, delta_x);
		return (float) Math.toDegrees(radians);
	}

	/**
	 * Distance between the first two pointers; the event must carry at least two.
	 */
	private float spacing(WrapMotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	private void midPoint(PointF point, WrapMotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
}
