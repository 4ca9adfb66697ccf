/*
 * Routes the app at start. With both a stored operator id and password it opens WelcomeActivity,
 * otherwise LoginActivity, and in both cases it finishes itself so it leaves the back stack.
 */
package com.fenrimex.jst.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenrimex.jst.utils.Utils;

public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(TextUtils.isEmpty(Utils.getOprId(this)) || TextUtils.isEmpty(Utils.getOprPass(this))){
			//accessNextPage()跳转方法 LoginActivity是登录页面    finishFlg=true关闭当前页面
			accessNextPage(LoginActivity.class, true); // 1 登录页面
		}else{
			// 2首页面
			accessNextPage(WelcomeActivity.class, true);
		}
	}

	//activity跳转 nextClazz：目标页面       finishFlg：true为关闭当前页面    false为不关闭
	public void accessNextPage(Class<?> nextClazz, boolean finishFlg) {
		Intent intent = new Intent(this, nextClazz);
		// REORDER_TO_FRONT brings the target forward if it already runs in this task, instead of
		// starting a second copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		if (finishFlg) {
			finish();
		}
	}
}
