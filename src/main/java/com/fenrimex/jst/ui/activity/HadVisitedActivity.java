/*
 * Shows the operator's visit history as a list and opens a detail screen for a tapped row.
 * sendRequest asks the server for the history using the operator id read in setupData.
 * requestHandler decodes the reply and passes successful ones to setupRequest, which fills both
 * the row maps for the adapter and the static bottleHistoryList of Bottle objects, in the same
 * order. onResume rebuilds the row maps from that static list, so changes the detail screen writes
 * into it appear when this screen comes back. A row click opens the Bottle at the same position.
 */
package com.fenrimex.jst.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.bean.Bottle;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.adapter.HadVisitedListAdapter;
import com.fenrimex.jst.utils.JsonParser;
import com.fenrimex.jst.utils.MyLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HadVisitedActivity extends BaseActivity implements TextWatcher{
	private RelativeLayout btn_left;
	private TextView top_title;
	private Button btn_right;
	private ListView hadvisitedList ;
	
	public HadVisitedListAdapter adapter;
	/**
	 * Row data for the adapter, one map per visit; a server reply replaces it outright, and each
	 * resume refills it from bottleHistoryList.
	 */
	private ArrayList<Map<String, Object>> taskHistoryList = new ArrayList<Map<String, Object>>();
	/**
	 * Static so the detail screen can update a visit's way in place; its order must match the rows
	 * shown, because a click reads it by position.
	 */
	public static List<Bottle> bottleHistoryList = new ArrayList<Bottle>();
	private int selectItem = -1;
	protected MyLogger logger = MyLogger.getLogger();
	/**
	 * Request code used when opening the detail screen, which replies with its own result code.
	 */
	public static final int REQUEST_CODE_TO_HADVISITEDDETAILSACTIVITY = 2006;
	/**
	 * Operator id from the jst_setting preferences, sent with the history request.
	 */
	public String oprId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_hadvisited);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_left:
				this.finish();
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onResume() {
	super.onResume();
	// Clears the row list in place before refilling it, so rows do not pile up on each resume.
	taskHistoryList.removeAll(taskHistoryList);
	List<Bottle>bottleList = bottleHistoryList;
	if(bottleList!=null){
		for (int i = 0; i < bottleList.size(); i++) {
			 Bottle model = bottleList.get(i);
			// Copies the fields the adapter shows; taskUpdateTime is not copied, and the detail
			// screen reads it from the Bottle rather than from these maps.
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("customerType", model.getCustomerType());
			map.put("customerName", model.getCustomerName());
			map.put("customerId", model.getCustomerId());
			map.put("requirements", model.getRequirements());
	       	map.put("address",model.getAddress());
	       	map.put("county",model.getCounty());
	       	map.put("city",model.getCity());
			map.put("province",model.getProvince());
			map.put("customerSex",model.getCustomerSex());
			map.put("bottleId",model.getBottleId());
			map.put("visitTheWay",model.getVisitTheWay());
			map.put("telephone", model.getTelephone());
			map.put("insuretype", model.getInsuretype());
			map.put("taskStatus", model.getTaskStatus());
			map.put("road", model.getRoad());
			// HashMap equality compares contents, so two visits with identical fields become one
			// row here.
			if (!taskHistoryList.contains(map)) {
				taskHistoryList.add(map);
			}
		}
	}
	// When the list is empty, the list view keeps whatever adapter it already had.
	if (taskHistoryList != null && !taskHistoryList.isEmpty()) {
		adapter = new HadVisitedListAdapter(mContext, taskHistoryList);
		hadvisitedList.setAdapter(adapter);
		hadvisitedList.setItemsCanFocus(true);
		hadvisitedList.setOnItemClickListener(myListViewItemClick);
	} 

	}
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			System.out.println("down");
			// Only touches that no child view consumed reach here; the keyboard is hidden when a
			// focused view holds a window token.
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}

		return super.onTouchEvent(me);
	}
	@Override
	protected void setupView() {
		// 初始化顶部条
		top_title = (TextView) findViewById(R.id.top_title);
		top_title.setText("已拜访");
		btn_left = (RelativeLayout) findViewById(R.id.btn_left);
		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		hadvisitedList = (ListView) findViewById(R.id.hadvisitedList);
	}

	@Override
	protected void setupData() {
		// A missing preference yields the given default.
		oprId = getSharedPreferences("jst_setting", MODE_PRIVATE).getString("oprId", "");
	}

	@Override
	protected void sendRequest(Handler handler) {
		// The reply is posted to requestHandler, which routes it to setupRequest.
		NetUtils.taskhistorylistRequest(mContext, oprId, requestHandler);
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		switch (requestId) {
		// msg.arg1 from the response selects the branch, and only the history list is handled.
		case NetUtils.http_taskhistorylist_id:
			// The server list becomes the new row data; its values are cast to String below, so
			// each field must be a string or absent.
			taskHistoryList = (ArrayList<Map<String, Object>>) data.get("list");
			// A fresh shared list is assigned even when the reply is empty, so visits from an
			// earlier load are dropped.
			bottleHistoryList = new ArrayList<Bottle>();
			if (taskHistoryList != null && !taskHistoryList.isEmpty()) {
				adapter = new HadVisitedListAdapter(mContext, taskHistoryList);
				// Builds one Bottle per row in the same order, so row i and bottleHistoryList
				// index i are the same visit; unlike onResume, this also carries taskUpdateTime,
				// which the detail screen checks.
				for (int i = 0; i < taskHistoryList.size(); i++) {
					Bottle model = new Bottle();
					model.setAddress((String) taskHistoryList.get(i).get("address"));
					model.setBottleId((String) taskHistoryList.get(i).get("bottleId"));
					model.setCity((String) taskHistoryList.get(i).get("city"));
					model.setCounty((String) taskHistoryList.get(i).get("county"));
					model.setCustomerId((String) taskHistoryList.get(i).get("customerId"));
					model.setCustomerName((String) taskHistoryList.get(i).get("customerName"));
					model.setCustomerSex((String) taskHistoryList.get(i).get("customerSex"));
					model.setCustomerType((String) taskHistoryList.get(i).get("customerType"));
					model.setInsuretype((String) taskHistoryList.get(i).get("insuretype"));
					model.setProvince((String) taskHistoryList.get(i).get("province"));
					model.setRequirements((String) taskHistoryList.get(i).get("requirements"));
					model.setTaskStatus((String) taskHistoryList.get(i).get("taskStatus"));
					model.setTelephone((String) taskHistoryList.get(i).get("telephone"));
					model.setVisitTheWay((String) taskHistoryList.get(i).get("visitTheWay"));
					model.setTaskUpdateTime((String) taskHistoryList.get(i).get("taskUpdateTime"));
					model.setRoad((String) taskHistoryList.get(i).get("road"));
					
					bottleHistoryList.add(model);
				}
				
				adapter.updateListView(taskHistoryList);
				hadvisitedList.setAdapter(adapter);
				hadvisitedList.setItemsCanFocus(true);
				hadvisitedList.setOnItemClickListener(myListViewItemClick);
			} else {
				// An empty or missing list only shows a message and leaves the previous adapter in
				// place.
				showMsg("未搜索到相关结果");
			}
			break;
		default:
			break;
		}
	}

	AdapterView.OnItemClickListener myListViewItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			 // The position indexes the shared list that was built alongside the rows.
			 Bottle model = bottleHistoryList.get(position);
			// 跳转到详情页
			Intent i = new Intent(mContext, HadVisitedDetailsActivity.class);
			Bundle bundle = new Bundle();
			// The Bottle travels as a Serializable extra under the key the detail screen reads.
			bundle.putSerializable("bottle", model);
			i.putExtras(bundle);
			
			startActivityForResult(i, REQUEST_CODE_TO_HADVISITEDDETAILSACTIVITY);
		}
	};
	// 请求响应处理
	@SuppressLint("HandlerLeak") protected Handler requestHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be non-null; an empty reply string is ignored without a message.
			String result = msg.obj.toString();

			if (!TextUtils.isEmpty(result)) {
				// A null decode result means the body could not be parsed; a parsed reply with any
				// rescode other than 0000 shows a failure message.
				HashMap<String, Object> m = (HashMap<String, Object>) JsonParser.decode(result);
				if (m != null) {
					String rescode = (String) m.get("rescode");
					if ("0000".equals(rescode)) {
						// msg.arg1 becomes the request id that setupRequest switches on.
						setupRequest(msg.what, msg.arg1, m);
					} else {
						showMsg("失败");
					}
				} else {
					showMsg("服务器返回数据格式有误！");
				}
			}
		}
	};

	/**
	 * Returns true at the first lowercase character; an empty string gives false.
	 */
	public static boolean isAnyoneLowCase(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isLowerCase(c))
				return true;
		}
		return false;
	}

	/**
	 * The text watcher callbacks do nothing here.
	 */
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
}
