package com.obnorix.custom;

import android.graphics.drawable.Drawable;

import org.lorlatix.multitouch.controller.MultiTouchController.PositionAndScale;
import org.lorlatix.multitouch.controller.MultiTouchEntity;

/**
 * One undoable step. The drawable constructor leaves mIndex at 0 and mEntity and mPos null, while
 * the entity constructor leaves the drawable null. Check mType before using these fields.
 */
public class RedoObject {
	
	/**
	 * Index of object before delete
	 * <br>Next will use for add back in that index of array
	 */
	private int mIndex;
	
	/**
	 * Pointer of removed object
	 * <br>Add back to screen
	 * <br>Delete in array
	 */
	private MultiTouchEntity mEntity;
	
	/**
	 * Position of object after add again
	 */
	private PositionAndScale mPos;
	
	/**
	 * Type of redo
	 */
	private RedoType mType;
	
	/**
	 * Old drawable of background
	 */
	private Drawable mBackgroundOldDrawable;
	
	public RedoObject(int index, MultiTouchEntity entity, PositionAndScale pos, RedoType type){
		mIndex = index;
		mEntity = entity;
		mPos = pos;
		mType = type;
	}
	
	public RedoObject(Drawable backgroundOldDrawable, RedoType type){
		mBackgroundOldDrawable = backgroundOldDrawable;
		mType = type;
	}
	
	public int getmIndex() {
		return mIndex;
	}
	public void setmIndex(int mIndex) {
		this.mIndex = mIndex;
	}
	public MultiTouchEntity getmEntity() {
		return mEntity;
	}
	public void setmEntity(MultiTouchEntity mEntity) {
		this.mEntity = mEntity;
	}
	public PositionAndScale getmPos() {
		return mPos;
	}
	public void setmPos(PositionAndScale mPos) {
		this.mPos = mPos;
	}
	public RedoType getmType() {
		return mType;
	}
	public void setmType(RedoType mType) {
		this.mType = mType;
	}

	/**
	 * Has no setter; it is set only by the drawable constructor.
	 */
	public Drawable getBackgroundOldDrawable() {
		return mBackgroundOldDrawable;
	}

	public enum RedoType{
		ADD, DELETE, TRANSITION, EDIT, MOVE_FRONT, MOVE_BOTTOM, CHANGE_BACKGROUND;
	}
	
}
