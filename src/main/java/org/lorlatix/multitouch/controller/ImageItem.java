package org.lorlatix.multitouch.controller;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * An ImageEntity that also carries id, z-order, mask and template data. Its constructors only
 * delegate.
 */
public class ImageItem extends ImageEntity {
	/**
	 * A fixed serialVersionUID keeps serialized items readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 8768865956852156045L;
	/**
	 * Starting values until a setter runs: id 0, z-order, mask id and plus index -1, mask rotation
	 * 0, not a template. mMaskProductId stays null until set.
	 */
	private long mId = 0;
	private int mZOrder = -1;
	private int mMaskId = -1;
	private boolean mIsTemplate = false;
	private int mIndexOfPlus = -1;
	private float mMaskRotation = 0;

	/** Mask product id */
	private String mMaskProductId;

	public ImageItem(int resourceId, Resources res) {
		super(resourceId, res);
	}

	public ImageItem(Drawable drawble, Resources res, ImageEntityType type) {
		super(drawble, res, type);
	}

	public ImageItem(Drawable drawble, Resources res, ImageEntityType type,
			float angle) {
		super(drawble, res, type, angle);
	}

	public ImageItem(Drawable drawble, Resources res, ImageEntityType type,
			String productIdentifier) {
		super(drawble, res, type, productIdentifier);
	}

	public ImageItem(ImageEntity e, Resources res, ImageEntityType type) {
		super(e, res, type);
	}

	// End constructor

	public void setId(long id) {
		this.mId = id;
	}

	public long getId() {
		return mId;
	}

	/**
	 * @param zOrder
	 *            the zOrder to set
	 */
	public void setZOrder(int zOrder) {
		this.mZOrder = zOrder;
	}

	/**
	 * @return the mZOrder
	 */
	public int getZOrder() {
		return mZOrder;
	}

	/**
	 * @return the mMaskId
	 */
	public int getMaskId() {
		return mMaskId;
	}

	/**
	 * @param mMaskId
	 *            the mMaskId to set
	 */
	public void setMaskId(int mMaskId) {
		this.mMaskId = mMaskId;
	}

	/**
	 * @return the mIsTemplate
	 */
	public boolean isTemplate() {
		return mIsTemplate;
	}

	/**
	 * @param isTemplate
	 *            the mIsTemplate to set
	 */
	public void setIsTemplate(boolean isTemplate) {
		this.mIsTemplate = isTemplate;
	}

	/**
	 * @return the mIndexOfPlus
	 */
	public int getIndexOfPlus() {
		return mIndexOfPlus;
	}

	/**
	 * @param indexOfPlus
	 *            the mIndexOfPlus to set
	 */
	public void setIndexOfPlus(int indexOfPlus) {
		this.mIndexOfPlus = indexOfPlus;
	}

	/**
	 * @return the mMaskRotation
	 */
	public float getMaskRotation() {
		return mMaskRotation;
	}

	/**
	 * @param mMaskRotation
	 *            the mMaskRotation to set
	 */
	public void setMaskRotation(float mMaskRotation) {
		this.mMaskRotation = mMaskRotation;
	}

	/**
	 * @return the mMaskProductId
	 */
	public String getMaskProductId() {
		return mMaskProductId;
	}

	/**
	 * @param mMaskProductId
	 *            the mMaskProductId to set
	 */
	public void setMaskProductId(String mMaskProductId) {
		this.mMaskProductId = mMaskProductId;
	}

}
