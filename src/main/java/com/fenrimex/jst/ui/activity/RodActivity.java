/*
 * Runs the drift-bottle haul screen: the haul button sends a request with the operator id from
 * preferences, and requestHandler decodes the JSON reply, checks rescode and passes successful
 * replies to setupRequest. A haul reply becomes Bottle objects appended to the static rodList,
 * which RodListActivity reads once it is started; a task-count reply picks the haul button's
 * background. The left button and the back key go to FeatureActivity, and the right button goes to
 * HadVisitedActivity.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.bean.Bottle;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 漂流瓶捞取
 */
public class RodActivity extends BaseActivity implements TextWatcher {

	private Button rodBtn;
	private TextView top_title;
	/**
	 * Shared between screens: filled here by setupRequest, copied into rows by
	 * RodListActivity.setupData, and indexed by position in its item click listener.
	 */
	public static List<Bottle> rodList = new ArrayList<Bottle>();
	/**
	 * Read from the "jst_setting" preferences in setupData, with an empty string when the key is
	 * absent, and sent with every haul request.
	 */
	private String oprId;
	private RelativeLayout btn_left;
	private Button btn_right;
	private Bottle bottle = null;
	/**
	 * Holds -1 when the reply's grabTaskSize is an empty string, and otherwise the parsed count.
	 */
	private int grabTaskSizeInt;
	private String grabTaskSize = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_rob);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rodBtn:
			// Assigns a new list rather than clearing the old one, so the bottles from an earlier
			// haul are not shown again by the next RodListActivity.
			rodList = new ArrayList<Bottle>();
			NetUtils.rodRequest(mContext, oprId, requestHandler);
			break;
		case R.id.btn_left:
			accessNextPage(FeatureActivity.class, true);// 返回上一页面
			break;
		case R.id.btn_right:
			accessNextPage(HadVisitedActivity.class, false);// 已访客户列表
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of the back key counts (repeat count 0). super.onKeyDown is still
		// called afterwards, so the default back handling runs as well.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			System.out.println("down");
			if ((getCurrentFocus() != null)
					&& (getCurrentFocus().getWindowToken() != null)) {
				// Hides the soft keyboard, but only when some view has focus and is attached to a
				// window.
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			accessNextPage(FeatureActivity.class, true);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void setupView() {
		top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("漂流瓶");
		btn_left = (RelativeLayout) findViewById(R.id.btn_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.VISIBLE);
		btn_right.setBackgroundResource(R.drawable.history_bottle);
		btn_right.setText("已访");
		btn_right.setOnClickListener(this);
		findViewById(R.id.rodBtn).setOnClickListener(this);
		rodBtn = (Button) findViewById(R.id.rodBtn);

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void setupData() {
		// This is the same preferences file and key that RodListActivity reads.
		SharedPreferences preferences = getSharedPreferences("jst_setting", Context.MODE_PRIVATE);
		oprId = preferences.getString("oprId", "");

	}

	@Override
	protected void sendRequest(Handler handler) {

	}


	/**
	 * Returns true at the first character for which Character.isLowerCase holds. For example,
	 * "AbC" stops at index 1 and returns true, while "ABC" and "" return false. str must not be
	 * null.
	 */
	public static boolean isAnyoneLowCase(String str) {
		char c;
		for (int i = 0; i < str.length(); i++) {
			c = str.charAt(i);
			if (Character.isLowerCase(c)) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		// requestId is msg.arg1, passed on by the handler: 24 is a haul
		// result and 26 is the button state.
		switch (requestId) {
		case NetUtils.http_rod_id: // 捞瓶结果展示
			// The cast assumes JsonParser.decode stored the "list" value as an ArrayList of maps.
			ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) data.get("list");
			// The handler only passes a haul here with a non-empty list, so this guard only
			// matters for other callers.
			if (list != null && !list.isEmpty()) {
				for (int i = 0; i < list.size(); i++) {
					logger.d("rod list= " + list);
					// This local variable hides the bottle field. A key missing from the row
					// leaves that setter's value null, and each value must be a String for its
					// cast to succeed.
					Bottle bottle = new Bottle();
					bottle.setAddress((String) list.get(i).get("address"));
					bottle.setBottleId((String) list.get(i).get("bottleId"));
					bottle.setCity((String) list.get(i).get("city"));
					bottle.setCounty((String) list.get(i).get("county"));
					bottle.setCustomerId((String) list.get(i).get("customerId"));
					bottle.setCustomerName((String) list.get(i).get(
							"customerName"));
					bottle.setCustomerSex((String) list.get(i)
							.get("customerSex"));
					bottle.setCustomerType((String) list.get(i).get(
							"customerType"));
					bottle.setInsuretype((String) list.get(i).get("insuretype"));
					bottle.setProvince((String) list.get(i).get("province"));
					bottle.setRequirements((String) list.get(i).get(
							"requirements"));
					bottle.setTaskStatus((String) list.get(i).get("taskStatus"));
					bottle.setTelephone((String) list.get(i).get("telephone"));
					bottle.setVisitTheWay((String) list.get(i).get(
							"visitTheWay"));
					bottle.setRoad((String) list.get(i).get("road"));
					rodList.add(bottle);
				}
			}

			// Starts the list screen only after every bottle has been appended, because
			// RodListActivity copies rodList when it loads its data.
			startActivity(new Intent(mContext, RodListActivity.class));

			break;

		case NetUtils.http_gettasklist_id: // 捞瓶按钮
			// data must hold a grabTaskSize entry. Any text other than "" must parse as an
			// integer; for example, "3" gives 3 and selects the btn_rod background.
			if (data.get("grabTaskSize").equals("")) {
				grabTaskSizeInt = -1;
			} else {
				grabTaskSizeInt = Integer.parseInt((String) data.get("grabTaskSize"));
			}
			
			// Only a positive count gets btn_rod. A value of -1, 0 or any other negative keeps
			// rod_btns.
			if(grabTaskSizeInt == -1){
				rodBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.rod_btns));
			} else if(grabTaskSizeInt == 0){
				rodBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.rod_btns));
			} else if(grabTaskSizeInt > 0){
				rodBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rod));
			} else {
				rodBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.rod_btns));
			}
			
			break;
		default:
			break;
		}

	}

	protected Handler requestHandler = new Handler()

	{
		// msg.obj must be non-null because toString is called on it. Empty reply text is dropped
		// without any message, and a null decode result shows a format error.
		public void handleMessage(Message msg) {

			String data = msg.obj.toString();

			if (!TextUtils.isEmpty(data)) {

				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) JsonParser.decode(data);

				if (map == null) {
					showMsg("服务器返回数据格式有误！");

				} else {
					String rescode = (String) map.get("rescode");
					// 请求成功
					if ("0000".equals(rescode)) {
						// A successful haul with a missing or empty list shows a "no new orders"
						// message instead of opening the list screen.
						if (msg.arg1 == NetUtils.http_rod_id){
							@SuppressWarnings("unchecked")
							ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) map.get("list");
							if(list == null || list.size() < 1){
								showMsg("当前没有新单可抢");
							} else {
								setupRequest(msg.what, msg.arg1, map);
							}
						} else {
							setupRequest(msg.what, msg.arg1, map);
						}
					} else if (msg.arg1 == NetUtils.http_rod_id){
						if ("9999".equals(rescode)) {
							showMsg("调用接口不成功,请重试");
						} else if ("S0001".equals(rescode)) {
							showMsg("您所在业务渠道暂未开放抢单");
						} else if ("S0002".equals(rescode)) {
							showMsg("您存在未处理的任务");
						} 
					} else if (msg.arg1 == NetUtils.http_taskhistorylist_id){
						showMsg("无历史数据");
					}
				}
			}

		};

	};

}
