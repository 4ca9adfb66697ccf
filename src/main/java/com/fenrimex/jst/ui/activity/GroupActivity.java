/*
 * Lists the current operator's groups from the local database in a ListView, with a footer showing
 * the group count, and opens GroupInfoActivity for the tapped group. setupView creates the
 * inflater and list view, and setupData then uses them to build the adapter and footer, so
 * setupView must run first. GroupAdapter reads the shared mContentList field on every call, and
 * onResume reloads that field before notifying the adapter. Each row shows the group name and a
 * grid of two, three or four member photos, chosen by how many '|'-separated entries the
 * groupImage value holds. Any result from GroupInfoActivity is passed straight back to this
 * screen's caller, and the screen then closes.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GroupActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Request code used to start GroupInfoActivity, and reused as this screen's own result code
	 * when it forwards that result.
	 */
	public final static int RESULT_CODE_GROUPINFOACTIVITY = 1005;

	/**
	 * Rows returned by db.queryGroupByOprId, each read by the keys groupId, groupName, createId
	 * and groupImage. The field is reassigned on reload, so the adapter must always read it
	 * through the field and never keep its own reference.
	 */
	private ArrayList<Map<String, Object>> mContentList = new ArrayList<Map<String, Object>>();

	private ListView lvGroup;

	private GroupAdapter adapter;

	private LayoutInflater inflater;

	private TextView tvFoot;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code is checked, so any result code from GroupInfoActivity, a cancel
		// included, forwards its data unchanged and closes this list.
		if (requestCode == RESULT_CODE_GROUPINFOACTIVITY) {
			setResult(RESULT_CODE_GROUPINFOACTIVITY, data);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_group);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	protected void setupView() {
		setupTopBaseView("群组", true);

		inflater = LayoutInflater.from(this);
		lvGroup = (ListView) findViewById(R.id.lvGroup);
	}

	@Override
	protected void setupData() {
		findViewById(R.id.bottom).setVisibility(View.GONE);
		// 加载数据
		mContentList = db.queryGroupByOprId(Utils.getOprId(mContext));

		adapter = new GroupAdapter();

		LinearLayout foot = (LinearLayout) inflater.inflate(
				R.layout.view_listview_foot, null);
		tvFoot = (TextView) foot.findViewById(R.id.tvfoot);

		lvGroup.addFooterView(foot);
		lvGroup.setAdapter(adapter);
		lvGroup.setOnItemClickListener(this);

		// With no groups the footer keeps the text from its layout here; onResume later writes the
		// count, and it does so even when the count is 0.
		if (mContentList != null && !mContentList.isEmpty()) {
			tvFoot.setText(mContentList.size() + "个群组");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mContentList != null) {
			// The list is cleared and then replaced by a fresh query. The adapter sees the new
			// rows because getCount and getView read mContentList through the field.
			mContentList.clear();
			mContentList = db.queryGroupByOprId(Utils.getOprId(mContext));
			adapter.notifyDataSetChanged();
			tvFoot.setText(mContentList.size() + "个群组");
		}
	}

	@Override
	protected void sendRequest(Handler handler) {

	}

	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> data) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// the footer view sits at position == size (0 when there are no groups)
		if (mContentList == null || position == mContentList.size()) {
			return;
		}
		Map<String, Object> content;
		String groupID;
		String groupName;
		String createId;
		String num;

		content = mContentList.get(position);
		groupID = (String) content.get("groupId");
		groupName = (String) content.get("groupName");
		createId = (String) content.get("createId");
		// Takes the text after the first '|' of the name. For example, 'Team|5' gives '5'. A name
		// with no '|' gives the whole name, because indexOf returns -1 and -1 + 1 = 0.
		num = groupName.substring(groupName.indexOf("|") + 1);
		Intent i = new Intent(this, GroupInfoActivity.class);
		// REORDER_TO_FRONT brings an existing GroupInfoActivity instance to the front rather than
		// creating another one.
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		i.putExtra("string_param", groupID);
		i.putExtra("string_wparam", groupName);
		i.putExtra("string_dwparam", createId);
		i.putExtra("string_num", num);
		startActivityForResult(i, RESULT_CODE_GROUPINFOACTIVITY);
	}

	/**
	 * Loads imageUrl asynchronously through the shared imageLoader. Only on success does it set
	 * the bitmap, after passing it through Utils.toRectangleBitmap with isErectRect. On a failure
	 * or a cancel the ImageView keeps whatever it showed before.
	 */
	private void showImage(String imageUrl, final ImageView imageview,
			final boolean isErectRect) {
		imageLoader.loadImage(imageUrl, options, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				imageview.setImageBitmap(Utils.toRectangleBitmap(loadedImage,
						isErectRect));
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

	/**
	 * Rows map one to one onto mContentList. getCount returns 0 for a null or empty list, so
	 * getItem and getView are not reached in either of those cases.
	 */
	class GroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mContentList != null && !mContentList.isEmpty() ? mContentList
					.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mContentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so clicks are resolved by position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, Object> content = mContentList.get(position);

			// A new row is inflated on every call. All three photo grids start hidden, so at most
			// one of them is shown by the switch below.
			View view = inflater.inflate(R.layout.adapter_group_item, null);

			view.findViewById(R.id.group_photo2).setVisibility(View.GONE);
			view.findViewById(R.id.group_photo3).setVisibility(View.GONE);
			view.findViewById(R.id.group_photo4).setVisibility(View.GONE);

			String groupImage = (String) content.get("groupImage");
			if (!TextUtils.isEmpty(groupImage)) {
				// Splits on a literal '|', escaped because split takes a regex; Java drops
				// trailing empty pieces, so 'a|b|' yields 2 entries. For 'a|b|c' the length is 3
				// and the three-photo grid is used. A single entry, or more than 4, shows no grid.
				String[] groupImageArray = groupImage.split("\\|");
				switch (groupImageArray.length) {
				case 1:
					break;
				case 2:
					view.findViewById(R.id.group_photo2).setVisibility(
							View.VISIBLE);
					ImageView photo21 = (ImageView) view
							.findViewById(R.id.conversation_photo21);
					ImageView photo22 = (ImageView) view
							.findViewById(R.id.conversation_photo22);
					// An entry ending in '=' gets the bundled default photo, decoded with opt,
					// instead of a network load. Any other entry goes through showImage with true.
					if (groupImageArray[0].endsWith("=")) {
						photo21.setImageBitmap(Utils
								.toRectangleBitmap(
										BitmapFactory
												.decodeStream(
														mContext.getResources()
																.openRawResource(
																		R.drawable.bg_photo_nan_default),
														null, opt), true));
					} else {
						showImage(groupImageArray[0], photo21, true);
					}

					if (groupImageArray[1].endsWith("=")) {
						photo22.setImageBitmap(Utils
								.toRectangleBitmap(
										BitmapFactory
												.decodeStream(
														mContext.getResources()
																.openRawResource(
																		R.drawable.bg_photo_nan_default),
														null, opt), true));
					} else {
						showImage(groupImageArray[1], photo22, true);
					}
					break;
				case 3:
					view.findViewById(R.id.group_photo3).setVisibility(
							View.VISIBLE);
					ImageView photo31 = (ImageView) view
							.findViewById(R.id.conversation_photo31);
					ImageView photo32 = (ImageView) view
							.findViewById(R.id.conversation_photo32);
					ImageView photo33 = (ImageView) view
							.findViewById(R.id.conversation_photo33);

					// The second and third photos are shown directly by the loader, without
					// toRectangleBitmap. Only the first photo takes the '=' check, and here it is
					// cropped with false.
					imageLoader.displayImage(groupImageArray[1], photo32,
							options);
					imageLoader.displayImage(groupImageArray[2], photo33,
							options);

					if (groupImageArray[0].endsWith("=")) {
						photo31.setImageBitmap(Utils
								.toRectangleBitmap(
										BitmapFactory
												.decodeStream(
														mContext.getResources()
																.openRawResource(
																		R.drawable.bg_photo_nan_default),
														null, opt), false));
					} else {
						showImage(groupImageArray[0], photo31, false);
					}
					break;
				case 4:
					view.findViewById(R.id.group_photo4).setVisibility(
							View.VISIBLE);
					ImageView photo41 = (ImageView) view
							.findViewById(R.id.conversation_photo41);
					ImageView photo42 = (ImageView) view
							.findViewById(R.id.conversation_photo42);
					ImageView photo43 = (ImageView) view
							.findViewById(R.id.conversation_photo43);
					ImageView photo44 = (ImageView) view
							.findViewById(R.id.conversation_photo44);

					// All four photos are loaded directly, with no '=' check and no
					// toRectangleBitmap step.
					imageLoader.displayImage(groupImageArray[0], photo41,
							options);
					imageLoader.displayImage(groupImageArray[1], photo42,
							options);
					imageLoader.displayImage(groupImageArray[2], photo43,
							options);
					imageLoader.displayImage(groupImageArray[3], photo44,
							options);
					break;
				default:
					break;
				}
			}

			TextView nameTv = (TextView) view.findViewById(R.id.groupname);

			String groupName = (String) content.get("groupName");
			// The full stored name is shown, including any '|' suffix that onItemClick splits off.
			nameTv.setText(groupName);

			return view;
		}

	}
}
