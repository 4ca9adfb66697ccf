/*
 * Shows an animated loading image with a message. Touches outside the dialog do not close it.
 * Pressing back cancels the attached HttpTask before the dialog closes.
 */
package com.fenrimex.jst.ui.dialog;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.HttpTask;

/**
 * 加载等待弹窗
 */
public class ProgressDialog extends BaseDialog {

	private Context context;

	private TextView contentTv;

	private HttpTask task;

	public ProgressDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_process);
		this.context = context;

		ImageView loadingView = (ImageView) findViewById(R.id.progress_dialog_loading);
		contentTv = (TextView) findViewById(R.id.progress_dialog_content);

		// The loading view's background must be an AnimationDrawable, or this cast fails.
		AnimationDrawable ad = (AnimationDrawable) loadingView.getBackground();
		ad.start();

		setCanceledOnTouchOutside(false);

	}
	
	/**
	 * setTask must have been called before the user can press back, otherwise task is null here.
	 */
	@Override
	public void onBackPressed() {
		task.cancelTask();
		super.onBackPressed();
	}

	public void setTask(HttpTask task) {
		this.task = task;
	}

	public void setContent(String content) {
		contentTv.setText(content);
	}
}
