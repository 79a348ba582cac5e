/*
 * Replacement for the PullToRefresh library (not served by any registry), written from this app's
 * calls. It wraps a scrolling view: dragging past its start or its end, as the mode allows, starts
 * a refresh, shown by a progress bar until onRefreshComplete.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	protected final ProgressBar mHeaderProgress;
	protected final ProgressBar mFooterProgress;
	private Mode mMode = Mode.PULL_FROM_START;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private float mDownY;
	private final int mPullDistance;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mPullDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
		mHeaderProgress = new ProgressBar(context);
		mHeaderProgress.setVisibility(GONE);
		mFooterProgress = new ProgressBar(context);
		mFooterProgress.setVisibility(GONE);
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public Mode getMode() {
		return mMode;
	}

	public Mode getCurrentMode() {
		return mCurrentMode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		mHeaderProgress.setVisibility(GONE);
		mFooterProgress.setVisibility(GONE);
	}

	/** Starts a refresh from the given end, as a pull there does. */
	public void setRefreshing(Mode from) {
		if (mRefreshing) return;
		mRefreshing = true;
		mCurrentMode = from;
		(from == Mode.PULL_FROM_END ? mFooterProgress : mHeaderProgress).setVisibility(VISIBLE);
		if (mOnRefreshListener != null) mOnRefreshListener.onRefresh(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getY() - mDownY;
			if (!mRefreshing && mMode != Mode.DISABLED) {
				// A refresh starts mid-drag once the finger is four touch slops past where it went
				// down, while the library starts one only on release, after the header has been
				// pulled out.
				if (dy > mPullDistance && mMode.permitsPullFromStart() && !mRefreshableView.canScrollVertically(-1)) {
					setRefreshing(Mode.PULL_FROM_START);
				} else if (-dy > mPullDistance && mMode.permitsPullFromEnd() && !mRefreshableView.canScrollVertically(1)) {
					setRefreshing(Mode.PULL_FROM_END);
				}
			}
			break;
		}
		// Every event still goes to the wrapped view, so nothing moves to show the pull, unlike
		// the library's header, which follows the finger.
		return super.dispatchTouchEvent(ev);
	}
}
