/*
 * Shows one year, held as text in the static date view, above a twelve-month grid. The left and
 * right arrows and horizontal swipes over the grid step the year; going back never goes below
 * 2013, and going forward has no upper limit. Each change builds a new GridAdapter for that year.
 * Tapping a month builds a year-MM key, looks it up in BrokerageActivity.fycList (filled by that
 * screen before it opened this one) and shows the value in moneyId. The back key leads to
 * BrokerageActivity.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.ui.adapter.GridAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * 佣金查询 带标题页面
 * 
 */
public class BrokerageFindActivity extends BaseActivity {
	RelativeLayout btn_left;
	private TextView moneyId;
	/**
	 * Static so the inner listeners can reach it as BrokerageFindActivity.date. Its text must
	 * always be a whole year, because every handler parses it.
	 */
	public static TextView date;
	private GridView grid;
	GridView grid1;
	GridView grid2;
	GridView grid3;
	ViewPager viewpager;
	int yearText;
	/* 月份名称 */
	private String[] monthsList = { "1月", "2月", "3月", "4月", "5月",
			"6月", "7月", "8月", "9月", "10月", "11月", "12月" };
	GridAdapter gridAdapter;
	private String type;
	private String empNo;
	private Intent intent;
	/**
	 * X positions of the last touch down and touch up over the grid. Every TouchListener instance
	 * writes these same two fields.
	 */
	private double x1 = 0;
	private double x2 = 0;
	private List<View> list = new ArrayList<View>();
	private PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(list.get(position % 16));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = list.get(position % 16);
			container.addView(view);
			return null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_brokerage_find);
	}

	@Override
	public void onClick(View v) {
		// The year is parsed before the switch, so any click, btn_left included, needs numeric
		// text in date.
		String dateText = (String) date.getText();
		int i = Integer.parseInt(dateText);
		switch (v.getId()) {
		case R.id.leftImg:
			/* 点击左侧 数字减1 */
			if (i <= 2013) {
				i = i;
			} else {
				i = i - 1;
			}
			date.setText(i + "");
			// A fresh adapter for the new year replaces the grid's contents. The item click
			// listener set in setupData stays attached.
			GridAdapter adapter = new GridAdapter(mContext, monthsList, i);
			grid.setAdapter(adapter);
			grid.setOnTouchListener(new TouchListener());

			break;
		case R.id.rightImg:
			/* 点击右侧 数字加1 */
			i = i + 1;
			date.setText(i + "");
			GridAdapter adapter1 = new GridAdapter(mContext, monthsList, i);
			grid.setAdapter(adapter1);
			grid.setOnTouchListener(new TouchListener());
			break;
		case R.id.btn_left:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void setupView() {
		setupTopBaseView("佣金查询", false);

		btn_left = (RelativeLayout) findViewById(R.id.btn_left);
		btn_left.setVisibility(View.VISIBLE);
		/* 年份的显示 */
		date = (TextView) findViewById(R.id.date);
		btn_left.setOnClickListener(this);
		btn_left.setOnClickListener(this);
		/* 佣金金额 */
		moneyId = (TextView) findViewById(R.id.moneyId);
		/* 动态生成 月 */
		grid = (GridView) findViewById(R.id.grid);
		findViewById(R.id.leftImg).setOnClickListener(this);
		findViewById(R.id.rightImg).setOnClickListener(this);
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			System.out.println("down");
			if (getCurrentFocus() != null
					&& getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
			accessNextPage(BrokerageActivity.class, true);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void setupData() {
		// The first year comes from the text the date view already holds, so that text must be a
		// number. setupView must also have assigned date and grid before this runs.
		String year = (String) date.getText();
		yearText = Integer.parseInt(year);
		gridAdapter = new GridAdapter(mContext, monthsList, yearText);
		grid.setAdapter(gridAdapter);
		grid.setOnItemClickListener(new ItemClickListener());
		grid.setOnTouchListener(new TouchListener());
		Bundle b = getIntent().getExtras();
		type = b.getString("type");
		empNo = b.getString("empNo");
	}

	@Override
	protected void sendRequest(Handler handler) {

	}

	/**
	 * Detects a horizontal swipe from the down and up X positions. A move of more than 100 pixels
	 * to the right steps back one year (not below 2013), and more than 100 to the left steps
	 * forward. For example, down at 50 and up at 200 gives 150, so the year goes back by one. A
	 * move of 100 or less changes nothing.
	 */
	class TouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				/* 当触屏开始点击屏幕的时候 */
				x1 = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				/* 当手指离开的时候 */
				x2 = event.getX();

				if (x2 - x1 > 100) {
					// 当手指从左向右滑动向前走一年
					String dateText = (String) date.getText();
					int i = Integer.parseInt(dateText);
					if (i <= 2013) {
						i = i;
					} else {
						i = i - 1;
					}
					date.setText(i + "");
					GridAdapter adapter = new GridAdapter(mContext, monthsList, i);
					grid.setAdapter(adapter);
				} else if (x1 - x2 > 100) {

					String dateText2 = (String) date.getText();
					int j = Integer.parseInt(dateText2);
					j = j + 1;
					date.setText(j + "");
					GridAdapter adapter = new GridAdapter(mContext, monthsList, j);
					grid.setAdapter(adapter);
				}
				break;

			default:
				break;
			}

			// Returning false leaves the event unconsumed, so the grid still handles it and taps
			// still reach onItemClick.
			return false;
		}
	}

	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> data) {

	}

	/* 监听月数的点击事件 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The old amount is cleared first, so nothing from an earlier month stays on screen.
			moneyId.setText("");
			// 点击之后的事件
			String year = (String) date.getText();
			int yearText = Integer.parseInt(year);
			// This local Calendar hides the static date field, which is why the key below names
			// that field through the class.
			Calendar date = Calendar.getInstance();
			int years = date.get(Calendar.YEAR);
			int months = date.get(Calendar.MONTH) + 1;
			String monthLabel = monthsList[position];
			// Splitting a label such as "7月" on "月" leaves "7", which parses to month number 7.
			String[] monthParts = monthLabel.split("月");
			String monthsText = monthParts[0];
			int monText = Integer.parseInt(monthsText);
			// A month is painted white when its year is after the current year, or when it is in
			// the current year and not before the current month. Calendar.MONTH counts from 0,
			// hence the + 1.
			if (yearText > years) {
				v.setBackgroundColor(Color.WHITE);
			}
			if (yearText == years) {
				if (monText >= months) {
					v.setBackgroundColor(Color.WHITE);
				}
			}
			// Keys use a two-digit month: "7月" gives year-07, while "11月" gives year-11. This is
			// the form looked up in BrokerageActivity.fycList.
			String monthKey =   BrokerageFindActivity.date.getText()+"-"+monthParts[0];
			if(monthParts[0].length()==1){
				monthKey =   BrokerageFindActivity.date.getText()+"-0"+monthParts[0];
			} 
			logger.d("fycList===="+BrokerageActivity.fycList);
			String  values = (String) BrokerageActivity.fycList.get(monthKey);
			// An empty value is shown as "0". Any other value, including the null for a missing
			// key, goes to setText as it is.
			if("".equals(values)){
				 moneyId.setText("0");
			}else{
				 moneyId.setText(values);
			} 
		}
	}

	class ItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}

	}
	

}
