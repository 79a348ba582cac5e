/*
 * Stand-in for Google Mobile Ads' AdView (not served by any registry): an empty banner. No ad is
 * fetched; a load is reported to the listener as failed with no fill.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener mListener;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mListener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
				}
			});
		}
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
