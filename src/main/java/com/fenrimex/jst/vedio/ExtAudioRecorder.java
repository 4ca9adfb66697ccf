package com.fenrimex.jst.vedio;

import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Records the microphone into the file given to setOutputFile, as AMR-NB: the format voice
 * messages travel in (received ones are saved as .amr). Use: getInstanse, setOutputFile,
 * prepare, start, then stop and release. A recording stopped before any sound was taken leaves
 * an empty file, which the chat screen checks for.
 */
public class ExtAudioRecorder {

	private static final String TAG = "ExtAudioRecorder";

	private final MediaRecorder recorder = new MediaRecorder();
	private boolean prepared;
	private boolean recording;

	/**
	 * @param compressed true for AMR-NB through MediaRecorder. This is the only mode provided; the
	 *            chat screen always asks for it.
	 */
	public static ExtAudioRecorder getInstanse(boolean compressed) {
		return new ExtAudioRecorder();
	}

	private ExtAudioRecorder() {
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	}

	public void setOutputFile(String path) {
		recorder.setOutputFile(path);
	}

	public void prepare() {
		try {
			recorder.prepare();
			prepared = true;
		} catch (IOException e) {
			Log.e(TAG, "prepare failed", e);
		}
	}

	public void start() {
		if (prepared) {
			recorder.start();
			recording = true;
		}
	}

	public void stop() {
		if (recording) {
			recording = false;
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// Stopped right after start: nothing was recorded.
				Log.w(TAG, "no audio recorded", e);
			}
		}
	}

	public void release() {
		recorder.release();
	}
}
