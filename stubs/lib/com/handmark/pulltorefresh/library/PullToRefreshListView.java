// Stand-in for Android-PullToRefresh's PullToRefreshListView: a pull-to-refresh ListView whose first row is the (empty) header.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// As in the library (where it holds a loading view), row 0 of the ListView is a header: rows are one past the adapter's positions.
		ListView lv = new ListView(context, attrs);
		lv.addHeaderView(new FrameLayout(context), null, false);
		return lv;
	}
}
