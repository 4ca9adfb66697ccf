// Stand-in for Android-PullToRefresh's PullToRefreshBase: a refreshable view between a header and a footer text, refreshed by a pull past its start or end.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout holding the view of {@link #getRefreshableView()}. When that view cannot scroll
 * further towards the end the mode allows, a pull there shows the header (or footer) text; a release
 * beyond 60dp starts a refresh, which calls the listener and lasts until {@link #onRefreshComplete()}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** Which end of the view may be pulled. */
	public static enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END
	}

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private final LoadingLayout mHeader, mFooter;
	private final int mTouchSlop, mReleaseDistance;
	private Mode mMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mListener;
	/** The header or footer of the pull in progress, or null. */
	private LoadingLayout mPulled;
	private boolean mRefreshing;
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mReleaseDistance = (int) (60 * getResources().getDisplayMetrics().density);
		mHeader = new LoadingLayout(context, "下拉刷新");
		mFooter = new LoadingLayout(context, "上拉加载更多");
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(android.R.id.list);
		addView(mHeader, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(mFooter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/** Creates the wrapped view from the same XML attributes. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setMode(Mode mode) {
		mMode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mListener = listener;
	}

	/** Texts of both the header and the footer. */
	public ILoadingLayout getLoadingLayoutProxy() {
		return getLoadingLayoutProxy(true, true);
	}

	/** Texts of the header and/or the footer. */
	public ILoadingLayout getLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
		return new ILoadingLayout() {
			public void setLastUpdatedLabel(CharSequence label) {
				for (LoadingLayout l : layouts()) l.mLastUpdated = label;
			}

			public void setPullLabel(CharSequence label) {
				for (LoadingLayout l : layouts()) l.mPull = label;
			}

			public void setRefreshingLabel(CharSequence label) {
				for (LoadingLayout l : layouts()) l.mRefreshing = label;
			}

			public void setReleaseLabel(CharSequence label) {
				for (LoadingLayout l : layouts()) l.mRelease = label;
			}

			private LoadingLayout[] layouts() {
				return includeStart && includeEnd ? new LoadingLayout[] { mHeader, mFooter }
						: new LoadingLayout[] { includeStart ? mHeader : mFooter };
			}
		};
	}

	/** True while the header (a pull from the start) is shown. */
	public boolean isHeaderShown() {
		return mHeader.getVisibility() == VISIBLE;
	}

	/** Ends the refresh and hides the header and footer. */
	public void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
		mFooter.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return pull(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return pull(ev) || ev.getAction() == MotionEvent.ACTION_DOWN && mMode != Mode.DISABLED;
	}

	/** Follows a pull; true while one is in progress. */
	private boolean pull(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mPulled = null;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (mPulled == null && !mRefreshing) {
				if (mMode == Mode.PULL_FROM_START && dy > mTouchSlop && !mRefreshableView.canScrollVertically(-1))
					mPulled = mHeader;
				else if (mMode == Mode.PULL_FROM_END && -dy > mTouchSlop && !mRefreshableView.canScrollVertically(1))
					mPulled = mFooter;
			}
			if (mPulled != null)
				mPulled.show(Math.abs(dy) >= mReleaseDistance ? mPulled.mRelease : mPulled.mPull);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulled == null)
				return false;
			if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(dy) >= mReleaseDistance) {
				mRefreshing = true;
				mPulled.show(mPulled.mRefreshing);
				if (mListener != null)
					mListener.onRefresh(this);
			} else {
				mPulled.setVisibility(GONE);
			}
			mPulled = null;
			return true;
		}
		return mPulled != null;
	}

	/** The header or footer: one line of label, a second one with the last-updated text if set. */
	static class LoadingLayout extends TextView {
		CharSequence mPull, mRelease = "松开即可刷新", mRefreshing = "正在加载...", mLastUpdated;

		LoadingLayout(Context context, CharSequence pull) {
			super(context);
			mPull = pull;
			setGravity(Gravity.CENTER);
			int p = (int) (12 * getResources().getDisplayMetrics().density);
			setPadding(p, p, p, p);
			setVisibility(GONE);
		}

		void show(CharSequence label) {
			setText(TextUtils.isEmpty(mLastUpdated) ? label : label + "\n" + mLastUpdated);
			setVisibility(VISIBLE);
		}
	}
}
