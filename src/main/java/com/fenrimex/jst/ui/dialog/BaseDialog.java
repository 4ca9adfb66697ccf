package com.fenrimex.jst.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * 弹窗基类：无标题栏的浅色对话框
 */
public class BaseDialog extends Dialog {

	public BaseDialog(Context context) {
		super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
	}
}
