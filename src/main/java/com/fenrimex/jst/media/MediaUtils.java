package com.fenrimex.jst.media;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**  
 * @Title: MediaUtils.java
 * @Description: 语音播放类
 */
public class MediaUtils implements OnCompletionListener {

	private static MediaUtils mediaUtils = null;

	private MediaPlayer mPlayer;

	private ImageView mImageView;

	private String curUri = "";

	private int msgType = -1;

	private ExecutorService mLoader = Executors.newSingleThreadExecutor();

	private Handler mHandler = new Handler(Looper.getMainLooper());

	/** Restores the icon on the main thread, for the playing thread's failures. */
	private Runnable mStopAnimation = new Runnable() {

		@Override
		public void run() {
			stopAnimation();
		}
	};

	/**  
	 * 创建一个新的实例 MediaUtils. 
	 */
	private MediaUtils() {
		// One player serves every voice message, and its completion callback restores the icon.
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(this);
	}

	/**  
	 * @Title: getInstance
	 * @Description: 获取MediaUtils的实例
	 * @return MediaUtils
	 */
	public static MediaUtils getInstance() {
		if (null == mediaUtils)
			mediaUtils = new MediaUtils();
		return mediaUtils;
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		stopAnimation();
	}

	/**  
	 * @Title: startPlay
	 * @Description: 开始播放，再次点击正在播放的同一语音则停止
	 * @param uri
	 * @param iv
	 * @param msgType
	 * @return void
	 */
	public void startPlay(final String uri, ImageView iv, final int msgType) {
		// Tapping the uri that is playing stops it, which makes the button a toggle. A different
		// uri stops the current clip and starts the new one. When nothing is playing, the same uri
		// replays.
		if (mPlayer.isPlaying()) {
			stopAnimation();
			mPlayer.stop();
			if (uri.equals(curUri))
				return;
		}
		// A clip still loading is not playing yet: its icon stops too.
		stopAnimation();
		mImageView = iv;
		this.msgType = msgType;
		curUri = uri;
		startAnimation();
		// prepare() blocks on I/O, so playback starts off the calling thread. Each tap queues its
		// start on one loading thread, after the taps before it, so loads never overlap.
		mLoader.execute(new Runnable() {

			@Override
			public void run() {
				try {
					// reset returns the player to idle, so setDataSource is legal after stop or
					// completion.
					mPlayer.reset();
					mPlayer.setDataSource(uri);
					mPlayer.prepare();
					mPlayer.start();
				} catch (IllegalArgumentException e) {
					mHandler.post(mStopAnimation);
					e.printStackTrace();
				} catch (SecurityException e) {
					mHandler.post(mStopAnimation);
					e.printStackTrace();
				} catch (IllegalStateException e) {
					mHandler.post(mStopAnimation);
					e.printStackTrace();
				} catch (IOException e) {
					mHandler.post(mStopAnimation);
					e.printStackTrace();
				}
			}
		});

	}

	/**  
	 * @Title: stopPlay
	 * @Description: 停止播放
	 * @return void
	 */
	public void stopPlay() {
		if (null != mPlayer && mPlayer.isPlaying()) {
			stopAnimation();
			mPlayer.stop();
		}
	}

	private void stopAnimation() {
		if (msgType == AppConstants.MESSAGE_TYPE_FROM) {
			if (mImageView != null) {
				mImageView.setBackgroundResource(R.drawable.chatfrom_voice_playing);
			}
		} else {
			if (mImageView != null) {
				mImageView.setBackgroundResource(R.drawable.chatto_voice_playing);
			}
		}
	}

	/**
	 * mImageView must be non-null here, unlike in stopAnimation.
	 */
	private void startAnimation() {
		if (msgType == AppConstants.MESSAGE_TYPE_FROM) {
			mImageView.setBackgroundResource(R.drawable.chatfrom_playing);
		} else {
			mImageView.setBackgroundResource(R.drawable.chatto_playing);
		}
		// The cast requires chatfrom_playing and chatto_playing to be animation-list drawables.
		AnimationDrawable anim = (AnimationDrawable) mImageView.getBackground();
		anim.start();
	}
}
