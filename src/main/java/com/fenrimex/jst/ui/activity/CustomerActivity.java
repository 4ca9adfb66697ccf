/*
 * Lists the operator's customers page by page from the server and lets the user search them.
 * sendRequest asks for page 1. Each getCustomers reply appends its rows as SortModel entries to
 * the static sourceDateList, and pulling at the list footer asks for the next page until the
 * reported page count is passed. A search with non-blank text asks the server instead; a
 * successful reply with results swaps in a new list and turns paging off. Tapping a row opens
 * CustomerPolicyActivity for that customer.
 */
package com.fenrimex.jst.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.sortlistview.CustomerAnotherAdapter;
import com.fenrimex.jst.sortlistview.SortModel;
import com.fenrimex.jst.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 客户列表
 */
public class CustomerActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, TextWatcher {
	private String oprId;
	private ListView lvCustomer;
	private PullToRefreshListView mPullToRefreshListView;
	private EditText etSearch;
	public ArrayList<Map<String, Object>> customerList = new ArrayList<Map<String, Object>>();
	private CustomerAnotherAdapter adapter;

	private TextView dialog;
	/**
	 * Page numbers as received (strings) and as parsed (ints). pagenum holds the next page to
	 * request, which is one past the last page received.
	 */
	String pageNum = "";
	String pageCount = "";
	int pagenum = 0;
	int pagecount = 0;

	/**
	 * Static list shared with the adapter. It is replaced with an empty list when the screen is
	 * created.
	 */
	public static ArrayList<SortModel> sourceDateList = new ArrayList<SortModel>();
	private TextView textView;
	private RelativeLayout rlSearch;
	private Button searchBtn;
	private String input = "";
	private Button ivsearch;
	/**
	 * Stays false until the first footer pull, so the first page reply builds the adapter and
	 * later replies only refresh it.
	 */
	private boolean appendPage = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is reset before init, so a new screen never shows rows from an earlier
		// instance.
		sourceDateList = new ArrayList<SortModel>();
		init(R.layout.activity_customer);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnDel:
			etSearch.setText("");
			break;
		case R.id.searchBtn:
			input = etSearch.getText().toString();
			// Blank or space-only input sends nothing. The request takes the operator id from
			// Utils rather than from the oprId field.
			if(!input.trim().equals("")){
				NetUtils.custInfoSearchRequest(mContext, Utils.getOprId(mContext),input, requestHandler);
			}
			break;
		}
	}

	@Override
	protected void setupView() {
		setupTopBaseView("客户查询", true);
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
		lvCustomer = mPullToRefreshListView.getRefreshableView();
		lvCustomer.setOnItemClickListener(this);
		// Only a pull up from the end of the list loads data; there is no pull-down refresh.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Only the footer pull loads more. It requests pagenum, which is the last page
				// received plus one. appendPage makes the reply append to the list instead of building a
				// new adapter.
				if(!refreshView.isHeaderShown()){
					if(pagenum <= pagecount){
						appendPage = true;
						NetUtils.getCustomers(mContext, oprId, pagenum+"", requestHandler);
					}
				}
			}
		});

		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.addTextChangedListener(this);
		findViewById(R.id.btnDel).setOnClickListener(this);
		
		textView = (TextView) findViewById(R.id.textView);
		rlSearch = (RelativeLayout) findViewById(R.id.rlSearch);
		
		searchBtn = (Button) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		ivsearch = (Button) findViewById(R.id.ivsearch);
		ivsearch.setOnClickListener(this);
	}

	@Override
	protected void setupData() {
		// The footer pull sends the oprId field read here. When the setting is absent, the id is
		// empty.
		oprId = getSharedPreferences("jst_setting", MODE_PRIVATE).getString("oprId", "");
		dialog = (TextView) findViewById(R.id.dialog);
		
		setupCustomer();
	}
	
	private void setupCustomer(){
		// The adapter wraps sourceDateList itself. Appended rows show after notifyDataSetChanged,
		// but a newly assigned list needs a new adapter.
		adapter = new CustomerAnotherAdapter(mContext, sourceDateList);
		lvCustomer.setAdapter(adapter);
	}

	@Override
	protected void sendRequest(Handler handler) {
		String oprId = getSharedPreferences("jst_setting", MODE_PRIVATE).getString("oprId", "");
		NetUtils.getCustomers(mContext, oprId, "1", handler);
	}

	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> map) {
		switch (requestId) {
		case NetUtils.http_getCustomers_id:
			customerList = (ArrayList<Map<String, Object>>) map.get("customerList");
			pageNum = (String) map.get("pageNum");
			pageCount = (String) map.get("pageCount");
			// parseInt throws on a missing or non-numeric page field. Example: a reply with
			// pageNum "2" and pageCount "5" leaves pagenum at 3, which the next footer pull
			// requests. A reply for page 5 leaves pagenum at 6, and the check below then turns
			// pulling off.
			pagenum = Integer.parseInt(pageNum);
			pagecount = Integer.parseInt(pageCount);
			pagenum++;
			System.out.println("pageNum====="+pageNum+"pageCount===="+pageCount);
			// An empty page adds nothing and leaves the visibility and the adapter as they were,
			// while the paging limit below still applies.
			if(customerList != null && !customerList.isEmpty()){
				lvCustomer.setVisibility(View.VISIBLE);
				dialog.setVisibility(View.GONE);
				textView.setVisibility(View.GONE);
				for (Map<String, Object> map2 : customerList) {
					SortModel sm = new SortModel();
					sm.setCode((String)map2.get("customerId"));
					sm.setName((String)map2.get("customerName"));
					sm.setSex((String)map2.get("customerSex"));
					sourceDateList.add(sm);
				}
				mPullToRefreshListView.onRefreshComplete();
				if(appendPage){
					adapter.notifyDataSetChanged();
				}else{
					setupCustomer();
				}
			}
			if(pagenum>pagecount){
				mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
			}
			break;
		case NetUtils.http_custInfoSearch_id:
			String rescode = (String) map.get("rescode");
			String pageNum1 = (String) map.get("pageNum");
			String pageCount1 = (String) map.get("pageCount");
			customerList = (ArrayList<Map<String, Object>>) map.get("customerList");
			// Only rescode "0000" is handled. With results, sourceDateList is replaced and paging
			// stops, so a footer pull cannot append pages of the full list to the search results.
			// With no results, the adapter is rebuilt over the list already shown.
			if("0000".equals(rescode)){
				if(customerList != null && !customerList.isEmpty()){
					sourceDateList = new ArrayList<SortModel>();
					for (Map<String, Object> map2 : customerList) {
						SortModel sm = new SortModel();
						sm.setCode((String)map2.get("customerId"));
						sm.setName((String)map2.get("customerName"));
						sm.setSex((String)map2.get("customerSex"));
						System.out.println("customerName22222===="+sm.getName());
						sourceDateList.add(sm);
					}
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
				setupCustomer();
			}
			break;
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SortModel sm = (SortModel) parent.getItemAtPosition(position);
		Intent intent = new Intent(mContext, CustomerPolicyActivity.class);
		// REORDER_TO_FRONT brings an existing CustomerPolicyActivity forward instead of stacking
		// another one. The extras carry the selected customer.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("customerId",sm.getCode());
		intent.putExtra("customerName",sm.getName());
		startActivity(intent);
		((Activity) mContext).overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
	}

	public void afterTextChanged(Editable s) {
		// This only keeps the latest text; the search runs when the search button is pressed.
		input = etSearch.getText().toString();
	}
	
	/* 
	 * 判断字符是否为身份证号码
	 */
	public boolean isCard(String s_aStr) {

        /*
         * 18位：前17位为数字，最后一位是校验位，可能为数字或字符X
         */
        Pattern p18 = Pattern.compile("[0-9]{6}(1|2)\\d{3}((0\\d)|(1[0-2]))(([0|1|2]\\d)|3[0-1])\\d{3}(\\d|[X])");
        // matches() needs the whole string to fit, so the accepted length is exactly 18
        // characters. These are six digits, a 1 or 2 and three digits for the year, two for the
        // month, two for the day, three more digits, and then a digit or an upper-case X. A
        // lower-case x is rejected.
        Matcher m = p18.matcher(s_aStr.toString());
        return m.matches();
   }

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
