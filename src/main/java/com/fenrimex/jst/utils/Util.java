package com.fenrimex.jst.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * 提示工具类：加载等待框与Toast提示
 */
public class Util {

	private static Util instance = new Util();

	private Dialog dialog;

	public static Util getInstance() {
		return instance;
	}

	public void showDialog(Activity activity) {
		dialog = ProgressDialog.show(activity, null, "正在加载...");
	}

	/**
	 * 可在任意线程调用：Dialog.dismiss会转到它的UI线程执行
	 */
	public void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	public void showMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
