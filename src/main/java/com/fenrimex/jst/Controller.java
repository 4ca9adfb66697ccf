/*
 * Process-wide singleton that keeps the current BaseActivity and a list of open contexts, and
 * routes teardown through them. setCurrentActivity must run first, because the dialog calls,
 * appExit and logout all go through that activity. Callers fill cxtList through getCxtList.
 * appExit stops XMPP, finishes each listed activity, drops the singleton and kills the process.
 * logout stops XMPP, clears the static lists of several activities, blanks the stored credentials,
 * cancels notifications, finishes the activities and opens LoginActivity while the process keeps
 * running.
 */
package com.fenrimex.jst;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenrimex.jst.net.HttpTask;
import com.fenrimex.jst.ui.activity.BaseActivity;
import com.fenrimex.jst.ui.activity.ContactActivity;
import com.fenrimex.jst.ui.activity.CustomerActivity;
import com.fenrimex.jst.ui.activity.FeatureActivity;
import com.fenrimex.jst.ui.activity.HadVisitedActivity;
import com.fenrimex.jst.ui.activity.LoginActivity;
import com.fenrimex.jst.ui.activity.RevertPolicyActivity;
import com.fenrimex.jst.utils.MyLogger;
import com.fenrimex.jst.xmpp.XmppServiceManager;

import java.util.ArrayList;

/**  
 * @Title: Controller.java
 * @Description: 管理当前Activity及应用退出、注销
 */
public class Controller {
	protected static MyLogger logger = MyLogger.getLogger();

	private static Controller _controller = null;

	private BaseActivity activity = null;

	private ArrayList<Context> cxtList = new ArrayList<Context>();

	private Controller() {

	}

	/**
	 * Created on first use; appExit sets it back to null, so any later call builds a fresh
	 * instance with an empty list.
	 */
	public static Controller getInstance() {
		if (_controller == null) {
			_controller = new Controller();
		}
		return _controller;
	}

	/**
	 * A context that is not a BaseActivity is ignored, and the previous activity stays current.
	 */
	public void setCurrentActivity(Context cxt) {
		if (cxt instanceof BaseActivity) {
			this.activity = (BaseActivity) cxt;
		}
	}

	public BaseActivity getCurrentActivity() {
		return activity;
	}

	/**
	 * Returns the live list, not a copy; MyApplication.AppExit walks this same list.
	 */
	public ArrayList<Context> getCxtList() {
		return cxtList;
	}

	/**
	 * Does nothing while no activity has been set.
	 */
	public void startProgressDialog(HttpTask task) {
		if (null != activity) {
			activity.showProgressDialog(task);
		}
	}

	public void dismissProgressDialog() {
		if (null != activity) {
			activity.dismissProgressDialog();
		}
	}
	
	/**
	 * @Title: appExit
	 * @Description: 应用程序退出
	 * @return void
	 */
	public void appExit() {
		
		XmppServiceManager.stopXmppService(activity);
		
		// Each non-null entry is cast to Activity, so only activities should be added to the list.
		for (Context c : cxtList) {
			if (null != c) {
				Activity ac = (Activity) c;
				ac.finish();
			}
		}
		cxtList.clear();
		activity = null;
		_controller = null;

		// Kills this process, so nothing after this line runs.
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	/**  
	 * @Title: logout
	 * @Description: 注销登陆:
	 * //需要停止 xmppservice，
	 * //清空与登陆相关的静态内容
	 * @return void
	 */
	public void logout() {
		
		XmppServiceManager.stopXmppService(activity);
		//清空：联系人、联系分组、保单、联系顾客、操作员登陆信息
		if(ContactActivity.groupList != null){
			ContactActivity.groupList.clear();
		}
		if(ContactActivity.contactList != null){
			ContactActivity.contactList.clear();
		}
		if(RevertPolicyActivity.contentList != null ){
			RevertPolicyActivity.contentList.clear();
		}
		if(CustomerActivity.sourceDateList != null){
			CustomerActivity.sourceDateList.clear();
		}
		if(FeatureActivity.bottleList != null){
			FeatureActivity.bottleList.clear();
		}
		if(HadVisitedActivity.bottleHistoryList != null){
			HadVisitedActivity.bottleHistoryList.clear();
		}

		SharedPreferences sp = activity.getSharedPreferences(AppConstants.SharedPreferencesName, Context.MODE_PRIVATE);
		// The current ID is read before it is blanked and is kept as oldOprId; the three commits
		// each write to disk in this order.
		String oprId = sp.getString("oprId", "");
		sp.edit().putString("oldOprId", oprId).commit();
		sp.edit().putString("oprId", "").commit();
		sp.edit().putString("oprPass", "").commit();

		NotificationManager notiManager = (NotificationManager) getCurrentActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notiManager.cancelAll();
		// 关闭cxtList
		for (Context c : cxtList) {
			if (null != c) {
				Activity ac = (Activity) c;
				ac.finish();
			}
		}
		logger.d("ConversationActivity.sourceDateList====" +CustomerActivity.sourceDateList); 
		Intent intent = new Intent();
		intent.setClass(MyApplication.getInstance(), LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 从非Activity上下文启动
		MyApplication.getInstance().startActivity(intent);
	}

}
