/*
 * Shows a grid of 13 built-in chat backgrounds and records which one the user picks. setupData
 * fills backgroundRes and attaches ImageAdapter to the grid view that setupView found. A tap
 * stores the picked position in AppConstants.chatBackgroundRes and in the "jst_setting"
 * preferences, clears the custom photo setting in both places, and redraws the grid. ImageAdapter
 * marks the cell whose position equals AppConstants.chatBackgroundRes, so that static field must
 * be set for the marker to show.
 */
package com.fenrimex.jst.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;

import java.util.HashMap;

public class SelectBackgroundActivity extends BaseActivity implements AdapterView.OnItemClickListener{
	
	private GridView mGridView;
	/**
	 * The saved setting is an index into this array, not a resource id, so reordering entries
	 * changes which image a stored index means.
	 */
	private int[] backgroundRes;
	private ImageAdapter mAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_selectbackground);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

	@Override
	protected void setupView() {
		setupTopBaseView("选择背景图", true);
		mGridView = (GridView)findViewById(R.id.layout_grid);
		mGridView.setOnItemClickListener(this);
	}

	@Override
	protected void setupData() {
	backgroundRes = new int[13];
	backgroundRes[0] = R.drawable.bg_chat_d;
	backgroundRes[1] = R.drawable.bg_chat_c1;
	backgroundRes[2] = R.drawable.bg_chat_c2;
	backgroundRes[3] = R.drawable.bg_chat_c3;
	backgroundRes[4] = R.drawable.bg_chat_c4;
	backgroundRes[5] = R.drawable.bg_chat_c5;
	backgroundRes[6] = R.drawable.bg_chat_c6;
	backgroundRes[7] = R.drawable.bg_chat_c7;
	backgroundRes[8] = R.drawable.bg_chat_c8;
	backgroundRes[9] = R.drawable.bg_chat_c9;
	backgroundRes[10] = R.drawable.bg_chat_c10;
	backgroundRes[11] = R.drawable.bg_chat_c11;
	backgroundRes[12] = R.drawable.bg_chat_c12;
	mAdapter = new ImageAdapter();
	// mGridView must already be set by setupView, or this call throws a NullPointerException.
	mGridView.setAdapter(mAdapter);
	}

	@Override
	protected void sendRequest(Handler requestHandler) {
		
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> result) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		AppConstants.chatBackgroundRes = position;
		// Two separate edits, each committed synchronously; the empty photo string clears any
		// custom photo so that the indexed background applies.
		getSharedPreferences("jst_setting", MODE_PRIVATE).edit().putInt("chatBackgroundRes", position).commit();
		getSharedPreferences("jst_setting", MODE_PRIVATE).edit().putString("chatBackgroundPhoto", "").commit();
		AppConstants.chatBackgroundPhoto = "";
		// Forces getView to run again so the select marker moves to the new position.
		mAdapter.notifyDataSetChanged();
	}
	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return backgroundRes.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Both branches set the image, because a recycled view may still show another
			// position's background.
			if(convertView == null) {
				view = getLayoutInflater().inflate(R.layout.view_grid_image, parent, false);
				ImageView imageView = (ImageView)view.findViewById(R.id.image);
				imageView.setBackgroundResource(backgroundRes[position]);
			} else {
				ImageView imageView = (ImageView)view.findViewById(R.id.image);
				imageView.setBackgroundResource(backgroundRes[position]);
			}
			// Exactly one cell shows the marker; if the stored index is outside 0 to 12, none
			// does.
			if(AppConstants.chatBackgroundRes == position) {
				view.findViewById(R.id.select).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.select).setVisibility(View.GONE);	
			}
			

			return view;
		}
	}

}
