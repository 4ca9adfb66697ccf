/*
 * Shows the messages of one customer, whose id arrives as the "ffid" intent extra, in an
 * expandable list with one group per message. getMessage first reads that customer's rows from the
 * local messageTable and asks the server only when none are stored. A pull on the header always
 * asks the server. Both server replies arrive in mHandler, which parses the JSON array, replaces
 * the shared list, stores each message in messageTable and rebuilds the adapter. A long press
 * deletes one message from both the table and the list, and expandedGroup tracks which single
 * group is open.
 */
package com.fenrimex.jst.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.jst.R;
import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.face.Message;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.adapter.MessageAdapter;
import com.fenrimex.jst.ui.view.PullToRefreshView;
import com.fenrimex.jst.utils.HttpApi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener {

	private ExpandableListView listView;
	private Button back;
	private TextView title;
	/**
	 * Shared by getMessage, mHandler and the delete dialog; a message's index here equals its
	 * group position in the adapter.
	 */
	private List<Message> list = new ArrayList<Message>(); 
	private MessageAdapter adapter;
	
	private Handler mHandler;
	private PullToRefreshView mPullToRefreshView;
	private SharedPreferences preferences;
	
	/**
	 * Position of the open group, or -1 when none is open; it starts at 0 because every adapter
	 * build expands group 0.
	 */
	private int expandedGroup = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		
		// The table must exist before getMessage queries it below; its column order fixes the
		// cursor indexes read in getMessage (0 dataId, 1 ffid, 2 msgType, 3 content, 4 pushDate,
		// 5-7 name1-3, 8-10 value1-3), so changing the columns means changing those indexes too.
		DBUtils.getInstance(this).execSQL("CREATE TABLE if not exists messageTable (dataId INT PRIMARY KEY,ffid TEXT, msgType TEXT, content TEXT, pushDate TEXT, name1 TEXT, name2 TEXT, name3 TEXT, value1 TEXT, value2 TEXT, value3 TEXT);");
		
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		
		listView = (ExpandableListView) findViewById(R.id.message_list);
		title = (TextView) findViewById(R.id.top_title);
		title.setText(getIntent().getStringExtra("name"));
		back = (Button) findViewById(R.id.btn_left);
        back.setVisibility(View.VISIBLE);
        // The oprId kept in this preferences file is put into every server request URL.
        preferences =getSharedPreferences("jst_setting", MODE_PRIVATE);
        
        back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MessageActivity.this.finish();
			}
		});
        
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				// Keeps at most one group open: opening a group collapses the one recorded in
				// expandedGroup.
				if(expandedGroup == -1){
					// 将当前项展开
					parent.expandGroup(groupPosition);
					expandedGroup = groupPosition;
				}else if(expandedGroup == groupPosition){
					parent.collapseGroup(expandedGroup);
					expandedGroup = -1;
				}else{
					// 将之前展开的合并
					parent.collapseGroup(expandedGroup);
					// 展开当前点的项
					parent.expandGroup(groupPosition);
					expandedGroup = groupPosition;
				}
				// Returning true consumes the click, so the list's own toggle does not run on top
				// of the expand and collapse done above.
				return true;
			}
		});
        
        // Created on the main thread inside onCreate, so handleMessage runs on the UI thread and
        // may change views and the list directly.
        mHandler = new Handler(){
        	@Override
        	public void handleMessage(android.os.Message msg) {
        		super.handleMessage(msg);
        		// Only what == 0 is handled, and msg.obj is then cast to the reply text.
        		if(msg.what == 0){
        			String result = (String)msg.obj;
        			// The header is completed before parsing, so it is reset even when the reply
        			// is empty or cannot be parsed.
        			if(msg.arg1==1){
        				mPullToRefreshView.onHeaderRefreshComplete();
        			}
        			// An empty reply skips parsing and keeps the list already shown; error still
        			// runs, and the adapter is rebuilt from that list.
        			if(!result.equals("")){
        				JSONArray json;
						try {
							json = new JSONArray(result);
							// The reply holds all of the customer's messages: it replaces the list.
							list.clear();
							for(int i=0;i<json.length();i++){
	        					JSONObject jo = json.getJSONObject(i);
	        					String msgType = jo.getString("msgType");
	        					String content = jo.getString("content");
	        					String name1 = jo.getString("name1");
	        					String name2 = jo.getString("name2");
	        					String name3 = jo.getString("name3");
	        					String value1 = jo.getString("value1");
	        					String value2 = jo.getString("value2");
	        					String value3 = jo.getString("value3");
	        					String pushDate = jo.getString("pushDate");
	        					String dataId = jo.getString("dataId");
	        					
	        					Message m = new Message();
	        					m.setType(msgType);
	        					m.setMessage(content);
	        					m.setCenter1(name1);
	        					m.setCenter2(name2);
	        					m.setCenter3(name3);
	        					m.setRight1(value1);
	        					m.setRight2(value2);
	        					m.setRight3(value3);
	        					m.setPushDate(pushDate);
	        					m.setDataId(dataId);
	        					
	        					list.add(m);
	        					
	        					ContentValues cv = new ContentValues();
	        					// dataId is stored as an int to match the INT PRIMARY KEY column,
	        					// and ffid comes from the same extra that getMessage filters on,
	        					// so these rows are found on the next visit.
	        					cv.put("dataId", Integer.parseInt(dataId));
	        					cv.put("ffid", getIntent().getStringExtra("ffid"));
	        					cv.put("msgType",  msgType);
									cv.put("content", content);
									cv.put("pushDate", pushDate);
									cv.put("name1", name1);
									cv.put("name2", name2);
									cv.put("name3", name3);
									cv.put("value1", value1);
									cv.put("value2", value2);
									cv.put("value3", value3);  	     	 
									DBUtils.getInstance(MessageActivity.this).save("messageTable", cv);
	        				}
						} catch (JSONException e) {
							e.printStackTrace();
							// A reply that is not a JSON array, such as server error text, is
							// passed to error for a toast, and return skips the adapter rebuild.
							error(result);
			    			return;
						}
        				
        			}
    				// This also runs after a successful parse: a reply of exactly [] parses to
    				// zero messages and clears the list, and error then shows the no-new-messages
    				// toast.
    				error(result);
    				if(list!=null&&!list.isEmpty()){
    					// The adapter is rebuilt with group 0 expanded, so expandedGroup is reset to match.
    					expandedGroup = 0;
    					adapter = new MessageAdapter(MessageActivity.this, list);
    					listView.setAdapter(adapter);
    					listView.expandGroup(0);
			    	}
        		}
        	}
        };
        
        getMessage();
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position counts the expanded child rows too; the message is the row's group.
				showDeleteDialog(ExpandableListView.getPackedPositionGroup(listView.getExpandableListPosition(position)));
				return false;
			}
		});
    }
    
    /**
     * position is a group index from the long-press listener, and it is also the index into list.
     */
    private void showDeleteDialog(final int position){
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("温馨提示");
    	builder.setMessage("确认要删除这条消息吗？");
    	builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The row is deleted by the dataId of the list entry, so this must happen before
				// that entry is removed on the next line.
				DBUtils.getInstance(MessageActivity.this).delete("messageTable", "dataId="+list.get(position).getDataId());
				list.remove(position);
				adapter.notifyDataSetChanged();
			}
		});
    	
    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
    	builder.create().show();
    }
    
    /**
     * Turns a server reply into a toast. Exactly [] after trimming shows a no-new-messages notice,
     * text containing s00 shows a system-busy notice, and text containing either of the two
     * network-failure phrases is shown as it is. Any other reply shows nothing.
     */
    private void error(String result){
    	if(result.trim().equals("[]")){
    		Toast.makeText(this, "没有新的消息！", Toast.LENGTH_LONG).show();
    	}else if(result.contains(("s00"))){
    		Toast.makeText(this, "系统繁忙，正在处理中！", Toast.LENGTH_LONG).show();
    	}else if(result.contains("请稍后再试")||result.contains("无法连接到网络")){
    		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
    	}
    }
    
    private void getMessage(){
    	// Cleared first, so a repeated call does not add the stored rows a second time.
    	list.clear();
    	// 转义单引号，防止SQL注入
    	String ffid = getIntent().getStringExtra("ffid");
    	String safeFfid = ffid == null ? null : ffid.replace("'", "''");
    	Cursor cur = DBUtils.getInstance(this).selectTable("select * from messageTable where ffid ='"+safeFfid+"'");
		// On an empty cursor, isAfterLast is true right away, so the loop runs zero times and the
		// server branch below is taken.
		cur.moveToFirst();
    	
		while(!cur.isAfterLast()){
			
			Message m = new Message();
			// Index 1 (ffid) is not read because the query already fixed it to this customer.
			m.setDataId(cur.getString(0));
			m.setType(cur.getString(2));
			m.setMessage(cur.getString(3));
			m.setPushDate(cur.getString(4));
			m.setCenter1(cur.getString(5));
			m.setCenter2(cur.getString(6));
			m.setCenter3(cur.getString(7));
			m.setRight1(cur.getString(8));
			m.setRight2(cur.getString(9));
			m.setRight3(cur.getString(10));
  	    	
			list.add(m);
  	    	cur.moveToNext();
  		}
		
  		if(list.size()>0){
  			Toast.makeText(this, "下拉可刷新数据！", Toast.LENGTH_LONG).show();
  			
  			// The refresh view's header is reset 1500 ms later, posted on the view's own queue.
  			mPullToRefreshView.postDelayed(new Runnable() {
  				@Override
  				public void run() {
  					mPullToRefreshView.onHeaderRefreshComplete();
  				}
  			}, 1500);
  			
			adapter = new MessageAdapter(this, list);
			listView.setAdapter(adapter);
			// Expands group 0, which matches the starting expandedGroup of 0.
			listView.expandGroup(0);
  		}else{
        	// Nothing is stored for this customer, so the server is asked, with an empty oprId
        	// when the preference is unset; the reply arrives in mHandler.
        	String url = NetUtils.MESSAGEURL+
	    				"?oprId="+preferences.getString("oprId", "")+
	    				"&custId="+getIntent().getStringExtra("ffid");
			HttpApi.connect(url, this, mHandler, true);
    	}
    	
    }
    
    @Override
	public void onHeaderRefresh(PullToRefreshView view) {
    	// Pull-to-refresh always goes to the server with the same URL as getMessage, but passes
    	// false; mHandler then replaces the list with the reply.
    	String url = NetUtils.MESSAGEURL+
    				"?oprId="+preferences.getString("oprId", "")+
    				"&custId="+getIntent().getStringExtra("ffid");
		HttpApi.connect(url, this, mHandler, false);
	}

}
