package com.fenrimex.jst.media;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.widget.ImageView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;

import java.io.IOException;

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
	 * @Title: startPaly
	 * @Description: 开始播放，再次点击正在播放的同一语音则停止
	 * @param uri
	 * @param iv
	 * @param msgType
	 * @return void
	 */
	public void startPaly(final String uri, ImageView iv, final int msgType) {
		// Tapping the uri that is playing stops it, which makes the button a toggle. A different
		// uri stops the current clip and starts the new one. When nothing is playing, the same uri
		// replays.
		if (mPlayer.isPlaying()) {
			stopAnimation();
			mPlayer.stop();
			if (uri.equals(curUri))
				return;
		}
		mImageView = iv;
		this.msgType = msgType;
		curUri = uri;
		startAnimation();
		// prepare() blocks on I/O, so playback starts off the calling thread. Each tap starts a
		// new thread that shares the one player.
		new Thread() {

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
					stopAnimation();
					e.printStackTrace();
				} catch (SecurityException e) {
					stopAnimation();
					e.printStackTrace();
				} catch (IllegalStateException e) {
					stopAnimation();
					e.printStackTrace();
				} catch (IOException e) {
					stopAnimation();
					e.printStackTrace();
				}
			}
		}.start();

	}

	/**  
	 * @Title: stopPaly
	 * @Description: 停止播放
	 * @return void
	 */
	public void stopPaly() {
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
