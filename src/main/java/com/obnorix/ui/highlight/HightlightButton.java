/*
 * Button that tints its background while pressed and keeps the tint only while moves stay inside
 * its on-screen bounds, clearing it on lift or cancel. When disabled, events go straight to
 * Button's own handling. When enabled, onTouchEvent applies or clears the tint for each action and
 * then calls super, unless disableMultiTouch rejects a touch-down that came under 200 ms after the
 * previous one.
 */
package com.obnorix.ui.highlight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class HightlightButton extends Button{
	/**
	 * Reused buffer for getLocationOnScreen, so no new array is made on each move event.
	 */
	int []mLocation = new int[2];

	public HightlightButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HightlightButton(Context context){
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		boolean canBuy = false;
		if(!isEnabled()){
			canBuy = super.onTouchEvent(motionEvent);
		}else{
			switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(!disableMultiTouch()){
						setHighlight();
					}else{
						// Returning false here without calling super declines the gesture, so the
						// rest of it is not delivered here and no click follows.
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
					// Strict comparisons leave the edges out: with the view at (100, 200) and 50
					// by 40 pixels, a touch at (120, 230) tints and one at (150, 230) clears.
					if(popup.x < touchPoint.x && touchPoint.x < popup.x + width &&
							popup.y < touchPoint.y && touchPoint.y < popup.y + height){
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
		}
		return canBuy;
	}

	private long mTimeDown = 0;
	// Returns true when this touch-down follows the previous one within 200 ms
	public Boolean disableMultiTouch(){
		long duration = System.currentTimeMillis();
		// Both branches store the new time, so taps 150 ms apart keep being rejected. The first
		// call passes because mTimeDown starts at 0.
		if(duration - mTimeDown < 200){
			mTimeDown = duration;
			return true;
		}else {
			mTimeDown = duration;
			return false;
		}
	}

	private void setHighlight(){
		if(getBackground() != null)
			getBackground().setColorFilter(Color.parseColor("#B7B2B0"), PorterDuff.Mode.MULTIPLY);
		invalidate();
	}

	private void clearHighlight(){
		if(getBackground() != null)
			getBackground().clearColorFilter();
		invalidate();
	}
}
