// Stand-in for xUtils 2.x HttpUtils: file downloads over HTTP.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestCallBack;

import java.io.File;

public class HttpUtils {

	/**
	 * Downloads url into the file target on a new thread; the callback runs on the main thread.
	 * autoResume and autoRename are not supported (callers pass false): the file is rewritten whole.
	 */
	public HttpHandler download(String url, String target, boolean autoResume, boolean autoRename,
			RequestCallBack<File> callback) {
		HttpHandler handler = new HttpHandler(url, target, callback);
		new Thread(handler).start();
		return handler;
	}
}
