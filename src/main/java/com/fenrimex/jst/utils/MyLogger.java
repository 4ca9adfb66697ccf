package com.fenrimex.jst.utils;

import android.util.Log;

import com.fenrimex.jst.AppConstants;

/**
 * 日志类：按tag写入android.util.Log。Throwable参数连同堆栈一起输出。
 */
public class MyLogger {

	private String tag;

	private MyLogger(String tag) {
		this.tag = tag;
	}

	/**
	 * 使用应用默认的tag
	 */
	public static MyLogger getLogger() {
		return new MyLogger(AppConstants.APP_LOG_TAG);
	}

	public static MyLogger getLogger(String tag) {
		return new MyLogger(tag);
	}

	public void v(Object msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public void d(Object msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public void i(Object msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public void w(Object msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public void e(Object msg) {
		Log.e(tag, String.valueOf(msg), msg instanceof Throwable ? (Throwable) msg : null);
	}
}
