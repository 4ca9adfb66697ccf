package com.fenrimex.jst.sortlistview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.jst.R;

import java.util.ArrayList;

/**
 * 客户列表: one row per customer, a default head by sex and the name. The list passed in is kept,
 * so rows appended to it show after notifyDataSetChanged. Row taps are left to the ListView.
 */
public class CustomerAnotherAdapter extends BaseAdapter {
	private ArrayList<SortModel> list;
	private LayoutInflater mInflater;

	public CustomerAnotherAdapter(Context context, ArrayList<SortModel> list) {
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = mInflater.inflate(R.layout.adapter_customer_item, null);
		}
		SortModel model = list.get(position);
		// customerSex: "1" 男, "2" 女.
		((ImageView) view.findViewById(R.id.customer_head)).setImageResource("2".equals(model.getSex())
				? R.drawable.bg_photo_nv_default : R.drawable.bg_photo_nan_default);
		((TextView) view.findViewById(R.id.customer_name)).setText(model.getName());
		return view;
	}
}
