/*
 * Shows one label per month for a chosen year and colors it against today's date. Every month of a
 * past year is red and every month of a future year is gray; in the current year, each month
 * before the current one is red. The position is used as the zero-based month index.
 */
package com.fenrimex.jst.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenrimex.jst.R;

import java.util.Calendar;

public class GridAdapter extends BaseAdapter {

	
	
	private String[] monthsList;
	private Context context;
	private LayoutInflater inflater;
	private int yearText;

	public GridAdapter(Context ctx, String[] months,int year) {
		inflater = LayoutInflater.from(ctx);

		this.context = ctx;
		monthsList = months;
		yearText=year;
	}

	@Override
	public final int getCount() {
		return monthsList.length;
	}

	@Override
	public final Object getItem(int position) {
		return monthsList[position];
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.calendar_item, null);
			holder = new ViewHolder();
			holder.monthBtn = (TextView) convertView
					.findViewById(R.id.monthBtn);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.monthBtn.setText(monthsList[position]);

		Calendar calendar = Calendar.getInstance();
		int yearToday = calendar.get(Calendar.YEAR);
		int monthToday = calendar.get(Calendar.MONTH);
		// Calendar.MONTH is zero-based, and incrementing it here then subtracting 1 below cancels
		// out. In April, for example, MONTH is 3, monthToday is 4, and positions 0 to 2 turn red.
		monthToday++;
		// In the current year, the current month and later ones get no color here and keep
		// whatever the view already has.
		if (yearText < yearToday) {
			holder.monthBtn.setTextColor(Color.RED);
		} else if (yearText > yearToday) {
			holder.monthBtn.setTextColor(Color.GRAY);
		} else if (yearText == yearToday && position < (monthToday - 1)) {
			holder.monthBtn.setTextColor(Color.RED);
		}
		
				
		return convertView;
	}

	private class ViewHolder {
		TextView monthBtn;
	}

}
