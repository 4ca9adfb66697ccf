/*
 * Lists the bottles caught by the last haul. On every onResume it empties its list of row maps and
 * rebuilds it in setupData from RodActivity.rodList, turning each Bottle into a map keyed by field
 * name for RodListAdapter. Tapping a row opens StartServerActivity with the Bottle at that index.
 * setupView sizes the ListView from the screen height. requestHandler passes each reply whose
 * rescode is "0000" to setupRequest, where a task-list reply replaces the rows with the server's
 * list.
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.bean.Bottle;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.adapter.HadVisitedListAdapter;
import com.fenrimex.jst.ui.adapter.RodListAdapter;
import com.fenrimex.jst.utils.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description: 捞瓶 单子列表显示
 */
public class RodListActivity extends BaseActivity implements TextWatcher {

	private RelativeLayout btn_left;
	private Button btn_right;
	private TextView top_title;
	public HadVisitedListAdapter adapter;
	/**
	 * These are the adapter's row data, emptied and refilled on each resume; each adapter is given
	 * this same list object.
	 */
	private ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
	private ListView rodLists;
	public static final int REQUEST_CODE_TO_SERVERLISTDETAILSACTIVITY = 2008; // 抢单详情
	private String oprId;// 柜员号
	private String customerId;// 客户号码
	private String visitTheWay;// 访问方式
	private String requirements;// 客户需求
	private String customerName;// 客户姓名
	private String customerType;// 客户类型
	private String insuretype;// 保险类型
	private String bottleId;// 漂流瓶编号
	private String province;// 省份
	private String city;// 市
	private String address;// 地址
	private String county;// 县区
	private String customerSex;// 客户性别
	private String taskStatus;// 任务状态
	private String road;// 线路
	private String telephone;// 电话号码

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_rodlist);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Emptying the list first stops setupData from appending the bottles again; without it,
		// two bottles and one extra resume would show four rows.
		list.removeAll(list);
		setupData();// 刷新页面
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.throwbacksea_btn:// 退捞按钮
			// Closes only this screen, returning to whatever activity lies beneath it.
			finish();
			break;
		case R.id.btn_left:
			accessNextPage(RodActivity.class, true);// 新任务列表——>捞瓶页面
			break;

		case R.id.btn_right:
			accessNextPage(HadVisitedActivity.class, false);// 新任务列表——>已访页面
			break;
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			System.out.println("down");
			// Here the move to RodActivity happens only when a focused view has a window token.
			// super.onKeyDown runs in every case.
			if ((getCurrentFocus() != null)	&& (getCurrentFocus().getWindowToken() != null)) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				accessNextPage(RodActivity.class, true);
			}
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
		rodLists = (ListView) findViewById(R.id.rodList);
		findViewById(R.id.throwbacksea_btn).setOnClickListener(this);// 退捞按钮
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int height = dm.heightPixels;
		// These are 260 raw pixels rather than dp units. For example, a 1920-pixel-high screen
		// gives the list a height of 1660 pixels.
		height = height - 70 - 90 - 100; // 减去顶部标题，分隔线，底部按钮
		ViewGroup.LayoutParams params = rodLists.getLayoutParams();
		params.height = height; // 改变listview的高
		rodLists.setLayoutParams(params);

	}

	@Override
	protected void setupData() {
		SharedPreferences preferences = getSharedPreferences("jst_setting", Context.MODE_PRIVATE);
		oprId = preferences.getString("oprId", "");
		List<Bottle> rList = RodActivity.rodList;
		// The map keys match the JSON field names, so the adapter receives rows shaped like the
		// server list used in setupRequest.
		if (rList != null) {
			for (int i = 0; i < rList.size(); i++) {// 将漂流瓶列表转换为列表适配器所需的数据
				Bottle bottle = rList.get(i);
				Map<String, Object> map = new HashMap<String, Object>();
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
				// 任务状态
				map.put("taskStatus", bottle.getTaskStatus());
				// 线路
				map.put("road", bottle.getRoad());
				list.add(map);
			}
		}

		// The adapter and click listener are set only when there are rows. With an empty rodList,
		// the ListView keeps whatever adapter it already had.
		if (list != null && !list.isEmpty()) {
			RodListAdapter adapter = new RodListAdapter(mContext, list);
			adapter.updateListView(list);
			rodLists.setAdapter(adapter);
			rodLists.setOnItemClickListener(myListViewItemClick);
		}

	}

	AdapterView.OnItemClickListener myListViewItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes RodActivity.rodList, not the adapter data, so both must keep the same
			// order and length.
			final Bottle bottle = RodActivity.rodList.get(position);
			Intent intent = new Intent(mContext, StartServerActivity.class);
			Bundle b = new Bundle();
			b.putSerializable("bottle", bottle);
			intent.putExtras(b);
			startActivity(intent);
		}
	};

	protected void sendRequest(Handler handler) {
	}

	/**
	 * Returns true at the first lower-case character. For example, "aB" returns true at index 0,
	 * while "" returns false. str must not be null.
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

		// The task list reply swaps in the server's list. The item click listener is not
		// attached in this path.
		switch (requestId) {
		case NetUtils.http_gettasklist_id: // 重新捞取瓶
			logger.d("rhttp_gettasklist_id = " + data);
			// Here list is pointed at the server's list object. The next onResume empties that
			// object and refills it from RodActivity.rodList.
			list = (ArrayList<Map<String, Object>>) data.get("list");

			if (list != null && !list.isEmpty()) {
				RodListAdapter adapter = new RodListAdapter(mContext, list);
				adapter.updateListView(list);
				rodLists.setAdapter(adapter);
			}

			break;

		default:
			break;
		}
	}

	protected Handler requestHandler = new Handler()

	{
		public void handleMessage(Message msg) {

			String data = msg.obj.toString();

			if (!TextUtils.isEmpty(data)) {

				@SuppressWarnings("unchecked")
				HashMap<String, Object> map = (HashMap<String, Object>) JsonParser.decode(data);

				if (map == null) {
					showMsg("服务器返回数据格式有误！");

				} else {
					String rescode = (String) map.get("rescode");
					// Any rescode other than "0000", including a missing one, shows the generic
					// failure message.
					if ("0000".equals(rescode)) {
						setupRequest(msg.what, msg.arg1, map);
					} else {
						showMsg("失败");
					}
				}
			}

		};

	};

}
