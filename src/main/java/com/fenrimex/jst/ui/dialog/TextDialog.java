/*
 * Shows a text view inside a clickable layout from chat_text_change, and closes when the user
 * touches outside it.
 */
package com.fenrimex.jst.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.HttpTask;

public class TextDialog extends BaseDialog {
	public TextView changeText;
	public RelativeLayout relativeLayout;
	public Button mianfangBtn;
	public Button phoneBtn;
	public Button cancleBtn;
	private Context context;
	private TextView titleTv;
	private HttpTask task;

	public TextDialog(Context context) {
		super(context);
		setCanceledOnTouchOutside(true);
	}

	public TextDialog(Context context, int theme) {
		super(context);
		setCanceledOnTouchOutside(true);
	}

	/**
	 * The views are found only here, which runs on the first show(). setContent and
	 * setAboveListener therefore need the dialog to have been shown first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_text_change);

		changeText = (TextView) findViewById(R.id.changeText);
		relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

	}

	public void setTask(HttpTask task) {
		this.task = task;
	}

	public void setContent(String content) {
		changeText.setText(content);
	}

	/**
	 * The listener fires for taps anywhere on the surrounding layout, not only on the text.
	 */
	public void setAboveListener(View.OnClickListener listener) {
		relativeLayout.setOnClickListener(listener);
	}

	public void setblewListener(View.OnClickListener listener) {
	}
}
