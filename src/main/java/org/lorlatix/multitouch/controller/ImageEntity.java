/*
 * A multitouch entity that draws a Drawable rotated about the centre of its bounds. On the first
 * load, load picks a starting scale by type (photo, item or text) from resource values and centres
 * the entity at the given point; on later loads it reuses the stored centre, scale and angle.
 * loadMulti instead places a photo with its top-left corner at a fixed offset. The Drawable is
 * transient, so after deserialization it is fetched again from mResourceId, or stays null for
 * entities built from a Drawable.
 */
package org.lorlatix.multitouch.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.obnorix.R;
import com.obnorix.custom.ALog;
import com.obnorix.utils.DecodeImageUtil;

public class ImageEntity extends MultiTouchEntity {
	private static final long serialVersionUID = 1L;
	/** The resource index, so it can be restored */
	private int mResourceId;
	/** file name of bitmap */
	private String mFileName;

	/**
	 * Decides which scaling branch load and loadMulti take.
	 */
	private ImageEntityType mType;

	/** Angle firt load */
	private float mAngleFirst;

	/** Product Identifier: Saving data base */
	private String mProductIdentifier;

	/**
	 * @return the mType
	 */
	public ImageEntityType getmType() {
		return mType;
	}

	/**
	 * @param mType
	 *            the mType to set
	 */
	public void setmType(ImageEntityType mType) {
		this.mType = mType;
	}

	/**
	 * The drawable is not serialized and saved, because Drawables are not
	 * serializable. It is thus null when restored from Serialized.
	 */
	private transient Drawable mDrawable;

	/**
	 * @return the mDrawable
	 */
	public Drawable getmDrawable() {
		return mDrawable;
	}

	/**
	 * @param mDrawable
	 *            the mDrawable to set
	 */
	public void setmDrawable(Drawable mDrawable) {
		this.mDrawable = mDrawable;
	}

	/**
	 * @return the mFileName
	 */
	public String getmFileName() {
		return mFileName;
	}

	/**
	 * @param mFileName
	 *            the mFileName to set
	 */
	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public ImageEntity(int resourceId, Resources res) {
		super(res);
		mResourceId = resourceId;
	}

	/**
	 * @return the mAngleFirst
	 */
	public float getmAngleFirst() {
		return mAngleFirst;
	}

	/**
	 * @param mAngleFirst
	 *            the mAngleFirst to set
	 */
	public void setmAngleFirst(float mAngleFirst) {
		this.mAngleFirst = mAngleFirst;
	}

	/**
	 * @return the mProductIdentifier
	 */
	public String getProductIdentifier() {
		return mProductIdentifier;
	}

	/**
	 * @param mProductIdentifier
	 *            the mProductIdentifier to set
	 */
	public void setProductIdentifier(String mProductIdentifier) {
		this.mProductIdentifier = mProductIdentifier;
	}

	/**
	 * Copies the drawable reference, resource id, scale, centre and angle from e; its file name,
	 * first angle and product identifier are not copied.
	 */
	public ImageEntity(ImageEntity e, Resources res, ImageEntityType type) {
		super(res);
		mDrawable = e.mDrawable;
		mResourceId = e.mResourceId;
		mScaleX = e.mScaleX;
		mScaleY = e.mScaleY;
		mCenterX = e.mCenterX;
		mCenterY = e.mCenterY;
		mAngle = e.mAngle;
		mType = type;

	}

	// Constructor does not set width/height - those get set in load()
	public ImageEntity(Drawable drawble, Resources res, ImageEntityType type) {
		super(res);
		mDrawable = drawble;
		// -1 marks that no resource backs the drawable, so load and loadMulti keep mDrawable
		// instead of reloading it.
		mResourceId = -1;
		mType = type;
	}

	// Constructor does not set width/height - those get set in load()
	public ImageEntity(Drawable drawble, Resources res, ImageEntityType type,
			String productIdentifier) {
		super(res);
		mDrawable = drawble;
		mResourceId = -1;
		mType = type;
		mProductIdentifier = productIdentifier;
	}

	// Constructor does not set width/height - those get set in load()
	public ImageEntity(Drawable drawble, Resources res, ImageEntityType type,
			float angle) {
		super(res);
		mDrawable = drawble;
		mResourceId = -1;
		mType = type;
		mAngleFirst = angle;
	}

	public enum ImageEntityType {
		ITEM, PHOTO, TEXT
	}

	@Override
	public void draw(Canvas canvas) {
		if (mDrawable != null) {
			// save and restore keep this rotation from affecting later drawing on the same canvas.
			canvas.save();
			// Centre of the current bounds; translating there, rotating and translating back turns
			// the drawable about its own centre. mAngle is in radians and is converted to degrees
			// for Canvas.rotate.
			float dx = (mMaxX + mMinX) / 2;
			float dy = (mMaxY + mMinY) / 2;
			mDrawable.setBounds((int) mMinX, (int) mMinY, (int) mMaxX,
					(int) mMaxY);
			canvas.translate(dx, dy);
			canvas.rotate(mAngle * 180.0f / (float) Math.PI);
			canvas.translate(-dx, -dy);
			mDrawable.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public void unload() {
		// An entity without a resource id stays undrawn after this until setmDrawable supplies a
		// new Drawable.
		mDrawable = null;
	}

	@Override
	public void load(Context context, float startMidX, float startMidY) {
		Resources res = context.getResources();
		getMetrics(res);
		if (mResourceId != -1) {
			mDrawable = res.getDrawable(mResourceId);
		}
		if (mDrawable != null) {
			mWidth = mDrawable.getIntrinsicWidth();
			mHeight = mDrawable.getIntrinsicHeight();
			float scaleX, scaleY, midX, midY, angle = 0;
			if (mFirstLoad) {
				midX = startMidX;
				midY = startMidY;
				float initScalePhoto = Float.parseFloat(res
						.getString(R.string.init_scale_photo));
				float intiScaleItem = Float.parseFloat(res
						.getString(R.string.init_scale_item));
				if (mType == ImageEntityType.PHOTO) {
					// Fits the photo's longer side to the display's longer side. Example: a
					// 1080x1920 display, a 2000x1500 image and initScalePhoto 1.0 give 1920 / 2000
					// = 0.96, so both scales become 0.48 after the halving below.
					mScaleFactor = Math.max(mDisplayWidth, mDisplayHeight)
							/ (float) Math.max(mWidth, mHeight)
							* initScalePhoto;
					// set scale walpaper facebook
					if (getIsFacebook()) {
						if (mWidth > mHeight) {
							mScaleFactor = mDisplayWidth / mWidth * initScalePhoto;
						} else {
							mScaleFactor = mDisplayHeight / mHeight * initScalePhoto;
						}
					}
					ALog.e("",
							"*******scaleFactor: " + mScaleFactor
									+ " - initScalePhoto: " + initScalePhoto);
					scaleX = mScaleFactor / 2;
					scaleY = mScaleFactor / 2;
					angle = getmAngleFirst();
				} else if (mType == ImageEntityType.ITEM) {
					// Item images are scaled down by the integer factor DecodeImageUtil returns,
					// e.g. an initial item scale of 1.0 and a factor of 2 give 0.5.
					int scaleFactor = DecodeImageUtil.getScaleItem(res, mWidth,
							mHeight);
					scaleX = intiScaleItem / scaleFactor;
					scaleY = intiScaleItem / scaleFactor;
				} else {
					scaleX = intiScaleItem;
					scaleY = intiScaleItem;
				}

				// Cleared so that later loads, such as after unload, keep the user's position
				// instead of resetting it.
				mFirstLoad = false;
			} else {
				midX = mCenterX;
				midY = mCenterY;
				scaleX = mScaleX;
				scaleY = mScaleY;
				angle = mAngle;
			}
			setPos(midX, midY, scaleX, scaleY, angle);
		}
	}

	// Load create bitmap with id resource
	@Override
	public void loadMulti(Context context, float translate) {
		Resources res = context.getResources();
		getMetrics(res);
		if (mResourceId != -1) {
			mDrawable = res.getDrawable(mResourceId);
		}

		// Unlike load, there is no null check here, so the entity must have a drawable or a valid
		// resource id before this call.
		mWidth = mDrawable.getIntrinsicWidth();
		mHeight = mDrawable.getIntrinsicHeight();
		float scaleX = 0, scaleY = 0, midX = 0, midY = 0, angle = 0;
		float translateX, translateY;
		float initScalePhoto = Float.parseFloat(res
				.getString(R.string.init_scale_photo));
		float intiScaleItem = Float.parseFloat(res
				.getString(R.string.init_scale_item));
		if (mType == ImageEntityType.PHOTO) {
			mScaleFactor = Math.max(mDisplayWidth, mDisplayHeight)
					/ (float) Math.max(mWidth, mHeight) * initScalePhoto;
			// set scale walpaper facebook
			if (getIsFacebook()) {
				if (mWidth > mHeight) {
					mScaleFactor = mDisplayWidth / mWidth * initScalePhoto;
				} else {
					mScaleFactor = mDisplayHeight / mHeight * initScalePhoto;
				}
			}
			ALog.e("", "*******scaleFactor: " + mScaleFactor
					+ " - initScalePhoto: " + initScalePhoto);
			scaleX = mScaleFactor / 2;
			scaleY = mScaleFactor / 2;
			angle = getmAngleFirst();
			// Half the scaled size; centring at translate plus these offsets puts the top-left
			// corner at (translate, translate). Example: width 800, scaleX 0.5 and translate 20
			// give translateX 200, midX 220, mMinX 20 and mMaxX 420.
			translateX = mWidth / 2.0f * scaleX;
			translateY = mHeight / 2.0f * scaleY;
			midX = translate + translateX;
			midY = translate + translateY;
			mMinX = midX - translateX;
			mMinY = midY - translateY;
			mMaxX = midX + translateX;
			mMaxY = midY + translateY;
		} else if (mType == ImageEntityType.ITEM) {
			int scaleFactor = DecodeImageUtil.getScaleItem(res, mWidth, mHeight);
			scaleX = intiScaleItem / scaleFactor;
			scaleY = intiScaleItem / scaleFactor;
		} else {
			scaleX = intiScaleItem;
			scaleY = intiScaleItem;
		}

		// For ITEM and TEXT types midX, midY and angle are still 0, so only photos get an offset
		// position; mFirstLoad is not changed here.
		setPos(midX, midY, scaleX, scaleY, angle);
	}
}
