/*
 * Home message screen that lists the operator's conversations from the local database and keeps
 * them current. onResume and receiveMessage both rebuild the list through refeshListView. The
 * search box filters the current adapter on every edit, and onPause clears the search so the
 * rebuilt list starts unfiltered. sendRequest asks the server for a version check and for offline
 * messages. setupRequest stores the offline messages and then schedules the repeating alarm, or
 * shows an update prompt when the server reports a new version. Tapping a row opens its chat, and
 * a long press offers to delete the conversation.
 */
package com.fenrimex.jst.ui.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.service.AlarmBroadcastReceiver;
import com.fenrimex.jst.sortlistview.CharacterParser;
import com.fenrimex.jst.ui.adapter.ConversationAdapter;
import com.fenrimex.jst.ui.dialog.CustomDialog;
import com.fenrimex.jst.ui.dialog.PopDialog;
import com.fenrimex.jst.utils.Utils;
import com.fenrimex.jst.xmpp.XmppServiceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 首页，聊天记录
 */
public class ConversationActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, TextWatcher, AdapterView.OnItemLongClickListener {
	private ConversationAdapter mAdapter;
	private ListView mListView;
	private ArrayList<Map<String, Object>> conversationList;
	private PopDialog dialog;
	private EditText searchEdit;
	private CharacterParser characterParser;
	public ImageView reddotBottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_conversation);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the text also fires afterTextChanged, which resets the adapter's filter. The
		// check skips this when the box is already empty.
		if (!TextUtils.isEmpty(searchEdit.getText().toString())) {
			searchEdit.setText("");
			searchEdit.clearFocus();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		/** 刷新列表 */
		refeshListView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_del://清除EditText输入
			searchEdit.setText("");
			break;
		case R.id.btn_right:// 顶部右侧按钮
			accessNextPage(ChooseContactActivity.class, false);
			break;
		}
	}

	@Override
	protected void setupView() {
		setupTopBaseView("消息", false);
		setupBottomBaseView(0);
		Button rightBtn = (Button) findViewById(R.id.btn_right);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.conversation_list);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(this); //EditText的监听事件
		findViewById(R.id.search_del).setOnClickListener(this);
		reddotBottom = (ImageView) findViewById(R.id.reddotBottom);
	}

	@Override
	protected void setupData() {
		characterParser = CharacterParser.getInstance();
		// The contact list is a static field of ContactActivity. It is loaded from the database
		// here only while it is empty, so an already filled list is kept.
		if (ContactActivity.contactList.size() == 0) {
			ContactActivity.contactList = db.queryContact(Utils
					.getOprId(mContext));
		}
	}

	private void setAlarm() {
		logger.d("start alarm ------------------->");
		// 立即开始执行，以后每隔10分钟执行一次
		Intent i = new Intent(ConversationActivity.this,
				AlarmBroadcastReceiver.class);
		i.setAction(AppConstants.ALARM_ACTION);
		// Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this
		// intent, so each offline-message reply re-arms one alarm instead of adding another.
		// RTC_WAKEUP with a first time of now fires at once and can wake the device. The inexact
		// interval lets the system batch later runs.
		PendingIntent pi = PendingIntent.getBroadcast(ConversationActivity.this,
				0, i, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();
		alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, now,
				AppConstants.getOfflineMsgTime, pi);
	}

	@Override
	protected void sendRequest(Handler handler) {
		// If the package lookup fails, the version stays empty and is sent as it is.
		String version = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Both requests go out together and answer through the same handler; setupRequest tells
		// the replies apart by request id.
		NetUtils.updateRequest(mContext, version, handler);
		NetUtils.getOfflineMessageRequest(mContext,
				Utils.getOprId(mContext), handler);
	}

	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> map) {
		switch (requestId) {
		case NetUtils.http_getOfflineMessage_id:
			ArrayList<Map<String, Object>> offLineMsgList = (ArrayList<Map<String, Object>>) map.get("offLineMsg");
			Utils.getOffLineMessage(mContext, offLineMsgList);// 离线消息入库
			// The alarm is set only after an offline-message reply has been stored.
			setAlarm();
			break;
		case NetUtils.http_update_id:
			String update_flag = (String) map.get("update_flag");
			String systemVersion = (String) map.get("system_version");
			String isforce = (String) map.get("isforce");
			final String update_url = (String) map.get("update_url");
			// The prompt appears only when update_flag is "1" and a download address is present.
			if("1".equals(update_flag) && !TextUtils.isEmpty(update_url)){
				final CustomDialog dialog = new CustomDialog(mContext);
				// The dialog cannot be dismissed with the back key, so the user has to pick a
				// button.
				dialog.setCancelable(false);
				dialog.setTitle("提示");
				dialog.setContent("检测到新版本，是否升级？");
				// For a forced update, both buttons finish every activity in the controller's list
				// except MyCardActivity and then stop the XMPP service. Only the left button first
				// opens update_url in a viewer. A non-forced update sets only the left listener.
				if("1".equals(isforce)){ //是否强制升级
					dialog.setLeftListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									   Uri.parse(update_url)); 
							dialog.dismiss();
							mContext.startActivity(intent);
							
							//关闭程序和xmpp
							for(Context c : mController.getCxtList()){
								if(c != null){
									if(!(c instanceof MyCardActivity)){
										((Activity)c).finish();
									}
								}
							}
							XmppServiceManager.stopXmppService(mContext);
						}
					});
					dialog.setRightListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							//关闭程序和xmpp
							for(Context c : mController.getCxtList()){
								if(c != null){
									if(!(c instanceof MyCardActivity)){
										((Activity)c).finish();
									}
								}
							}
							XmppServiceManager.stopXmppService(mContext);
						}
					});
				}else{
					dialog.setLeftListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									   Uri.parse(update_url)); 
							dialog.dismiss();
							mContext.startActivity(intent);
						}
					});
				}
				// Any exception from show is caught and ignored, and the prompt is then not shown.
				try {
					dialog.show();
				} catch (Exception e) {
				}
			}
			break;
		}
	}

	public void receiveMessage(Map<String, Object> msg) {
		logger.d(msg.toString());
		/** 刷新列表 */
		refeshListView();
		refreshConversationCount();
	}

	/*
	 * 刷新listView
	 */
	private void refeshListView() {
		// Without an operator id nothing is queried, and the current list and adapter stay in
		// place. Each refresh builds a new adapter, which drops any filter applied to the previous
		// one.
		if (!TextUtils.isEmpty(Utils.getOprId(mContext))) {
			conversationList = db.queryAllConversation(Utils.getOprId(mContext));
			mAdapter = new ConversationAdapter(mContext, conversationList);
			mListView.setAdapter(mAdapter);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position indexes the adapter's list, which a search may have filtered. The
		// conversation type is read fresh from the database, and type 3 opens the chat as a group.
		Map<String, Object> conversation = (Map<String, Object>) parent.getItemAtPosition(position);
		String user = (String) conversation.get("user");
		String name = (String) conversation.get("linkNames");
		Map<String, Object> map = db.queryConversationByUser(user,
				Utils.getOprId(mContext));
		boolean isGroup = false;
		// The cast unboxes conversationType from the database row, so that row must exist and must
		// hold an Integer.
		if ((Integer) (map.get("conversationType")) == AppConstants.CONVERSATION_TYPE_GROUP) {
			isGroup = true;
		}
		accessNextPage(ChatActivity.class, "from_conversation", user, name, isGroup, false);
	}

	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		Map<String, Object> conversation = (Map<String, Object>) parent.getItemAtPosition(position);
		final String user = (String) conversation.get("user");
		int unreadcount = (Integer) conversation.get("unreadCount");
		dialog = new PopDialog(mContext, R.style.ProgressDialog_Theme);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		// Button 2 deletes the conversation by user and refreshes the list at once. Button 3 and
		// outside touches only close the dialog. Returning true keeps the long press from also
		// firing onItemClick.
		dialog.setBtn1Text("删除此会话？");
		dialog.setBtn2OnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				db.deleteConversation(user);
				refeshListView();// 刷新列表
				dialog.dismiss();
			}
		});
		dialog.setBtn3OnclickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return true;
	}

	public void afterTextChanged(Editable s) {
		String input = searchEdit.getText().toString();
		// The adapter stays null until refeshListView has run with an operator id, so text typed
		// before that is not filtered.
		if (mAdapter != null) {
			mAdapter.getFilter().filter(input);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
