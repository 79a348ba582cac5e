/*
 * Image view that tints its drawable on touch-down and keeps the tint only while moves stay within
 * its on-screen bounds, clearing it on lift or cancel, before ImageView's own touch handling runs.
 * disableMultiTouch keeps the time of the last touch-down, so one that arrives under 200 ms later
 * is refused.
 */
package com.obnorix.ui.highlight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class HightlightImageView extends ImageView {
	public HightlightImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HightlightImageView(Context context){
		super(context);
	}

	int []mLocation = new int[2];
	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		boolean canBuy = false;
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(!disableMultiTouch()){
					setHighlight();
				}else{
					// Returning false here skips super and declines the gesture.
					return canBuy;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Highlight only while the touch stays inside the view bounds
				getLocationOnScreen(mLocation);
				Point popup = new Point(mLocation[0], mLocation[1]);
				int width = this.getWidth();
				int height = this.getHeight();
				Point touchPoint = new Point((int)motionEvent.getRawX(), (int)motionEvent.getRawY());
				// Edges count as inside: for a view at (0, 0) that is 80 wide, a raw x of 80 still
				// tints and 81 clears.
				if(popup.x <= touchPoint.x && touchPoint.x <= popup.x + width &&
						popup.y <= touchPoint.y && touchPoint.y <= popup.y + height){
					setHighlight();
				}else{
					clearHighlight();
				}
				break;
			case MotionEvent.ACTION_UP:
				clearHighlight();
				break;
			case MotionEvent.ACTION_CANCEL:
				clearHighlight();
			// Cancel falls through into default, which only breaks, so it ends the same way as a
			// lift.
			default:
				break;
		}
		canBuy = super.onTouchEvent(motionEvent);
		return canBuy;
	}

	private long mTimeDown = 0;
	// Returns true when this touch-down follows the previous one within 200 ms
	public Boolean disableMultiTouch(){
		long duration = System.currentTimeMillis();
		// The first call passes because mTimeDown starts at 0. Each call stores the new time.
		if(duration - mTimeDown < 200){
			mTimeDown = duration;
			return true;
		}else {
			mTimeDown = duration;
			return false;
		}
	}

	private void setHighlight(){
		if(getDrawable() != null)
			getDrawable().setColorFilter(Color.parseColor("#B7B2B0"), PorterDuff.Mode.MULTIPLY);
		invalidate();
	}

	private void clearHighlight(){
		if(getDrawable() != null)
			getDrawable().clearColorFilter();
		invalidate();
	}
}
