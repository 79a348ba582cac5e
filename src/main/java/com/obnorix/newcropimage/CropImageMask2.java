/*
 * Keeps the painter view's transform matrix and rebuilds it from touches. A down saves the matrix
 * and start point; a second finger more than 10 px away saves it again, along with the midpoint,
 * spacing and angle; each move then rebuilds the matrix from the saved copy. After each touch,
 * outside finger-drawing mode, the activity's pin is placed at the mask centre plus half the
 * bitmap's size times mScale. With no bitmap set, the centre and extents read as zero. setToGet
 * fills mValues, which getAngle, getGlobalX/Y and getScaleMask read without refreshing it.
 */
package com.obnorix.newcropimage;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obnorix.R;
import com.obnorix.cropimage.touch.WrapMotionEvent;
import com.obnorix.utils.SessionData;

/**
 * The mask (or, in free-hand mode, the photo) shown on CropImageActivity2's painter: one finger
 * drags it, two fingers scale and turn it. The activity's pin scales and turns it too, through
 * getMatrix/setMatrix and setScale.
 */
public class CropImageMask2 {
	private static final int NONE = 0, DRAG = 1, ZOOM = 2;

	private final CropImageActivity2 mActivity;
	private final ImagePainter2 mView;
	private final ImageView mMaskImageView;
	private final RelativeLayout mLayout;
	private Matrix mMatrix = new Matrix();
	private Matrix mSavedMatrix = new Matrix();
	private int mMode = NONE;
	private final PointF mStart = new PointF();
	private final PointF mMid = new PointF();
	private float mOldDist = 1f;
	private float mD = 0f;
	private float mScale = 1.0f;
	private float mLastScale = 1.0f;
	private Bitmap mSourceBitmap;
	private final float[] mValues = new float[9];
	private final float[] mCenter = new float[2];

	private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent rawEvent) {
			// While the activity's pin is being touched, the event is consumed here and the matrix
			// is left alone, so the pin and the fingers never both move the mask.
			if (mActivity.getIsPinTouching()) {
				return true;
			}
			WrapMotionEvent event = WrapMotionEvent.wrap(rawEvent);
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Moves are applied to this saved copy rather than added up, so each offset is
				// measured from the down point.
				mSavedMatrix.set(mMatrix);
				mStart.set(event.getX(), event.getY());
				mMode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mOldDist = spacing(event);
				mLastScale = mScale;
				// Fingers 10 px apart or closer are not taken as a pinch: the mode stays DRAG, and
				// moves keep translating from the first saved matrix.
				if (mOldDist > 10f) {
					mSavedMatrix.set(mMatrix);
					mMid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					mMode = ZOOM;
					mD = rotation(event);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Lifting any finger ends the gesture, and the finger left down does not drag
				// again until a new down.
				mMode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mMode == DRAG) {
					mMatrix.set(mSavedMatrix);
					mMatrix.postTranslate(event.getX() - mStart.x, event.getY() - mStart.y);
				} else if (mMode == ZOOM && event.getPointerCount() == 2) {
					mMatrix.set(mSavedMatrix);
					float newDist = spacing(event);
					if (newDist > 10f) {
						// Example: fingers 100 px apart at pointer-down and 150 px apart now give
						// a scale of 1.5, and with mLastScale at 2, mScale becomes 3; the turn
						// below is the change in the angle between the fingers since pointer-down.
						float scale = newDist / mOldDist;
						mMatrix.postScale(scale, scale, mMid.x, mMid.y);
						mScale = mLastScale * scale;
					}
					mMatrix.postRotate(rotation(event) - mD, mMid.x, mMid.y);
				}
				break;
			}
			mView.setImageMatrix(mMatrix);
			// The pin stays where it is with no bitmap set or in finger-drawing mode.
			if (mMode != NONE && mSourceBitmap != null && !mView.isFingerDrawingMode()) {
				mActivity.displayPin((int) (getMaskCenterX() + getMaxX() * mScale), (int) (getMaskCenterY() + getMaxY() * mScale));
			}
			return true;
		}
	};

	public CropImageMask2(CropImageActivity2 activity) {
		mActivity = activity;
		mView = activity.getImagePainter();
		mMaskImageView = activity.getMaskImageView();
		mMatrix.setTranslate(0f, 0f);
		mView.setImageMatrix(mMatrix);
		mLayout = (RelativeLayout) activity.findViewById(R.id.imageLayout);
	}

	/**
	 * Shows the bitmap fitted into the painter with its aspect kept. The first one (the photo)
	 * also sets the session's image scale, by which the editor sizes the cropped result.
	 */
	public void setSourceBitmap(Bitmap bitmap, boolean first) {
		// A null bitmap leaves the previous one in place.
		if (bitmap == null) return;
		mSourceBitmap = bitmap;
		int[] dimension = mActivity.getImagePainterDimension();
		if (dimension[0] > 0 && dimension[1] > 0) {
			// Example: a 1000×500 bitmap in an 800×800 painter gives min(0.8, 1.6) = 0.8 and is
			// scaled to 800×400; Math.max keeps each side at least 1 px. A painter with no size
			// yet shows the bitmap unscaled.
			float scaled = Math.min((float) dimension[0] / bitmap.getWidth(), (float) dimension[1] / bitmap.getHeight());
			if (first) {
				SessionData.setScaleImage(scaled);
			}
			mSourceBitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scaled)),
					Math.max(1, (int) (bitmap.getHeight() * scaled)), true);
		}
		mScale = 1.0f;
		mView.setImageBitmap(mSourceBitmap);
		mView.createZoomBitmap(mSourceBitmap);
		// Free-hand drawing reads its points as the bitmap's pixels, so the painter wraps it unmoved.
		if (mView.isFingerDrawingMode()) {
			setWrappedContentLayout();
		} else {
			setMatchParentLayout();
		}
	}

	public void setWrappedContentLayout() {
		// Fresh identity matrices drop any drag, pinch or turn, so the bitmap's pixels line up
		// with the view's.
		mMatrix = new Matrix();
		mSavedMatrix = new Matrix();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (mSourceBitmap != null) {
			// Example: a layout 1080 px wide and a bitmap 800 px wide give a leftMargin of 140.
			params.leftMargin = mLayout.getWidth() / 2 - mSourceBitmap.getWidth() / 2;
			params.topMargin = mLayout.getHeight() / 2 - mSourceBitmap.getHeight() / 2;
		}
		mView.setLayoutParams(params);
		mView.setImageMatrix(mMatrix);
	}

	public void setMatchParentLayout() {
		// Does nothing while the layout view or the bitmap is missing.
		if (mLayout != null && mSourceBitmap != null) {
			mMatrix = new Matrix();
			mMatrix.setTranslate(mLayout.getWidth() / 2 - mSourceBitmap.getWidth() / 2,
					mLayout.getHeight() / 2 - mSourceBitmap.getHeight() / 2);
			mView.setLayoutParams(mMaskImageView.getLayoutParams());
			mView.setImageMatrix(mMatrix);
		}
	}

	public void setImagePainterTouchListener() {
		mView.setOnTouchListener(mTouchListener);
	}

	public float getScale() {
		return mScale;
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	public Matrix getMatrix() {
		return mMatrix;
	}

	public void setMatrix(Matrix matrix) {
		// The matrix is stored by reference, so later touches change the caller's object in place.
		mMatrix = matrix;
		mView.setImageMatrix(mMatrix);
	}

	/** Reads the current matrix for the getters below; the centre's getters call it themselves. */
	public void setToGet() {
		mMatrix.getValues(mValues);
		mCenter[0] = mSourceBitmap == null ? 0 : mSourceBitmap.getWidth() / 2f;
		mCenter[1] = mSourceBitmap == null ? 0 : mSourceBitmap.getHeight() / 2f;
		// Maps the bitmap's centre through the matrix, which gives its position in view
		// coordinates.
		mMatrix.mapPoints(mCenter);
	}

	/** The mask's centre under the current matrix. */
	public float getMaskCenterX() {
		setToGet();
		return mCenter[0];
	}

	public float getMaskCenterY() {
		setToGet();
		return mCenter[1];
	}

	/** Half the width of the mask bitmap: the pin sits this far (scaled) from the centre. */
	public float getMaxX() {
		return mSourceBitmap == null ? 0 : mSourceBitmap.getWidth() / 2f;
	}

	public float getMaxY() {
		return mSourceBitmap == null ? 0 : mSourceBitmap.getHeight() / 2f;
	}

	/** The turn of the matrix, in radians. */
	public double getAngle() {
		// For a matrix scaled by s and turned by θ, these values are −s·sinθ and s·cosθ, so the
		// result is −θ.
		return Math.atan2(mValues[Matrix.MSKEW_X], mValues[Matrix.MSCALE_X]);
	}

	public float getGlobalX() {
		return mValues[Matrix.MTRANS_X];
	}

	public float getGlobalY() {
		return mValues[Matrix.MTRANS_Y];
	}

	public float getScaleMask() {
		// Example: hypot(s·cosθ, s·sinθ) = s, so a matrix scaled by 2 and turned 30° gives 2.
		return (float) Math.hypot(mValues[Matrix.MSCALE_X], mValues[Matrix.MSKEW_Y]);
	}

	private static float spacing(WrapMotionEvent event) {
		// Distance between the first two pointers; it is called only while at least two pointers
		// are down.
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private static float rotation(WrapMotionEvent event) {
		// Only differences of this angle are used, so where its zero points does not matter.
		return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
	}
}
