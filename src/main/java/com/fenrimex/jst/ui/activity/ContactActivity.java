/*
 * Shows the signed-in operator's contacts from the local database as a list sorted by pinyin, with
 * a search box that filters it and a letter sidebar that jumps to the first contact under a
 * letter. Pulling either refreshable list sends one contact request whose reply reaches
 * refreshHandler; a successful reply replaces every stored contact and group and then rebuilds the
 * list through setupContact. setupRequest takes the same full sync, plus online-status replies and
 * confirmed deletions. groupList, contactList and checkeMap are static, so other screens read and
 * change them. ContactAndAddActivity, for example, removes a deleted contact's key from checkeMap.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.HttpTask;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.sortlistview.CharacterParser;
import com.fenrimex.jst.sortlistview.ContactListAdapter;
import com.fenrimex.jst.sortlistview.PinyinComparator;
import com.fenrimex.jst.sortlistview.SideBar;
import com.fenrimex.jst.sortlistview.SortModel;
import com.fenrimex.jst.utils.JsonParser;
import com.fenrimex.jst.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactActivity extends BaseActivity {
	/**
	 * Handles the result of a pull-to-refresh request. The refresh spinners of both lists are
	 * stopped before anything else, so they also stop when the response is empty, malformed or an
	 * error. msg.obj must not be null.
	 */
	protected Handler refreshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			String data = msg.obj.toString();
			lvContact.onRefreshComplete();
			mListView.onRefreshComplete();
			// An empty reply does nothing beyond the spinner stop above.
			if (!TextUtils.isEmpty(data)) {
				HashMap<String, Object> map = (HashMap<String, Object>) JsonParser
				.decode(data);
				if (map == null) {
					showMsg("服务器返回数据格式有误！");
				} else {
					String rescode = (String) map.get("rescode");
					if ("0000".equals(rescode)) {
						// A success reply with any other what value is ignored. Only a data
						// request triggers the save.
						if (msg.what == HttpTask.HTTP_DATA_REQUEST) {
							logger.d("contact存数据库---------------->");
							ArrayList<Map<String, Object>> contact_list = (ArrayList<Map<String, Object>>) map
							.get("contact_list");
							ArrayList<Map<String, Object>> group_list = (ArrayList<Map<String, Object>>) map
							.get("group_list");
							// Deleting before saving makes the stored tables hold exactly the
							// server's lists, a full replacement rather than a merge.
							db.deleteAllContact();
							db.saveContactList(contact_list, 0, Utils.getOprId(mContext));
							db.deleteAllGroup();
							db.saveGroupList(group_list, Utils.getOprId(mContext));
							setupContact();
						}
					} else {
						showMsg("服务器异常！rescode=" + rescode);
					}
				}
			}
		}
	};
	private CharacterParser characterParser;
	/**
	 * The full sorted list. filterData always filters from this list, so it must never be replaced
	 * by a filtered one.
	 */
	private List<SortModel> SourceDateList;
	private PinyinComparator pinyinComparator;
	private ContactListAdapter adapter;
	private Map<String, Object> delContact;

	private long updateTime = 0L;

	/* 右侧按钮 */
	private Button btn_right;
	private EditText searchEdit;
	/**
	 * Maps linkCode to the isonline string. It is rebuilt from scratch on each status reply, and a
	 * duplicate linkCode keeps the last value.
	 */
	private Map<String, String> onlineStatusMap = new HashMap<String, String>();
	private PullToRefreshExpandableListView mListView;
	private PullToRefreshListView lvContact;
	/**
	 * Holds one false entry per contact linkCode, seeded in setupContact. It is static so that
	 * ContactAndAddActivity can remove a deleted contact's key.
	 */
	public static Map<String,Boolean> checkeMap = new HashMap<String,Boolean>();
	/** 好友列表群组集合 */
	public static ArrayList<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
	/** 好友列表 */
	public static ArrayList<Map<String, Object>> contactList = new ArrayList<Map<String, Object>>();
	/** 群组选中状态 */
	public static HashMap<Integer, Boolean> groupCheckMap = new HashMap<Integer, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_contact);

		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setBackgroundResource(R.drawable.add);
		btn_right.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only setupContact refills this map. A resume that only runs reloadContact therefore
		// leaves it empty.
		checkeMap.clear();
		// 联系人可能在搜索添加或详情删除后变化
		reloadContact();
	}

	/**
	 * 刷新联系人列表
	 */
	private void reloadContact() {
		// The adapter is null until setupContact has run, so a call before setupData has finished
		// does nothing.
		if (adapter != null) {
			if (groupList != null) {
				// Clearing before reassigning empties the old list object itself, which any other
				// holder of that reference also sees.
				groupList.clear();
			}
			groupList = db.queryGroupByOprId(Utils.getOprId(mContext));
			contactList.clear();
			contactList = db.queryContact(Utils.getOprId(mContext));
			SourceDateList = filledData();
			// Uses the same sort as setupContact, so the order stays the same after a reload as
			// after a sync.
			Collections.sort(SourceDateList, pinyinComparator);
			adapter.updateListView(SourceDateList);
		}
	}

	public static final int REQUEST_CODE_TO_SEARCHACTIVITY = 2000;
	/**
	 * Has the same value, 1005, as the result code that ContactAndAddActivity sets after a
	 * successful add.
	 */
	public static final int RESULT_CODE_GROUPINFOACTIVITY = 1005;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_add:
			accessNextPage(SearchActivity.class, false);
			break;
		case R.id.search_del:
			searchEdit.setText("");
			break;
		case R.id.btn_right:
			Intent intent = new Intent(ContactActivity.this, SearchActivity.class);
			// With REORDER_TO_FRONT, an existing SearchActivity instance is brought forward
			// instead of a second one being started.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, REQUEST_CODE_TO_SEARCHACTIVITY);
			this.overridePendingTransition(R.anim.new_dync_in_from_right,
					R.anim.new_dync_out_to_left);
			break;

		default:
			break;
		}
	}

	@Override
	protected void setupView() {
		setupTopBaseView("联系人", false);
		setupBottomBaseView(1);

		lvContact = (PullToRefreshListView) findViewById(R.id.lvContact);
		lvContact.getLoadingLayoutProxy().setReleaseLabel("");
		// Both lists send the same request to refreshHandler, which stops both spinners whichever
		// list was pulled.
		lvContact.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				NetUtils.getContactRequestNoLoadingAndReturnError(mContext,
						Utils.getOprId(mContext), refreshHandler);
			}

		});

		mListView = (PullToRefreshExpandableListView) findViewById(R.id.contact_list);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ExpandableListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				NetUtils.getContactRequestNoLoadingAndReturnError(mContext,
						Utils.getOprId(mContext), refreshHandler);
			}
		});
		findViewById(R.id.search_del).setOnClickListener(this);
		findViewById(R.id.search_del).requestFocus();
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Runs on every keystroke. It needs SourceDateList, characterParser and adapter to be
			// already set by setupData.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				filterData(s.toString());
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * 按输入过滤联系人：姓名包含输入，或拼音以输入开头；输入为空时显示全部
	 */
	private void filterData(String input) {
		List<SortModel> filterList = new ArrayList<SortModel>();
		// Example: input "Li" matches a name containing "Li", or a name whose pinyin starts with
		// "li". Only the pinyin test is lowercased. An empty input matches every entry because
		// contains("") is always true.
		for (SortModel sortModel : SourceDateList) {
			// String.valueOf turns a null name into the text "null" rather than failing.
			String name = String.valueOf(sortModel.getName());
			if (name.contains(input) || characterParser.getSelling(name).startsWith(input.toLowerCase())) {
				filterList.add(sortModel);
			}
		}
		adapter.updateListView(filterList);
	}

	@Override
	protected void setupTopBaseView(String title, boolean isBack) {
		super.setupTopBaseView(title, isBack);

		Button rightBtn = (Button) findViewById(R.id.btn_right);
		rightBtn.setOnClickListener(this);
	}

	private TextView dialog;
	private SideBar sideBar;
	@Override
	protected void setupData() {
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
				// A result of -1 means no contact has that letter, and the list stays where it is.
				if (position != -1) {
					// The +1 allows for the header row that the refreshable list keeps in front of
					// the adapter's items.
					lvContact.getRefreshableView().setSelection(position + 1);
				}
			}
		});
		// Runs last because filledData needs characterParser and the sort needs pinyinComparator.
		setupContact();
	}

	/**
	 * Unlike reloadContact, this creates a new adapter each time and also seeds checkeMap. A
	 * linkCode seen twice keeps a single entry.
	 */
	private void setupContact() {
		if (groupList != null) {
			groupList.clear();
		}
		groupList = db.queryGroupByOprId(Utils.getOprId(mContext));
		if (groupList != null) {
			contactList.clear();
		}
		contactList = db.queryContact(Utils.getOprId(mContext));
		SourceDateList = filledData();
		Collections.sort(SourceDateList, pinyinComparator);
		adapter = new ContactListAdapter(mContext, SourceDateList);
		lvContact.getRefreshableView().setAdapter(adapter);
		for (int i = 0; i < contactList.size(); i++) {
			Map<String, Object> item = contactList.get(i);
			if (!TextUtils.isEmpty((String)item.get("linkCode"))) {
				checkeMap.put((String) item.get("linkCode"), false);
			}
		}
	}

	@Override
	protected void sendRequest(Handler handler) {
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		// requestId selects the kind of result: the contact list is the same full sync as
		// refreshHandler, the status update carries online status and a deletion is confirmed.
		if (what == HttpTask.HTTP_DATA_REQUEST && requestId == NetUtils.http_getContact_id) {
			logger.d("contact存数据库---------------->");
			ArrayList<Map<String, Object>> contact_list = (ArrayList<Map<String, Object>>) data
			.get("contact_list");
			ArrayList<Map<String, Object>> group_list = (ArrayList<Map<String, Object>>) data
			.get("group_list");
			db.deleteAllContact();
			db.saveContactList(contact_list, 0, Utils.getOprId(mContext));
			db.deleteAllGroup();
			db.saveGroupList(group_list, Utils.getOprId(mContext));
			setupContact();
		}

		// Only redraws the list. The adapter is untouched if no list exists yet.
		if (requestId == NetUtils.http_updateStatus_id) {
			logger.d(data.toString());
			onlineStatusMap.clear();
			ArrayList<Map<String, Object>> statusList = (ArrayList<Map<String, Object>>) data
			.get("oprList");
			for (Map<String, Object> status : statusList) {
				String linkCode = (String) status.get("linkCode");
				String isonline = (String) status.get("isonline");
				onlineStatusMap.put(linkCode, isonline);
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		// The deletion is applied only when delContact is set. The local row is removed and the
		// list is rebuilt from the database.
		if (requestId == NetUtils.http_deleteContact_id && delContact != null) {
			db.deleteContactByLinkCode((String) delContact.get("linkCode"));
			reloadContact();
		}
	}

	/**
	 * Turns each contact row into a SortModel. The sort letter is the uppercased first pinyin
	 * character: a name starting with "z" pinyin gets "Z", and one starting with a digit gets "#".
	 */
	private List<SortModel> filledData() {
		List<SortModel> mSortList = new ArrayList<SortModel>();

		if (contactList == null || contactList.isEmpty()) {
			return mSortList;
		}

		for (int i = 0; i < contactList.size(); i++) {
			SortModel sortModel = new SortModel();
			sortModel.setCode((String) contactList.get(i).get("linkCode"));
			sortModel.setName((String) contactList.get(i).get("linkName"));
			sortModel.setHead((String) contactList.get(i).get("pic"));
			sortModel.setSex((String) contactList.get(i).get("linkSex"));
			sortModel.setTel((String) contactList.get(i).get("linkTel"));
			sortModel.setRelation((String) contactList.get(i).get("relation_type"));
			String pinyin = characterParser.getSelling(sortModel.getName());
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

}
