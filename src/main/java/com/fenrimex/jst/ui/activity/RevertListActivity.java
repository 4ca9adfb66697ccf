/*
 * Shows the visit results for one policy and opens a detail screen for a chosen entry. setupData
 * takes the policy fields from the launching intent and the operator id from the "jst_setting"
 * preferences. sendRequest then asks the server for results, with this class's requestHandler as
 * the callback. That handler decodes the JSON reply and passes it to setupRequest only when
 * rescode is "0000". setupRequest fills the list from classList, and tapping a row copies that
 * row's visit fields into a Bundle for RevertResultActivity.
 */
package com.fenrimex.jst.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.adapter.RevertListAdapter;
import com.fenrimex.jst.ui.dialog.ConfirmDialog;
import com.fenrimex.jst.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RevertListActivity extends BaseActivity {
	/**
	 * Policy and holder details read in setupData are forwarded unchanged to the detail screen;
	 * oprCode is an empty string when no operator id is stored.
	 */
	private String policyno, classCode, className, ownerName, personId, opDate, policy_no, oprCode;
	private String firstResult, firstReason, againReason;
	private ListView listView;
	RevertListAdapter adapter;
	private ArrayList<Map<String, Object>> revertList = new ArrayList<>();
	/**
	 * Rows of the reply's classList; the item click listener indexes it by row position, so it
	 * must be the same list that was handed to the adapter.
	 */
	private ArrayList<Map<String, Object>> classList = new ArrayList<Map<String, Object>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_revert_list);
	}

	@Override
	protected void setupView() {
		setupTopBaseView("回访结果", true);
		listView = (ListView) findViewById(R.id.listView);
	}

	@Override
	protected void setupData() {
		Bundle data = this.getIntent().getExtras();
		policyno = data.getString("policyno");
		classCode = data.getString("classCode");
		className = data.getString("className");
		ownerName = data.getString("ownerName");
		personId = data.getString("personId");
		opDate = data.getString("opDate");
		SharedPreferences pre = getSharedPreferences("jst_setting", MODE_PRIVATE);
		// The operator id comes from preferences rather than from the intent.
		oprCode = pre.getString("oprId", "");

		logger.i("policyno====" + policyno + ",oprCode====" + oprCode);
	}
	
	@Override
	protected void sendRequest(Handler handler) {
		logger.d("policyno===" + policyno + ",oprCode====" + oprCode);
		System.out.println("policyno===" + policyno + ",oprCode====" + oprCode);
		NetUtils.getRevertResults(mContext, policyno,oprCode,requestHandler);
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		switch (requestId) {
		case NetUtils.http_getRevertResult_id:
			if (data != null) {
				// A "9999" reply shows its reason in a dialog whose button also closes this
				// screen.
				if ("9999".equals(data.get("rescode"))) {
					showDialogs((String) data.get("rescode_reason"));
					break;
				}
				policy_no = (String) data.get("policy_no");
				classList =  (ArrayList<Map<String, Object>>) data.get("classList");
				logger.i("classList====" + classList);
				// With a null or empty classList no adapter or click listener is set, so the list
				// stays empty.
				if (classList != null && !classList.isEmpty()) {
					adapter = new RevertListAdapter(mContext, classList);
					listView.setAdapter(adapter);
					listView.setItemsCanFocus(true);
					listView.setOnItemClickListener(myListViewItemClick);
				}
			}
			break;
		}
	}

	/**
	 * Unlike showDialog, dismissing this dialog also finishes the activity.
	 */
	private void showDialogs(String reason) {
		final ConfirmDialog dialog = new ConfirmDialog(mContext);
		dialog.setContent(reason);
		dialog.setLeftListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		dialog.show();
	}

	private void showDialog(String reason) {
		final ConfirmDialog dialog = new ConfirmDialog(mContext);
		dialog.setContent(reason);
		dialog.setLeftListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Declared in this class, so the request made in sendRequest is answered by this handler.
	 */
	protected Handler requestHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Expects msg.obj to be non-null; an empty reply string is ignored without any
			// message.
			String data = msg.obj.toString();

			if (TextUtils.isEmpty(data))
				return;

			@SuppressWarnings("unchecked")
			HashMap<String, Object> map = (HashMap<String, Object>) JsonParser.decode(data);
			// A reply that does not decode to a map is reported as a format error.
			if (map == null) {
				showMsg("服务器返回数据格式有误！");
				return;
			}
			String rescode = (String) map.get("rescode");
			// Only a "0000" rescode reaches setupRequest, with msg.arg1 passed as the request id;
			// any other code shows a generic failure toast.
			if ("0000".equals(rescode)) {
				setupRequest(msg.what, msg.arg1, map);
			} else {
				showMsg("调用接口失败");
				return;
			}
		}
	};

	@Override
	public void onClick(View v) {

	}

	/**
	 * Maps the tapped row to its classList entry and forwards that entry's visit fields, together
	 * with the policy details from the intent, to RevertResultActivity.
	 */
	@SuppressWarnings("unchecked")
	AdapterView.OnItemClickListener myListViewItemClick = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each value is cast to String, so a non-string value in the row map would throw
			// ClassCastException; a missing key gives null, which putString accepts.
			String className = (String) classList.get(position).get("className");
			String visit_result = (String) classList.get(position).get("visit_result");
			String visit_create_time = (String) classList.get(position).get("visit_create_time");
			String visit_finish_time = (String)classList.get(position).get("visit_finish_time");
			String add_visit_result = (String)classList.get(position).get("add_visit_result");
			String isShowRecall = (String)classList.get(position).get("isShowRecall");
			String visit_reason = (String)classList.get(position).get("visit_reason");
			String insurance_code = (String)classList.get(position).get("insurance_code");
			String add_visit_finish_time = (String)classList.get(position).get("add_visit_finish_time");
			String add_visit_reason = (String)classList.get(position).get("add_visit_reason");
			String add_visit_create_time = (String)classList.get(position).get("add_visit_create_time");
			
			Intent intent = new Intent(mContext, RevertResultActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("policyno", policyno);
			bundle.putString("className", className);
			bundle.putString("personId", personId);
			bundle.putString("ownerName", ownerName);
			bundle.putString("opDate", opDate);
			bundle.putString("visit_result", visit_result);
			bundle.putString("visit_create_time", visit_create_time);
			bundle.putString("visit_finish_time", visit_finish_time);
			bundle.putString("add_visit_result", add_visit_result);
			bundle.putString("isShowRecall", isShowRecall);
			bundle.putString("visit_reason", visit_reason);
			bundle.putString("insurance_code", insurance_code);
			bundle.putString("add_visit_finish_time", add_visit_finish_time);
			bundle.putString("add_visit_reason", add_visit_reason);
			bundle.putString("add_visit_create_time", add_visit_create_time);
			intent.putExtras(bundle);
			// The transition is set right after startActivity so that it applies to this launch.
			startActivity(intent);
			((Activity) mContext).overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
		}
	};

}
