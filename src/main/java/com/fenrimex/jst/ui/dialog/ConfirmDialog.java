/*
 * Shows a title, a message and one button wired by the caller. Text can be passed directly or as
 * string resource ids, which are resolved through the stored context.
 */
package com.fenrimex.jst.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenrimex.jst.R;

/**
 * 信息确认弹窗
 */
public class ConfirmDialog extends BaseDialog {

	TextView titleTv;

	TextView contentTv;

	Button leftButton;

	Context context;

	public ConfirmDialog(Context context) {
		super(context);
		setContentView(R.layout.dialog_confirm);
		this.context = context;
		titleTv = (TextView) findViewById(R.id.custom_dialog_title);
		contentTv = (TextView) findViewById(R.id.custom_dialog_content);
		leftButton = (Button) findViewById(R.id.custom_dialog_left);
	}

	public void setTitle(String title) {
		titleTv.setText(title);
	}

	/**
	 * Overrides the Dialog version, so resource-id titles go to the custom title view instead of
	 * the window title.
	 */
	@Override
	public void setTitle(int stringId) {
		titleTv.setText(context.getResources().getString(stringId));
	}

	public void setContent(String content) {
		contentTv.setText(content);
	}

	public void setContent(int stringId) {
		contentTv.setText(context.getResources().getString(stringId));
	}

	public void setLeftListener(View.OnClickListener listener) {
		leftButton.setOnClickListener(listener);
	}
}
