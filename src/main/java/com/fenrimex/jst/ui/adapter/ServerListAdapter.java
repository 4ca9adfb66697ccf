/*
 * Renders each customer task map in the inherited mContentList as a list row showing customer
 * type, name, phone, insurance types and a service-state button. getView also copies the row's
 * fields into a Bottle, and tapping the button opens ServerListDetailsActivity with that Bottle.
 * updateListView swaps the list and refreshes. getCount, getItem and getView all index that same
 * list, so it must be set before the adapter is displayed.
 */
package com.fenrimex.jst.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.jst.R;
import com.fenrimex.jst.bean.Bottle;
import com.fenrimex.jst.ui.activity.ServerListDetailsActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ServerListAdapter extends BaseListAdapter implements View.OnClickListener {

	public Context context;

	public static String contact_id;

	private Map<String, Object> content;

	private Map<String, Boolean> addMap = new HashMap<String, Boolean>();

	/**
	 * Field initializers run right after super(), so opt already exists when its decode settings
	 * are changed here.
	 */
	public ServerListAdapter(Context context, ArrayList<Map<String, Object>> contentList) {
		super(context, contentList);
		this.context = context;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
	}

	/**
	 * This constructor leaves context null and keeps opt at its default decode settings.
	 */
	public ServerListAdapter() {
		super();
	}

	BitmapFactory.Options opt = new BitmapFactory.Options();

	protected DisplayImageOptions options = new DisplayImageOptions.Builder()
			.resetViewBeforeLoading().cacheInMemory().cacheOnDisc()
			.imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(300)).build();

	/**
	 * Replaces the list reference rather than copying it. notifyDataSetChanged makes the list view
	 * call getCount and getView again against the new data.
	 */
	public void updateListView(ArrayList<Map<String, Object>> contentList) {
		mContentList = contentList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mContentList.size();

	}

	@Override
	public Object getItem(int position) {
		return mContentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are only stable until the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> content = mContentList.get(position);
		View view = mInflater.inflate(R.layout.adapter_serverlist, null);

		TextView client_type = (TextView) view.findViewById(R.id.client_type);
		TextView client_name = (TextView) view.findViewById(R.id.client_name);
		TextView client_phone = (TextView) view.findViewById(R.id.client_phone);
		TextView insure_type = (TextView) view.findViewById(R.id.insure_type);
		Button serverstateBtn = (Button) view.findViewById(R.id.serverstateBtn);
		// A null map entry still yields a row, showing the layout's default texts.
		if (content == null) {
			return view;
		}
		final String customerType = (String) content.get("customerType");
		// customerType must be present in the map. Any value other than "old", such as "new", gets
		// the new-customer text.
		if (customerType.equals("old")) {
			client_type.setText("你的老客户要投保,赶快联系哦!");
		} else {
			client_type.setText("你的新客户");
		}
		final String customerName = (String) content.get("customerName");
		final String requirements = (String) content.get("requirements");
		final String address = (String) content.get("address");
		final String county = (String) content.get("county");
		final String city = (String) content.get("city");
		final String province = (String) content.get("province");
		final String road = (String) content.get("road");
		String customerSex = (String) content.get("customerSex");
		final String customerId = (String) content.get("customerId");
		final String taskStatus = (String) content.get("taskStatus");

		final String bottleId = (String) content.get("bottleId");
		final String visitTheWay = (String) content.get("visitTheWay");
		if (!TextUtils.isEmpty(customerName)) {
			client_name.setText(customerName);
		}
		String telephone = (String) content.get("telephone");
		if (!TextUtils.isEmpty(telephone)) {
			client_phone.setText(telephone);
		}
		String insureType = (String) content.get("insuretype");
		String insures = "";
		// Codes are comma-separated digits mapped to labels, for example "0,2," becomes "寿险,健康险,"
		// and then "寿险,健康险" after the trailing-comma trim below. The labels contain no digits, so
		// later replace calls never touch earlier results.
		if (null != insureType && !insureType.equals("")) {
			insures = insureType.replace("0", "寿险").replace("1", "养老险")
					.replace("2", "健康险").replace("3", "意外险");
			if (insures.endsWith(",")) {
				insures = insures.substring(0, insures.length() - 1);
			}
		}
		if (!TextUtils.isEmpty(insureType)) {
			insure_type.setText(insures);
		}
		String serverstate = (String) content.get("taskStatus");
		if (!TextUtils.isEmpty(serverstate)) {
			// Status "2" shows the start-service label and any other non-empty status shows
			// in-service. A null or empty status keeps the layout's button text.
			if (serverstate.equals("2")) {
				serverstateBtn.setText("开始服务");
			} else {
				serverstateBtn.setText("服务中...");
			}
		}
		// The Bottle carries the insurance labels, not the raw codes.
		final Bottle bottle = new Bottle();
		bottle.setAddress(address);
		bottle.setBottleId(bottleId);
		bottle.setCity(city);
		bottle.setCounty(county);
		bottle.setCustomerId(customerId);
		bottle.setCustomerName(customerName);
		bottle.setCustomerSex(customerSex);
		bottle.setCustomerType(customerType);
		bottle.setInsuretype(insures);
		bottle.setProvince(province);
		bottle.setRequirements(requirements);
		bottle.setTaskStatus(taskStatus);
		bottle.setTelephone(telephone);
		bottle.setVisitTheWay(visitTheWay);
		bottle.setRoad(road);
		// The Bottle is final and built fresh per row, so each button's listener sends its own
		// row's data under the key "bottle".
		serverstateBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ServerListDetailsActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("bottle", bottle);
				intent.putExtras(bundle);
				mContext.startActivity(intent);

			}
		});

		return view;
	}

	/*
	 * 弹出信息提示
	 */
	public void showMsg(String message) {
		Toast.makeText(mContext, message, 2000).show();
	}

	@Override
	public void onClick(View v) {
	}
}
