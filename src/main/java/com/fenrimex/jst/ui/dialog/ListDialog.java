/*
 * Shows a title above a list of strings and reports taps through a caller-supplied item listener.
 * Items come from a String array or a string-array resource and are shown by the inner adapter,
 * one inflated text row per entry.
 */
package com.fenrimex.jst.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.R;

/**
 * 列表选择弹窗
 */
public class ListDialog extends BaseDialog {

	private ListView mContentList;
	
	private TextView mTitleTv;
	
	private Context mContext;

	public ListDialog(Context context) {
		super(context);
		mContext = context;
		setContentView(R.layout.dialog_list);
		mContentList = (ListView) findViewById(R.id.list_dialog_contentlist);
		mTitleTv  = (TextView) findViewById(R.id.list_dialog_title);
	}

	/**
	 * Each call installs a new adapter, replacing the rows shown before.
	 */
	public void setItems(String[] items){
		mContentList.setAdapter(new MyAdapter(mContext, items));
	}
	
	public void setItems(int id){
		String[] items = mContext.getResources().getStringArray(id);
		mContentList.setAdapter(new MyAdapter(mContext, items));
	}
	
	public void setTitle(String title){
		mTitleTv.setText(title);
	}
	
	/**
	 * getItem returns null, so the listener should use the position to look up the text in the
	 * array it passed to setItems.
	 */
	public void setItemClickListener(AdapterView.OnItemClickListener  listener){
		mContentList.setOnItemClickListener(listener);
	}
	
	/**
	 * Row count equals the array length, so a null array would fail in getCount.
	 */
	private class MyAdapter extends BaseAdapter{

		private Context mContext;
		private LayoutInflater mInflater;
		private String[] mItems;
		
		public MyAdapter(Context context,String[] items){
			this.mContext = context;
			this.mItems = items;
			mInflater = LayoutInflater.from(mContext);
		}
		@Override
		public int getCount() {
			return mItems.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every position rather than reusing convertView.
			View item = mInflater.inflate(R.layout.view_text_item, null);
			TextView tv = (TextView) item.findViewById(R.id.view_textitem_text);
			tv.setText(mItems[position]);
			return item;
		}
		
	}
}
