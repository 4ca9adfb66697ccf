// Stand-in for xUtils 2.x RequestCallBack (early 2.x shape): the main-thread callbacks of a request.
package com.lidroid.xutils.http;

import com.lidroid.xutils.exception.HttpException;

public abstract class RequestCallBack<T> {

	public void onStart() {
	}

	/** @param total the length the server announced, -1 if none */
	public void onLoading(long total, long current) {
	}

	public abstract void onSuccess(T result);

	public abstract void onFailure(HttpException error, String msg);
}
