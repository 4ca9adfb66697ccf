package com.fenrimex.jst.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenrimex.jst.R;

/**
 * 双按钮提示弹窗：在ConfirmDialog的基础上加右侧按钮，右侧按钮默认关闭弹窗
 */
public class CustomDialog extends ConfirmDialog {

	Button rightButton;

	public CustomDialog(Context context) {
		super(context);
		// dialog_custom与dialog_confirm的控件id相同，另有custom_dialog_right
		setContentView(R.layout.dialog_custom);
		titleTv = (TextView) findViewById(R.id.custom_dialog_title);
		contentTv = (TextView) findViewById(R.id.custom_dialog_content);
		leftButton = (Button) findViewById(R.id.custom_dialog_left);
		rightButton = (Button) findViewById(R.id.custom_dialog_right);
		rightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setRightListener(View.OnClickListener listener) {
		rightButton.setOnClickListener(listener);
	}
}
