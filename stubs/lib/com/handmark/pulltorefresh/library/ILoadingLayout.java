// Stand-in for Android-PullToRefresh's ILoadingLayout: the texts of a refresh header or footer.
package com.handmark.pulltorefresh.library;

/**
 * Texts shown by a loading layout while it is pulled, past the release point, and refreshing.
 */
public interface ILoadingLayout {
	public void setLastUpdatedLabel(CharSequence label);

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);
}
