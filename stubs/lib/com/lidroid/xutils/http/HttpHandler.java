// Stand-in for xUtils 2.x HttpHandler: a download running on its own thread, reporting to a RequestCallBack on the main thread.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the url into the target file (creating its folder). onLoading is reported at most twice a
 * second and once at the end; a stopped download reports nothing more.
 */
public class HttpHandler implements Runnable {

	private final String mUrl;
	private final File mTarget;
	private final RequestCallBack<File> mCallBack;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mStopped;

	public HttpHandler(String url, String target, RequestCallBack<File> callBack) {
		mUrl = url;
		mTarget = new File(target);
		mCallBack = callBack;
	}

	/** Stops the download; no callback follows. */
	public void stop() {
		mStopped = true;
	}

	@Override
	public void run() {
		post(new Runnable() {
			public void run() {
				mCallBack.onStart();
			}
		});
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			int code = conn.getResponseCode();
			if (code >= 300) {
				conn.disconnect();
				fail(new HttpException(code + " " + conn.getResponseMessage()));
				return;
			}
			final long total = conn.getContentLength();
			mTarget.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(mTarget);
			byte[] buf = new byte[8192];
			long current = 0, last = 0;
			for (int n; !mStopped && (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
				current += n;
				if (System.currentTimeMillis() - last >= 500) {
					last = System.currentTimeMillis();
					loading(total, current);
				}
			}
			out.close();
			in.close();
			conn.disconnect();
			if (mStopped)
				return;
			loading(total, current);
			post(new Runnable() {
				public void run() {
					mCallBack.onSuccess(mTarget);
				}
			});
		} catch (Exception e) {
			fail(new HttpException(e));
		}
	}

	private void loading(final long total, final long current) {
		post(new Runnable() {
			public void run() {
				mCallBack.onLoading(total, current);
			}
		});
	}

	private void fail(final HttpException error) {
		post(new Runnable() {
			public void run() {
				mCallBack.onFailure(error, error.getMessage());
			}
		});
	}

	/** Runs r on the main thread unless the download was stopped. */
	private void post(final Runnable r) {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mStopped)
					r.run();
			}
		});
	}
}
