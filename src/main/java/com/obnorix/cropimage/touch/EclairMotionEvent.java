/*
 * Answers per-pointer X, Y and id queries and the pointer count by passing the pointer index
 * straight to the inherited mEvent, after handing the wrapped event to the WrapMotionEvent
 * constructor.
 */
package com.obnorix.cropimage.touch;

import android.view.MotionEvent;

public class EclairMotionEvent extends WrapMotionEvent {

    protected EclairMotionEvent(MotionEvent event) {
        super(event);
    }

    @Override
    public float getX(int pointerIndex) {
        return mEvent.getX(pointerIndex);
    }

    @Override
    public float getY(int pointerIndex) {
        return mEvent.getY(pointerIndex);
    }

    @Override
    public int getPointerCount() {
        return mEvent.getPointerCount();
    }

    @Override
    public int getPointerId(int pointerIndex) {
        return mEvent.getPointerId(pointerIndex);
    }

}
