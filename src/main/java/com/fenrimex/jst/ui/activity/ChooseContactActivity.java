/*
 * Lets the user pick contacts from the operator's local database and start a chat with them.
 * setupData loads the contacts, sorts them by pinyin initial and builds a static
 * ChooseContactAdapter, handing it invalidateHeadHandler. The strip of picked heads is redrawn
 * from the static headUrlMap, and tapping a head drops that contact from headUrlMap and
 * ChooseContactAdapter.chooseMap. Confirm opens ChatActivity at once for one contact; for several,
 * it sends a createGroup request whose reply setupRequest saves before opening ChatActivity on the
 * new group. Both static maps outlive this screen and are cleared in onDestroy.
 */
package com.fenrimex.jst.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.sortlistview.CharacterParser;
import com.fenrimex.jst.sortlistview.ChooseContactAdapter;
import com.fenrimex.jst.sortlistview.PinyinComparator;
import com.fenrimex.jst.sortlistview.SideBar;
import com.fenrimex.jst.sortlistview.SortModel;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选择联系人示例
 * 
 */
public class ChooseContactActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Maps a contact code to its head value. The value is the contact's sex ("男", "女" or empty)
	 * or its image URL. Insertion order is kept because the head strip is drawn in that order. It
	 * is cleared in onDestroy.
	 */
	public static LinkedHashMap<String, String> headUrlMap = new LinkedHashMap<>();

	public static final int CHOOSE_ADD = 0x01;
	public static final int CHOOSE_REMOVE = 0x02;
	public static ChooseContactAdapter adapter;
	/** 排序游标比较器 */
	private PinyinComparator pinyinComparator;
	/** 汉字转换成拼音的类 */
	private CharacterParser characterParser;
	/** 右边字母侧边栏 */
	private SideBar sideBar;
	private TextView dialog;
	/** 所有的姓名的数据源 */
	private List<SortModel> SourceDateList = new ArrayList<SortModel>();
	/** 选中联系人复选框+头像 */
	private LinearLayout headGroup;
	private ImageView viewTemp;
	private HorizontalScrollView scrollview;
	private ListView sortListView;
	private ViewGroup head;
	/** 图片下载引擎 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	/** 保存的群组 */
	private ArrayList<Map<String, Object>> groupList;
	/** 保存的联系人 */
	private ArrayList<Map<String, Object>> contactList;
	/** 选中联系人的id，以逗号分隔 */
	private String user;
	/** 群组名字，显示 */
	private String name;

	/**
	 * Passed to the adapter in setupData. Any message sent to it redraws the head strip.
	 */
	private Handler invalidateHeadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			invalidateHead();
		}
	};

	/**
	 * Scrolls the strip to its far right end. invalidateHead posts here 100 ms after adding views,
	 * so the strip has been laid out with its new heads before its width is read.
	 */
	private Handler refreshHeadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			scrollview.smoothScrollTo(headGroup.getWidth(), 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_choose_contact);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the screen, so picks and contacts changed elsewhere show up.
		// reloadContact does nothing until an adapter exists.
		invalidateHead();
		reloadContact();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// These maps are static and would otherwise carry this screen's picks into the next
		// instance.
		headUrlMap.clear();
		ChooseContactAdapter.chooseMap.clear();
	}

	/**
	 * 重新加载联系人
	 */
	private void reloadContact() {
        // Skipped while adapter is null, that is, before any setupData has built one. Otherwise
        // the list is rebuilt from the database, re-sorted and handed to the adapter.
        if(adapter != null){
		if (groupList != null)
			groupList.clear();
		groupList = db.queryGroupByOprId(Utils.getOprId(mContext));

		if (contactList != null)
			contactList.clear();
		contactList = db.queryContact(Utils.getOprId(mContext));
		SourceDateList = filledData();
		// 根据a-z进行排序源数据
		Collections.sort(SourceDateList, pinyinComparator);

		adapter.updateListView(SourceDateList);
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.choose_confirm:
			if (!headUrlMap.isEmpty()) {
				// db.sort decides the order of the picked codes, and that order drives both the id
				// string and the name built below.
				ArrayList<String> sortList = db.sort(headUrlMap);
				// 目标群组
				if (sortList != null) {
					// Each code is prefixed with a comma, and the first comma is then removed:
					// codes A and B give ",A,B" and then "A,B".
					user = "";
					for (String key : sortList) {
						user += "," + key;// 拼接id

					}
					user = user.replaceFirst(",", "");
					// 群组名字，显示
					name = "";
					// For several picks, the name is the first contact's linkName, then "...",
					// then the pick count plus one for the operator, who joins the group below.
					// Three picks give "name...(4)".
					if (sortList.size() > 1) {
						Map<String, Object> map = db.queryContactById(
								sortList.get(0), false);
						name = (String) map.get("linkName")
								+ "..." + "(" + (sortList.size() + 1) + ")";
					} else if (sortList.size() == 1) {
						name = (String) db.queryContactById(
								sortList.get(0), false).get("linkName");
					}

					// 目标联系人
					if (sortList.size() == 1) {
						// One pick opens the chat straight away, without creating a group, and
						// passes the name built above.
						accessNextPage(ChatActivity.class,
								"from_contact", sortList.get(0),
								name, false, true);
					} else {
						// 多人时先创建群组，成员包括自己
						String users = Utils.getOprId(mContext) + "," + user;
						NetUtils.createGroup(mContext, Utils.getOprId(mContext), "",
								users, requestHandler);
					}
				}
			} else {
				showMsg("请选择联系人");
			}

			break;
		case R.id.choose_group:
			Toast.makeText(mContext, 0, Toast.LENGTH_SHORT).show();
			break;

		default:
			break;
		}
	}

	@Override
	protected void setupView() {
		setupTopBaseView("选择联系人", true);
		headGroup = (LinearLayout) findViewById(R.id.headGroup);
		viewTemp = (ImageView) findViewById(R.id.viewTemp);

		findViewById(R.id.choose_confirm).setOnClickListener(this);

		scrollview = (HorizontalScrollView) findViewById(R.id.scrollview);
	}

	@Override
	protected void setupData() {
		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}
			}

		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);

		groupList = db.queryGroupByOprId(Utils.getOprId(mContext));
		contactList = db.queryContact(Utils.getOprId(mContext));

		// 根据a-z进行排序源数据
		SourceDateList = filledData();
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new ChooseContactAdapter(this, SourceDateList, invalidateHeadHandler);
		sortListView.setAdapter(adapter);

	}

	@Override
	protected void sendRequest(Handler handler) {

	}

	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> data) {

		switch (requestId) {
		case NetUtils.http_createGroup_id:
			// The group is saved first, then the reply's member_info list is saved as contacts.
			// The chat then opens on the groupId from the reply, with the name built in onClick.
			ArrayList<Map<String, Object>> list = (ArrayList<Map<String, Object>>) data
					.get("member_info");
			// 增加群组后 groupId 从后台获取，
			db.saveGroup(data, Utils.getOprId(mContext));
			// 将新创建的群组保存成联系人
			db.saveContactList(list, 1,
					Utils.getOprId(mContext));
			String groupid = (String) data.get("groupId");
			accessNextPage(ChatActivity.class, "from_contact",
					groupid, name, true, true);
			break;
		default:
			break;
		}
	}

	/**
	 * 为ListView填充数据
	 * 
	 * @return
	 */
	private List<SortModel> filledData() {
		List<SortModel> mSortList = new ArrayList<SortModel>();
		// A null or empty contact list gives an empty, non-null list, so sorting and the adapter
		// still work.
		if (contactList == null || contactList.isEmpty())
			return mSortList;

		for (int i = 0; i < contactList.size(); i++) {
			// 跳过公共账号
			if ("公共账号".equals(contactList.get(i).get(
					"relation_type")))
				continue;

			SortModel sortModel = new SortModel();
			sortModel.setCode((String) contactList.get(i).get(
					"linkCode"));
			sortModel.setName((String) contactList.get(i).get(
					"linkName"));

			sortModel.setHead((String) contactList.get(i).get(
					"pic"));

			sortModel.setSex((String) contactList.get(i).get(
					"linkSex"));
			sortModel.setTel((String) contactList.get(i).get(
					"linkTel"));

			// 汉字转换成拼音
			String pinyin = characterParser.getSelling(sortModel.getName());
			// Only the first pinyin letter, upper-cased, is kept. A letter from A to Z becomes the
			// section; anything else goes under "#".
			String sortString = pinyin.substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}

			mSortList.add(sortModel);
		}
		return mSortList;

	}

	private void invalidateHead() {
		// Both arrays come back in reverse insertion order, and the loop walks them from the end.
		// Heads are therefore added in the order they were picked, with the first one leftmost.
		String[] urls = getHeadUrls();
		final String[] codes = getHeadCodes();
		headGroup.removeAllViews();
		for (int i = urls.length - 1; i >= 0; i--) {

			head = (ViewGroup) LayoutInflater.from(ChooseContactActivity.this)
					.inflate(R.layout.view_head, null);
			ImageView iv = (ImageView) head.findViewById(R.id.head);

			String headUrl = urls[i];
			// A value that is neither "女" nor a URL ("男", or a sex left empty) shows the male
			// default head.
			if (!"女".equals(headUrl) && !URLUtil.isNetworkUrl(headUrl)) {
				iv.setImageBitmap(Utils.toRoundBitmap(BitmapFactory
						.decodeStream(mContext.getResources()
								.openRawResource(R.drawable.bg_photo_nan_default), null,
								opt)));
			} else if ("女".equals(headUrl)) {
				iv.setImageBitmap(Utils.toRoundBitmap(BitmapFactory
						.decodeStream(mContext.getResources()
								.openRawResource(R.drawable.bg_photo_nv_default), null,
								opt)));
			} else {
				// A URL's image comes through the image loader (its caches, or a download) and is
				// shown round.
				imageLoader.displayImage(headUrl, iv, options, new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						((ImageView) view).setImageBitmap(Utils.toRoundBitmap(loadedImage));
					}
				});
			}
			// A final copy of i lets the listener find this head's code after the loop has moved
			// on.
			final int position = i;
			head.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 将该条记录在ChooseContactAdapter.chooseMap中去除
					ChooseContactActivity.headUrlMap.remove(codes[position]);
					// After the code leaves both maps, the adapter is told to refresh, and only
					// this head's view is removed, without a full redraw of the strip.
					ChooseContactAdapter.chooseMap.remove(codes[position]);
					adapter.notifyDataSetChanged();
					headGroup.removeView(v);
				}
			});

			headGroup.addView(head);
		}
		// viewTemp is added after the heads, so it is always last in the strip.
		headGroup.addView(viewTemp);
		scrollview.setSmoothScrollingEnabled(true);
		refreshHeadHandler.sendEmptyMessageDelayed(0, 100);
	}

	/**
	 * Fills the array from its end: values a, b, c in insertion order give [c, b, a]. An empty map
	 * gives an empty array, so no heads are drawn.
	 */
	private String[] getHeadUrls() {
		Set<String> keys = headUrlMap.keySet();
		Iterator<String> iter = keys.iterator();
		int i = keys.size();
		String[] urls = new String[i];
		while (iter.hasNext()) {
			urls[i - 1] = headUrlMap.get(iter.next());
			i--;
		}
		return urls;
	}

	/**
	 * Uses the same key order and indices as getHeadUrls, so codes[k] is the key for urls[k].
	 */
	private String[] getHeadCodes() {
		Set<String> keys = headUrlMap.keySet();
		Iterator<String> iter = keys.iterator();
		int i = keys.size();
		String[] codes = new String[i];
		while (iter.hasNext()) {
			codes[i - 1] = iter.next();
			i--;
		}
		return codes;
	}

}
