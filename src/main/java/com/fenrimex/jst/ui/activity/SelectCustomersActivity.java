/*
 * Lets the operator search for customers by a text query and pick one to open a messaging screen.
 * The search button reads the trimmed query and the operator id saved in the jst_setting
 * preferences. It builds a request URL and hands it to HttpApi.connect together with mHandler. The
 * reply arrives as a string in a message with what 0 and is parsed as a JSON array into UserInfo
 * entries in list, after which the list view gets a fresh adapter over that list. Tapping a row
 * passes that entry's customer name and ffid to MessageActivity.
 */
package com.fenrimex.jst.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.jst.R;
import com.fenrimex.jst.face.UserInfo;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.adapter.SelectCustomersAdapter;
import com.fenrimex.jst.utils.HttpApi;
import com.fenrimex.jst.utils.Util;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCustomersActivity extends Activity{

	/**
	 * Holds the rows of the latest parsed reply; the adapter and the row-click handler both index
	 * into this same list, so a click position maps straight to an entry.
	 */
	private List<UserInfo>list = new ArrayList<UserInfo>();
	private TextView titleTv;
	private EditText searchEditText;
	private ListView searchListView;
	private Handler mHandler;
	private SelectCustomersAdapter adapter;
	private Button searchButton;
	private Button back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bdsearch);
		
		titleTv = (TextView) findViewById(R.id.top_title);
		searchEditText = (EditText) findViewById(R.id.search_edit);
		searchListView = (ListView) findViewById(R.id.search_list);
		searchButton = (Button) findViewById(R.id.search_btn);
		
		findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		titleTv.setText("选择客户");
		
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getSearchResult();
			}
		});
		
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent goTo = new Intent(SelectCustomersActivity.this,MessageActivity.class);
				goTo.putExtra("name", list.get(position).getCustName());
				goTo.putExtra("ffid", list.get(position).getFfid());
				startActivity(goTo);
			}
		});
		
		// Created on the main thread in onCreate, so its callbacks may touch views; only messages
		// with what 0 are handled and any other message is dropped.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(msg.what==0){
					String result = (String) msg.obj;
					// An empty reply leaves list untouched, so the previous results are shown
					// again under a new adapter.
					if(!result.equals("")){//非空处理
						list.clear();
						try {
							JSONArray json = new JSONArray(result);
							for(int i = 0;i<json.length();i++){
								// Each element must carry all five keys; getString throws on a
								// missing one, which ends the loop and keeps the entries read so
								// far in the already cleared list.
								JSONObject jo = json.getJSONObject(i);
								String custName = jo.getString("custName");
								String custId = jo.getString("custId");
								String ffid = jo.getString("ffid");
								String policyno = jo.getString("policyno");
								String flag = jo.getString("flag");
								
								UserInfo ui = new UserInfo();
								ui.setCustName(custName);
								ui.setCustId(custId);
								ui.setFfid(ffid);
								ui.setPolicyno(policyno);
								ui.setFlag(flag);
								list.add(ui);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							error(result);
						}
					}
					error(result);
					adapter = new SelectCustomersAdapter(SelectCustomersActivity.this, list);
					searchListView.setAdapter(adapter);
				}
			}
		};
	}
	/**
	 * Maps a raw reply to a toast: [] with any surrounding whitespace means no match, text
	 * containing s00 gets a busy message, and replies containing either network-failure phrase are
	 * shown as they are; anything else, such as a normal JSON array, shows nothing.
	 */
	private void error(String result){
		if(result.trim().equals("[]")){//查无此客户
			Toast.makeText(SelectCustomersActivity.this, "没有查到该用户的信息！", Toast.LENGTH_LONG).show();
		}else if(result.contains("s00")){//系统繁忙，正在处理中
			Toast.makeText(SelectCustomersActivity.this, "系统繁忙，正在处理中！", Toast.LENGTH_LONG).show();
		}else if(result.contains("请稍后再试")||result.contains("无法连接到网络")){
			Toast.makeText(SelectCustomersActivity.this, result, Toast.LENGTH_LONG).show();
		}
	}
	private void getSearchResult(){
		// An empty or all-space query is refused with a message and no request is made.
		String seacherEdit = searchEditText.getText().toString().trim();
		if(!seacherEdit.equals("")){
			SharedPreferences sp = getSharedPreferences("jst_setting", MODE_PRIVATE);
			if(seacherEdit.contains("+")){
				// Every + becomes the literal text %23 before encoding, e.g. a+b becomes a%23b.
				seacherEdit = seacherEdit.replace("+", "%23");
			}
			// The single-argument URLEncoder.encode uses the platform default charset; oprId falls
			// back to an empty string when no operator id was saved.
			String url = NetUtils.SELECTURL+"?oprId="+sp.getString("oprId", "")+"&idxStr="+URLEncoder.encode(seacherEdit);
			HttpApi.connect(url, this, mHandler,true);
		}else{
			Util.getInstance().showMessage(this, "查询条件不能为空！");
		}
	}
}
