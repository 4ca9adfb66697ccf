/*
 * Shows a three-page swipeable guide with a row of indicator dots. It exits either when the third
 * page is tapped or as soon as the pager scrolls onto the third page. Both exits do the same
 * thing: on a first login they save isFirstLogin as false in the jst_setting preferences, clear
 * the static AppConstants flag and open LoginActivity, and in every case the guide then finishes.
 * The pages are built once in setupView and kept in list. MyAdapter hands them to the pager, and
 * textViews mirrors them index for index as dots.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;

import java.util.ArrayList;
import java.util.HashMap;

public class GuideActivity extends BaseActivity {

	private ArrayList<View> list;
	private TextView[] textViews;
	private TextView textView;

	private View firstView, secondView, thirdView;
	private ViewPager viewPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_guide);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void setupView() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		LayoutInflater mInflater = getLayoutInflater();
		firstView = mInflater.inflate(R.layout.view_guide_item1, null);
		secondView = mInflater.inflate(R.layout.view_guide_item2, null);
		thirdView = mInflater.inflate(R.layout.view_guide_item3, null);
		thirdView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppConstants.isFirstLogin) {
					// commit writes synchronously, so the flag is saved before LoginActivity
					// starts. The static field keeps the running process in step with the saved
					// value.
					getSharedPreferences("jst_setting",
							Context.MODE_PRIVATE).edit()
							.putBoolean("isFirstLogin", false).commit();
					AppConstants.isFirstLogin = false;
					accessNextPage(LoginActivity.class, false);
				}
				finish();
			}
		});
		list = new ArrayList<View>();
		list.add(firstView);
		list.add(secondView);
		list.add(thirdView);

		// One dot per page. The first dot starts selected (radio_s) to match the pager's initial
		// page 0.
		textViews = new TextView[list.size()];
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		// page indicator dots
		for (int i = 0; i < list.size(); i++) {
			textView = new TextView(this);
			// The size is given in pixels, so each dot is 15 by 15 px whatever the screen density.
			textView.setLayoutParams(new ViewGroup.LayoutParams(15, 15));
			textView.setPadding(0, 0, 2, 0);
			textViews[i] = textView;
			if (i == 0) {
				textViews[i].setBackgroundResource(R.drawable.radio_s);
			} else {
				textViews[i].setBackgroundResource(R.drawable.radio_n);
			}
			group.addView(textViews[i]);
		}

		viewPager.setAdapter(new MyAdapter());
		viewPager.setOnPageChangeListener(new MyListener());
	}

	@Override
	protected void setupData() {

	}

	@Override
	protected void sendRequest(Handler handler) {

	}

	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> data) {
	}

	class MyListener implements ViewPager.OnPageChangeListener {

		private int curPage = 0;

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
			// onPageScrolled reports the leftmost visible page, and that becomes 2 only once the
			// last page fills the screen. Reaching the third page therefore ends the guide without
			// a tap.
			if (pageIndex == 2) {
				if (AppConstants.isFirstLogin) {
					getSharedPreferences("jst_setting",
							Context.MODE_PRIVATE).edit()
							.putBoolean("isFirstLogin", false).commit();
					AppConstants.isFirstLogin = false;
					accessNextPage(LoginActivity.class, false);
				}
				finish();
			}
		}

		@Override
		public void onPageSelected(int position) {

			curPage = position;
			// Each dot is first set to selected, then every dot except the one at position is
			// reset, leaving exactly one radio_s. For example, position 1 gives n, s, n.
			for (int i = 0; i < textViews.length; i++) {
				textViews[i].setBackgroundResource(R.drawable.radio_s);
				if (position != i) {
					textViews[i].setBackgroundResource(R.drawable.radio_n);
				}
			}

		}

	}

	/**
	 * Serves the prebuilt views from list. Each page's view object is also its key, which is why
	 * isViewFromObject compares by identity.
	 */
	class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removing the view lets instantiateItem add the same instance again later without it
			// already having a parent.
			container.removeView(list.get(position));
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return super.getPageTitle(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(list.get(position));
			return list.get(position);
		}
	}
}
