/*
 * Turns the WheelView's stream of item changes into a single callback that stays quiet while the
 * wheel is scrolling. mIsScrolling is shared state: the scroll listener sets and clears it, and
 * the change listener reads it. Changes outside a scroll are forwarded as they happen. During a
 * scroll they are dropped, and one notification with the final item is sent when the scroll
 * finishes.
 */
package com.obnorix.ui.dialog.add_text;

import android.content.Context;
import android.util.AttributeSet;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class CustomWheelView extends WheelView {

    private CustomWheelViewCallback mCallback;
    private boolean mIsScrolling = false;

    public CustomWheelView(Context context) {
        super(context);
        initCustomWheelView(context);
    }

    public CustomWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCustomWheelView(context);
    }

    public CustomWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCustomWheelView(context);
    }

    /**
     * Every constructor calls this. Calling it again adds a second pair of listeners, so the
     * callback would be notified twice per change.
     */
    public void initCustomWheelView(Context context) {
        this.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Changes reported mid-scroll are suppressed so the callback does not fire for
                // every item the wheel passes.
                if (!mIsScrolling) {
                    if (mCallback != null) {
                        mCallback.onChanged(wheel, oldValue, newValue);
                    }
                }
            }
        });
        this.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {
                mIsScrolling = true;
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // The flag is cleared before notifying, so a change raised by the callback itself
                // is forwarded.
                mIsScrolling = false;
                if (mCallback != null) {
                    // oldValue is always 0 here rather than the item before the scroll, so callers
                    // should rely only on newValue.
                    mCallback.onChanged(wheel, 0, getCurrentItem());
                }
            }
        });
    }

    public static interface CustomWheelViewCallback {
        public void onChanged(WheelView wheel, int oldValue, int newValue);
    }

    public CustomWheelViewCallback getCallback() {
        return mCallback;
    }

    /**
     * Null is allowed; both listeners check for it before calling.
     */
    public void setCallback(CustomWheelViewCallback callback) {
        this.mCallback = callback;
    }
    
}
