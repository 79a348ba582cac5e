/*
 * Image button that tints its image, not its background, on touch-down and keeps the tint only
 * while moves stay within its on-screen bounds, clearing it on lift or cancel. There is no enabled
 * check. Every event except a rejected touch-down reaches ImageButton's own handling after the
 * tint step.
 */
package com.obnorix.ui.highlight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class HightlightImageButton extends ImageButton{

	int []mLocation = new int[2];

	public HightlightImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HightlightImageButton(Context context){
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {

		boolean canBuy = false;
		switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(!disableMultiTouch()){
					setHighlight();
				}else{
					// A touch-down within 200 ms of the previous one returns false before super
					// runs, so this gesture is not taken.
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
				// The bounds are inclusive: a view at (100, 200) of 50 by 40 pixels keeps the tint
				// at (150, 240), its far corner.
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
				break;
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
		// Both branches store the new time, so a run of taps under 200 ms apart keeps being
		// rejected.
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
