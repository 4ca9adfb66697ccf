/*
 * Shows the drift bottles held in FeatureActivity.bottleList as a list, rebuilding it on each
 * resume so that changes made on other screens show up. BaseActivity's init is given the layout,
 * and setupView wires the header: its left button returns to FeatureActivity and its right button
 * opens HadVisitedActivity. setupData copies each Bottle into a map keyed by field name and hands
 * the maps to a ServerListAdapter. requestHandler decodes a JSON reply and, on rescode 0000,
 * passes it to setupRequest, which can replace the rows with the response's own list.
 */
package com.fenrimex.jst.ui.activity;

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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.bean.Bottle;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.adapter.HadVisitedListAdapter;
import com.fenrimex.jst.ui.adapter.ServerListAdapter;
import com.fenrimex.jst.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListActivity extends BaseActivity implements TextWatcher {
	
	public static final int REQUEST_CODE_TO_SERVERLISTDETAILSACTIVITY = 2008; 
	
	private String customerType;//客户类型
	
	private String customerName;       //客户名称
	
	private String customerId;         //客户号
	
	private String requirements;       //客户需求
	
	private String address;            //客户地址
	private String county;             //区
	private String city;               //市
	private String province;           //省
	
	private String customerSex;        //客户性别
	
	private String bottleId;           //taskId
	
	private String visitTheWay;        //拜访方式
	
	private String telephone;          //客户号码
	
	private String insuretype;         //险种类型
	
	private String taskStatus;         //任务状态
	
	private String road;
	
	private String oprId;
	
	private TextView top_title;
	private RelativeLayout btn_left;
	private Button btn_right; 
	private ListView serverList;
	
	public HadVisitedListAdapter adapter;
	
	/**
	 * Rows for the adapter, one map per bottle; onResume empties it and setupData refills it, and
	 * setupRequest may swap in a different list object.
	 */
	private ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_serverlist);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Emptying first keeps setupData from appending a second copy of every bottle each time
		// this screen comes back to the front.
		list.removeAll(list);
		setupData();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_left: 
				accessNextPage(FeatureActivity.class, true); 
				break;
				
			case R.id.btn_right:
				accessNextPage(HadVisitedActivity.class, false);
				break;
		}
	}
	
	/** 重写此方法捕获返回键 **/
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only the first back press event counts, not auto-repeats; the jump to FeatureActivity
		// happens only when a focused view with a window token exists, and in every case the key
		// still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			System.out.println("down");
			if(getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				accessNextPage(FeatureActivity.class, true);
			}
			
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void setupView() {
		
		//头部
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
		
		serverList = (ListView)findViewById(R.id.serverList);
		
		
	}
	
	@Override
	protected void setupData() {
		// Operator id from preferences, empty when none is stored.
		oprId = getSharedPreferences("jst_setting",
				MODE_PRIVATE).getString("oprId", "");
		     
		     // Static list owned by FeatureActivity and shared with the details screen; when it is
		     // null the rows stay empty after the clear in onResume.
		     List<Bottle> bottleList = FeatureActivity.bottleList; 
		     if(bottleList != null){
		     for(int i = 0; i < bottleList.size(); i++){
			   Bottle bottle = bottleList.get(i);
			   Map<String, Object> map = new HashMap<String, Object>();
			   // Keys match the Bottle getter names, e.g. getCustomerName goes under customerName;
			   // the adapter is given only these maps.
			   map.put("customerType", bottle.getCustomerType());
			   map.put("customerName", bottle.getCustomerName());
			   map.put("customerId", bottle.getCustomerId());
			   map.put("requirements", bottle.getRequirements());
			   map.put("address", bottle.getAddress());
			   map.put("county", bottle.getCounty());
			   map.put("city", bottle.getCity());
			   map.put("province", bottle.getProvince());
			   map.put("customerSex", bottle.getCustomerSex());
			   map.put("bottleId", bottle.getBottleId());
			   map.put("visitTheWay", bottle.getVisitTheWay());
			   map.put("telephone", bottle.getTelephone());
			   map.put("insuretype", bottle.getInsuretype());
			   map.put("taskStatus", bottle.getTaskStatus());
			   map.put("road", bottle.getRoad());
			   list.add(map);
		   }
		     }
		   // An empty list gets its adapter too, so bottles gone since the last resume leave the screen.
		   if(list != null){
			   ServerListAdapter adapter = new ServerListAdapter(mContext,list);
			   adapter.updateListView(list);
			   serverList.setAdapter(adapter); 
		   }
	}
	
	@Override
	protected void sendRequest(Handler handler) {
		
	} 
	
	/**
	 * Decodes the reply text with JsonParser; an empty text is ignored, an undecodable one shows a
	 * format error, and any rescode other than 0000 shows a failure message.
	 */
	protected Handler requestHandler = new Handler() {
		public void handleMessage(Message msg) {
			String data = msg.obj.toString();
			if (!TextUtils.isEmpty(data)) {
				HashMap<String, Object> response = (HashMap<String, Object>) JsonParser.decode(data);
				if (response == null) {
					showMsg("服务器返回数据格式有误！");
					return;
				}
				String rescode = (String) response.get("rescode");

				if ("0000".equals(rescode)) {
					setupRequest(msg.what, msg.arg1, response);
				} else {
					showMsg("失败");					
				}

			}
		}
	};

	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> response) {
		// Dispatch is on requestId, that is msg.arg1, not on what; 26 is the task list reply.
		switch (requestId) {
		// 任务列表请求
		case NetUtils.http_gettasklist_id:
			logger.d("rhttp_gettasklist_id = " + response);
			// The response's list replaces the field itself, so the next onResume clears this list
			// rather than the old one; a missing or empty list leaves the current adapter on
			// screen.
			list = (ArrayList<Map<String, Object>>) response.get("list");
			if(list != null && !list.isEmpty()){
				ServerListAdapter adapter = new ServerListAdapter(mContext,list);
				adapter.updateListView(list);
				serverList.setAdapter(adapter); 
			}
			break;
		}
	}

	/**
	 * The text watcher callbacks take no action in this activity.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}
	/**
	 * Returns true at the first lowercase character and false otherwise, e.g. ABc returns true at
	 * index 2, while ABC and the empty string return false.
	 */
	public static boolean isAnyoneLowCase(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isLowerCase(c)) {
				return true;
			}
		}

		return false;

	}

}
