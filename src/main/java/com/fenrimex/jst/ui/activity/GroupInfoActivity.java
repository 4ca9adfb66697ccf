/*
 * Shows a chat group's members as a grid of four-tile rows and lets the user add members through a
 * contact picker, remove them in a toggled remove mode, rename the group, clear its message
 * history, delete it, or enter the group chat. The member list lives in contactList. setupData
 * fills it from the local database or, when nothing is stored, from a getGroupInfo request whose
 * reply arrives in setupRequest; onActivityResult and remove-mode taps then edit it, and each edit
 * ends in setupManagerGroupView, which rebuilds the whole grid. Each grid tile carries an Integer
 * tag, either a contactList index or -1 for add and -2 for remove, and onClick reads it to choose
 * an action. Before leaving by back, the top-left button or the chat button,
 * checkGroupMemberChange compares contactList with the stored members and offers to send the new
 * list with updateGroupMember; that reply re-stores the members and opens ChatActivity.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.dialog.CustomDialog;
import com.fenrimex.jst.ui.dialog.EditDialog;
import com.fenrimex.jst.ui.dialog.PopDialog;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Screen state is kept in fields rather than passed between methods: contactList, isMinus, the
 * group identifiers and the two exit flags are read by onClick, onBackPressed and the grid
 * builders alike.
 */
public class GroupInfoActivity extends BaseActivity {
	
	public static final int REQUEST_CODE_TO_ADDLINKMANACTIVITY = 0x7d1;
	public static final int RESULT_CODE_TO_CONTACTACTIVITY = 0x7d2;
	/**
	 * Request code used when a member tile opens ContactAndAddActivity; onActivityResult matches
	 * it together with that activity's own result code.
	 */
	public static final int REQUEST_CODE_TO_CONTACTANDADDACTIVITY = 0x7d3;
	/**
	 * Result code this screen hands back when it forwards a ContactAndAddActivity result and
	 * finishes.
	 */
	public static final int RESULT_CODE_GROUPINFOACTIVITY = 0x7d4;
	
	/**
	 * mContainer holds the grid rows; group is the row most recently inflated by a grid builder
	 * and is overwritten for each new row.
	 */
	private ViewGroup mContainer, group;
	private TextView tvGroupName;
	
	/**
	 * Working copy of the group's members, one map per member keyed by linkCode, linkName, pic,
	 * linkSex and so on; it is edited in memory and only written to the database after an
	 * updateGroupMember reply.
	 */
	private ArrayList<Map<String, Object>> contactList = new ArrayList<Map<String, Object>>();
	/**
	 * True while remove mode is on: tapping a member tile removes that member, and each member
	 * tile shows its remove marker.
	 */
	private boolean isMinus = false;
	/**
	 * Group id, group name and creator id come from the launching intent in setupView; createId
	 * decides whether the remove tile is offered.
	 */
	private String groupId = "";
	private String groupName = "";
	private String createId = "";
	/**
	 * Name typed in the rename dialog, held until the renameGroup reply confirms it.
	 */
	private String rename = "";
	/**
	 * Records which exit started a member update, "intochat" or "return".
	 */
	private String curAction = "";
	/**
	 * Shared confirmation dialog; the anonymous listeners read this field when clicked, so they
	 * dismiss whichever PopDialog it holds at that moment.
	 */
	private PopDialog dialog;
	
	/**
	 * Set after a rename or a history clear; either one makes the exits reopen the chat or resend
	 * the member list instead of just finishing.
	 */
	private boolean isRename = false;
	private boolean isClearHistory = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_groupinfo);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Handles three kinds of reply, each matched by its request code and result code pair; a reply
	 * matching none of them is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// SearchActivity跳转回来的
		if(requestCode == REQUEST_CODE_TO_CONTACTANDADDACTIVITY && resultCode == ContactAndAddActivity.RESULT_CODE_GROUPINFOACTIVITY) {
			// A result from ContactAndAddActivity, opened from a member tile, is passed up
			// unchanged under this screen's result code, and the screen closes.
			Log.d("test", "SearchActivity  requestCode");			
			setResult(RESULT_CODE_GROUPINFOACTIVITY, data);
			finish();
		}
		//添加联系人
		if (requestCode == 0 && resultCode == 0 && data != null) {
			// 接受传回来的数据，数据在bundle里面的map里。
			@SuppressWarnings("unchecked")
			HashMap<String, Boolean> checkMap = new HashMap<String, Boolean>();
			// This is the reply from ContactListActivity, started with request code 0 by the add
			// tile. The picks arrive as a Bundle of linkCode to boolean under "checkMap", and the
			// reply must carry it because keySet is called on it directly.
			Bundle bundle = data.getBundleExtra("checkMap");
			Set<String> keySet = bundle.keySet();
			Iterator<String> iter = keySet.iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				checkMap.put(key, bundle.getBoolean(key));
			}
			// 遍历得到该次返回结果。新选中的联系人增加到contactList中。
			Iterator<String> iterator = checkMap.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// Only checked entries are used; an unchecked entry never removes an existing
				// member, so removing stays with remove mode.
				Boolean check = checkMap.get(key);
				// 如果选中
				if (check) {
					// 遍历已经存在的选中联系人，判断有无重复
					boolean isContained = false;
					// A linear scan by linkCode keeps contactList free of duplicates: with [A, B,
					// C] shown, picking A adds nothing and picking D appends D.
					for (Map<String, Object> map : contactList) {
						String linkCode = (String) map.get("linkCode");

						if (key.equals(linkCode)) {
							isContained = true;
							break;
						}
					}

					if (!isContained) {
						// The new member's full map is read from the database by its linkCode and
						// appended at the end, so existing indices and tags keep their positions.
						Map<String, Object> contact = db.queryGroupContactById(key);
						contactList.add(contact);
					}
				}
			}
			// The grid is redrawn once, after all picks in the reply are merged.
			setupManagerGroupView();
			logger.d(checkMap);
		}
		//重命名
		if (requestCode == 1 && resultCode == 1 && data != null) {
			// This is the reply from GroupRenameActivity, started with request code 1 by the
			// renameGroup button.
			groupName = data.getStringExtra("groupName");
			 // Only a non-empty name marks the group as renamed, though the label shows whatever
			 // came back.
			 if(!TextUtils.isEmpty(groupName)){
				 isRename = true;
				}
			 tvGroupName.setText(groupName);	
		  }	
	  }
	
	//保存群组操作前检测成员是否有变更
	private boolean checkGroupMemberChange() {
		//默认数据库中的数据为原始数据
		ArrayList<Map<String, Object>> list = db.queryContactByRelationType(groupId, Utils.getOprId(mContext));
		// Returns true when contactList differs from the members stored for groupId under the
		// operator id; a null stored list counts as unchanged.
		if(list != null) {
			//先比较个数
			int size = list.size();
			// Different counts settle it at once, for example 5 stored members against 6 shown
			// after an add.
			if(size != contactList.size()) {
				return true;
			} else {
				//数量相等再逐个比较
				for(Map<String, Object> contact : list) {
					// With equal counts, each stored linkCode must appear somewhere in
					// contactList: stored [A, B, C] against shown [A, B, D] fails on C and returns
					// true. The match goes one way and does not count repeats.
					boolean isEqual = false;
					for(Map<String, Object> compare : contactList) {
						Object originalLinkcode = contact.get("linkCode");
						Object compareLinkcode = compare.get("linkCode");
						
						if(originalLinkcode.equals(compareLinkcode)) {
							isEqual = true;
							break;
						}
					}
					if(!isEqual) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Fixed buttons are matched by view id; every other click lands in default and is told
		// apart by the Integer tag the grid builder set.
		switch (v.getId()) {
		// A tap on the background or the container leaves remove mode: isMinus flips to false, so
		// the pass below hides every member's remove marker. Outside remove mode the tap does
		// nothing.
		case R.id.outwindow:
		case R.id.outwindow1:
		case R.id.group_container:
			logger.d("outwindow clicked -------------->");
			if(isMinus) {
				isMinus = !isMinus;
				for(int i = 0; i < mContainer.getChildCount(); i++) {
					ViewGroup group = (ViewGroup) mContainer.getChildAt(i);
					for(int j = 0; j < group.getChildCount(); j++) {
						ViewGroup viewGroup = (ViewGroup) group.getChildAt(j);
						// Untagged tiles and the add (-1) and remove (-2) tiles have no marker, so
						// only member tiles, tagged with their index, are toggled. The marker is
						// the second child of the tile's first child.
						if(viewGroup.getTag() == null) {
							continue;
						} else if((Integer) viewGroup.getTag() == -1 || (Integer) viewGroup.getTag() == -2) {
							continue;
						} else {
							if(isMinus) {
								((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.VISIBLE);
							} else {
								((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;
		// Opens GroupRenameActivity with request code 1, passing the current id and name; its
		// reply is handled in onActivityResult.
		case R.id.renameGroup: {
			Intent intent = new Intent(this,GroupRenameActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("groupId", groupId);
			intent.putExtra("groupName", groupName);
			startActivityForResult(intent, 1);
			overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
			break;
		}
		// Confirming with the dialog's left button deletes the stored history and the conversation
		// for this group and sets isClearHistory, so the exits later go through the chat or an
		// update.
		case R.id.group_delete_history: {
			final CustomDialog dialog = new CustomDialog(this);
			dialog.setTitle("提示");
			dialog.setContent("清空消息记录？");
			
			dialog.setLeftListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					db.deleteHistoryInfo(groupId, Utils.getOprId(mContext));
					db.deleteConversation(groupId);
					isClearHistory = true;
					dialog.dismiss();
					Toast.makeText(mContext, "已清空！", Toast.LENGTH_SHORT).show();
				}
			});
			dialog.show();
			break;
		}
		// Entering the chat with unsaved member edits asks first. The confirm button sends the
		// full member list, and the chat then opens from the updateGroupMember reply; the other
		// button opens the chat at once and leaves the edits unsent.
		case R.id.group_intochat:
			if(checkGroupMemberChange()) {
				this.dialog = new PopDialog(mContext, R.style.ProgressDialog_Theme);
				this.dialog.setCanceledOnTouchOutside(true);
				this.dialog.show();
				this.dialog.setBtn1Text("群组成员已经更改，是否修改群组信息？");
				this.dialog.setBtn2OnclickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						curAction = "intochat";
						dialog.dismiss();
						
						// Joins the linkCodes with commas: [A, B, C] builds ",A,B,C", and
						// replaceFirst drops the leading comma to give "A,B,C"; an empty list
						// stays "". The same join is used for every member request below.
						String group_info = "";
						for(int i = 0; i < contactList.size(); i++) {
							String linkCode = (String) contactList.get(i).get("linkCode");
							group_info += "," + linkCode;
						}
						group_info = group_info.replaceFirst(",", "");
						NetUtils.updateGroupMember(mContext, createId, groupId, group_info, requestHandler);
					}
					
				});
				
				this.dialog.setBtn3OnclickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						accessNextPage(ChatActivity.class, "from_group_info", groupId, groupName, true, true);
					}
				});
			} else {
				accessNextPage(ChatActivity.class, "from_group_info", groupId, groupName, true, true);
			}
			break;
		// Deleting the group sends every member except the operator, so members [me, A, B] give
		// "A,B". The reply comes back through requestHandler to setupRequest.
		case R.id.group_removegroup:
			dialog = new PopDialog(mContext, R.style.ProgressDialog_Theme);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			dialog.setBtn1Text("确认删除该群组？");
			dialog.setBtn2OnclickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					String group_info = "";
					for(int i = 0; i < contactList.size(); i++) {
						String linkCode = (String) contactList.get(i).get("linkCode");
						if(!linkCode.equals(Utils.getOprId(mContext))) {
							group_info += "," + linkCode;
						}
					}
					group_info = group_info.replaceFirst(",", "");
					logger.e(group_info);
					NetUtils.deleteGroupMember(mContext, createId, groupId, group_info, requestHandler);
				}
			});
			break;
		// Renames through a dialog: the name must be non-empty and at most 10 characters, and only
		// then is it kept in rename and sent. setupRequest applies it once renameGroup succeeds.
		case R.id.group_rename: {
			final EditDialog dialog = new EditDialog(mContext);
			dialog.setTitle("修改群组名");
			dialog.setLeftListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String name = dialog.getContent();
					if(TextUtils.isEmpty(name)) {
						showMsg("群组名称不能为空");
					} else if(name.length() > 10) {
						showMsg("群组名称不能超过10个字符");
					} else {
						rename = name;
						dialog.dismiss();
						NetUtils.renameGroup(mContext, Utils.getOprId(mContext), groupId, name, requestHandler);
					}
				}
			});
			dialog.show();
			break;
		}
		// The top-left back button offers to save member edits the same way as the chat button.
		// Without edits it reopens the chat after a rename or a history clear, and otherwise just
		// finishes with a slide transition.
		case R.id.btn_left:
			if(checkGroupMemberChange()) {
				this.dialog = new PopDialog(mContext, R.style.ProgressDialog_Theme);
				this.dialog.setCanceledOnTouchOutside(true);
				this.dialog.show();
				this.dialog.setBtn1Text("是否更改群组成员？");
				this.dialog.setBtn2OnclickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						curAction = "return";
						String group_info = "";
						for(int i = 0; i < contactList.size(); i++) {
							String linkCode = (String) contactList.get(i).get("linkCode");
							group_info += "," + linkCode;
						}
						group_info = group_info.replaceFirst(",", "");
						NetUtils.updateGroupMember(mContext, createId, groupId, group_info, requestHandler);
					}
					
				});
				
				this.dialog.setBtn3OnclickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						finish();
					}
				});
			} else {
				if(isRename||isClearHistory){
					accessNextPage(ChatActivity.class, "from_group_info", groupId, groupName, true, true);
				} else {
			        finish();
				    overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);				
					}
				}
			break;
		default:
			// Every tile registered by setupManagerGroupView gets an Integer tag before its
			// listener, so this unboxing holds for any grid tap.
			int tag = (Integer) v.getTag();
			logger.d("position = " + tag);
			
			switch (tag) {
			//点击加号增加群成员
			case -1:
				// The add tile passes the current members, comma-joined, as groupInfo to
				// ContactListActivity; the reply comes back with request code 0.
				String group_info = "";
				for(int i = 0; i < contactList.size(); i++) {
					String linkCode = (String) contactList.get(i).get("linkCode");
					group_info += "," + linkCode;
				}
				group_info = group_info.replaceFirst(",", "");
				Intent intent = new Intent();
				intent.setClass(mContext, ContactListActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("string_param", "from_groupInfo");
				intent.putExtra("groupInfo", group_info);
				startActivityForResult(intent, 0);
				break;
			//点击减号减群成员
			case -2:
				// The remove tile toggles remove mode and shows or hides the marker on every
				// member tile to match, without rebuilding the grid.
				isMinus = !isMinus;
				for(int i = 0; i < mContainer.getChildCount(); i++) {
					ViewGroup group = (ViewGroup) mContainer.getChildAt(i);
					for(int j = 0; j < group.getChildCount(); j++) {
						ViewGroup viewGroup = (ViewGroup) group.getChildAt(j);
						if(viewGroup.getTag() == null) {
							continue;
						} else if((Integer) viewGroup.getTag() == -1 || (Integer) viewGroup.getTag() == -2) {
							continue;
						} else {
							if(isMinus) {
								((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.VISIBLE);
							} else {
								((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			default:
				// Here tag is a contactList index. In remove mode the tap removes that member
				// locally, refusing the operator's own tile and refusing when only 3 members
				// remain: with 4 members one removal is allowed, leaving 3.
				if(isMinus) {
					final Map<String, Object> removeContact = contactList.get(tag);
					String linkCode = (String) removeContact.get("linkCode");
					if(linkCode.equals(Utils.getOprId(mContext))) {
						showMsg("不可移除自己");
					} else {
						if(contactList.size() <= 3) {
							showMsg("群组至少保留三个联系人");
						} else {
							// remove(int) is chosen because tag is an int, so this removes by
							// position; the grid is rebuilt so that later tags match the shifted
							// indices.
							contactList.remove(tag);
							setupManagerGroupView();
						}
					}
				} else {
					// Outside remove mode the tap opens the member's profile in
					// ContactAndAddActivity. It passes flag "1" when the linkCode is found among
					// stored contacts and flag "0" when it is not, and does nothing for the
					// operator's own tile, which is matched by name against AppConstants.oprName.
					Map<String, Object> contact = contactList.get(tag);
					String name = (String) contact.get("linkName");
					String pic = (String) contact.get("pic");
					String sex = (String) contact.get("linkSex");
					String linkCode = (String) contact.get("linkCode");
					String tel = (String) contact.get("linkTel");
					String companyName = (String) contact.get("linkCompanyName");
					Map<String, Object> friendMap = db.queryContactById(linkCode, false);
					Intent intent1 = new Intent(mContext,ContactAndAddActivity.class);
					if(friendMap != null && friendMap.size() > 0 && !name.equals(AppConstants.oprName)){
						intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent1.putExtra("string_param", "from_contact");
						intent1.putExtra("string_wparam", linkCode);
						intent1.putExtra("string_dwparam", "");
						intent1.putExtra("flag", "1");
						startActivityForResult(intent1,REQUEST_CODE_TO_CONTACTANDADDACTIVITY);
						overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
					}else if(friendMap == null || "".equals(friendMap) || name.equals(AppConstants.oprName)){
						if(name.equals(AppConstants.oprName)){
							
						}else{
							intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							intent1.putExtra("string_param", "from_contact");
							intent1.putExtra("string_wparam", linkCode);
							intent1.putExtra("string_dwparam", "");
							intent1.putExtra("flag", "0");
							startActivityForResult(intent1,REQUEST_CODE_TO_CONTACTANDADDACTIVITY);
							overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
						}
					}
				}
				break;
			}
			break;
		}
		
	}
	
	/**
	 * Back mirrors the top-left button with two differences. With no member edits but after a
	 * rename or a history clear, it resends the unchanged member list, so the chat opens from the
	 * update reply. A plain finish here uses no transition.
	 */
	@Override
	public void onBackPressed() {
		if(checkGroupMemberChange()) {
			dialog = new PopDialog(mContext, R.style.ProgressDialog_Theme);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
			dialog.setBtn1Text("群组成员已经更改，是否修改群组信息？");
			dialog.setBtn2OnclickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					curAction = "return";
					String group_info = "";
					for(int i = 0; i < contactList.size(); i++) {
						String linkCode = (String) contactList.get(i).get("linkCode");
						group_info += "," + linkCode;
					}
					group_info = group_info.replaceFirst(",", "");
					NetUtils.updateGroupMember(mContext, createId, groupId, group_info, requestHandler);
				}
				
			});
			
			dialog.setBtn3OnclickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
		} else {
			if(isRename||isClearHistory){	
				curAction = "return";
				String group_info = "";
				for(int i = 0; i < contactList.size(); i++) {
					String linkCode = (String) contactList.get(i).get("linkCode");
					group_info += "," + linkCode;
				}
				group_info = group_info.replaceFirst(",", "");
				NetUtils.updateGroupMember(mContext, createId, groupId, group_info, requestHandler);
			} else {
			    finish();
			}
		}
	}
	
	@Override
	protected void setupView() {
		// Reads the group id, name and creator id from the string_param, string_wparam and
		// string_dwparam extras; the launching intent must carry extras, since getExtras() is used
		// without a check.
		Intent intent = getIntent();
		
		String param = intent.getExtras().getString("string_param");
		String wparam = intent.getExtras().getString("string_wparam");
		String dwparam = intent.getExtras().getString("string_dwparam");
		
		this.groupId = param;
		this.groupName = wparam;
		this.createId = dwparam;
		
		setupTopBaseView("群组", true);
		tvGroupName = (TextView)findViewById(R.id.groupName);
		tvGroupName.setText(wparam);
		mContainer = (ViewGroup) findViewById(R.id.group_container);
		
		// Routes the fixed buttons, and the background areas that leave remove mode, to onClick.
		findViewById(R.id.group_intochat).setOnClickListener(this);
		findViewById(R.id.group_delete_history).setOnClickListener(this);
		findViewById(R.id.renameGroup).setOnClickListener(this); 
		
		findViewById(R.id.group_removegroup).setVisibility(View.VISIBLE);
		findViewById(R.id.group_removegroup).setOnClickListener(this);
		findViewById(R.id.outwindow).setOnClickListener(this);
		findViewById(R.id.group_container).setOnClickListener(this);
		findViewById(R.id.outwindow1).setOnClickListener(this);
	}

	/**
	 * Sets the title and, when isBack is true, shows btn_left and sends its taps to onClick rather
	 * than straight to finish.
	 */
	@Override
	protected void setupTopBaseView(String title, boolean isBack) {
		TextView titleTv = (TextView) findViewById(R.id.top_title);
		titleTv.setText(title);
		if (isBack) {
			View btn_left = findViewById(R.id.btn_left);
			btn_left.setVisibility(View.VISIBLE);
			btn_left.setOnClickListener(this);
		}
	}
	
	/**
	 * Fills contactList from the members stored for this group, or asks the server when none are
	 * stored. The list is cleared first because both paths append to it.
	 */
	@Override
	protected void setupData() {
		//清空联系人
		contactList.clear();
		
		ArrayList<Map<String, Object>> list = db.queryContactByRelationType(groupId, Utils.getOprId(mContext));
		
		// When nothing is stored, getGroupInfo is sent and the grid stays empty until setupRequest
		// receives member_info.
		if(list == null || list.isEmpty()) {
			NetUtils.getGroupInfo(mContext, Utils.getOprId(mContext), groupId, requestHandler);
		} else {			
			Iterator<Map<String, Object>> iter = list.iterator();
			while(iter.hasNext()) {
				Map<String, Object> member = iter.next();
				contactList.add(member);
			}
			
			setupManagerGroupView();
		}
	}
	
	/**
	 * Read-only form of the grid: ceil(n / 4) rows of member tiles with no add or remove tiles and
	 * no tags or listeners. For n = 6 it builds 2 rows, the second showing members 4 and 5 with
	 * the last two tiles hidden; for n = 0 it builds none.
	 */
	@SuppressWarnings("unused")
	private void setupNormalGroupView() {
		mContainer.removeAllViews();
		
		int row = 0;
		if (contactList.size() % 4 > 0)
			row = contactList.size() / 4 + 1;
		else 
			row = contactList.size() / 4;

		for(int i = 0; i < row ; i++) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			group = (ViewGroup)inflater.inflate(R.layout.view_select_group_item, null);
			mContainer.addView(group);
			
			//不是最后一行的排布，统一4个
			if(i != row - 1) {
				for(int j = 0; j < 4; j++) {
					Map<String, Object> contact = contactList.get(i * 4 + j);
					String name = (String) contact.get("linkName");
					String pic = (String) contact.get("pic");
					String sex = (String) contact.get("linkSex");
					
					//得到的联系人全部显示出来
					switch (j) {
						case 0:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name1)).setText(name);
							// Only this sex value switches the tile background to
							// bg_photo_nv_default before the photo loads.
							if("女".equals(sex)) {
								((ImageView)group.getChildAt(j).findViewById(R.id.group_photo1)).
											setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo1));
							break;
						case 1:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name2)).setText(name);
							if("女".equals(sex)) {
								((ImageView)group.getChildAt(j).findViewById(R.id.group_photo2)).
											setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo2));
							break;
						case 2:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name3)).setText(name);
							if("女".equals(sex)) {
								((ImageView)group.getChildAt(j).findViewById(R.id.group_photo3)).
											setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo3));
							break;
						case 3:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name4)).setText(name);
							if("女".equals(sex)) {
								((ImageView)group.getChildAt(j).findViewById(R.id.group_photo4)).
											setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo4));
							break;
					}
				}
			} else {
				//最后一行显示
				switch (contactList.size() % 4) {
				// Remainder 0 fills the whole last row; remainders 1 to 3 fill that many tiles and
				// hide the rest with GONE.
				case 0:
					for(int j = 0; j < 4; j++) {
						Map<String, Object> contact = contactList.get(i * 4 + j);
						String name = (String) contact.get("linkName");
						String pic = (String) contact.get("pic");
						String sex = (String) contact.get("linkSex");
						
						switch (j) {
							case 0:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name1)).setText(name);
								if("女".equals(sex)) {
									((ImageView)group.getChildAt(j).findViewById(R.id.group_photo1)).
												setBackgroundResource(R.drawable.bg_photo_nv_default);
								}
								showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo1));
								break;
							case 1:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name2)).setText(name);
								if("女".equals(sex)) {
									((ImageView)group.getChildAt(j).findViewById(R.id.group_photo2)).
												setBackgroundResource(R.drawable.bg_photo_nv_default);
								}
								showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo2));
								break;
							case 2:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name3)).setText(name);
								if("女".equals(sex)) {
									((ImageView)group.getChildAt(j).findViewById(R.id.group_photo3)).
												setBackgroundResource(R.drawable.bg_photo_nv_default);
								}
								showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo3));
								break;
							case 3:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name4)).setText(name);
								if("女".equals(sex)) {
									((ImageView)group.getChildAt(j).findViewById(R.id.group_photo4)).
												setBackgroundResource(R.drawable.bg_photo_nv_default);
								}
								showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo4));
								break;
						}
					}
					break;
				case 1:
					//显示一个联系人
					Map<String, Object> contact = contactList.get(i * 4);
					String name = (String) contact.get("linkName");
					String pic = (String) contact.get("pic");
					String sex = (String) contact.get("linkSex");
					
					((TextView)group.getChildAt(0).findViewById(R.id.group_name1)).setText(name);
					if("女".equals(sex)) {
						((ImageView)group.getChildAt(0).findViewById(R.id.group_photo1)).
									setBackgroundResource(R.drawable.bg_photo_nv_default);
					}
					showImage(pic,(ImageView)group.getChildAt(0).findViewById(R.id.group_photo1));
					
					//保留的部分不显示
					group.getChildAt(1).setVisibility(View.GONE);
					group.getChildAt(2).setVisibility(View.GONE);
					group.getChildAt(3).setVisibility(View.GONE);
					break;
				case 2:
					//显示两个联系人
					Map<String, Object> contact1 = contactList.get(i * 4);
					String name1 = (String) contact1.get("linkName");
					String pic1 = (String) contact1.get("pic");
					String sex1 = (String) contact1.get("linkSex");
					
					((TextView)group.getChildAt(0).findViewById(R.id.group_name1)).setText(name1);
					if("女".equals(sex1)) {
						((ImageView)group.getChildAt(0).findViewById(R.id.group_photo1)).
									setBackgroundResource(R.drawable.bg_photo_nv_default);
					}
					showImage(pic1,(ImageView)group.getChildAt(0).findViewById(R.id.group_photo1));
					
					Map<String, Object> contact2 = contactList.get(i * 4 + 1);
					String name2 = (String) contact2.get("linkName");
					String pic2 = (String) contact2.get("pic");
					String sex2 = (String) contact2.get("linkSex");
					((TextView)group.getChildAt(1).findViewById(R.id.group_name2)).setText(name2);
					if("女".equals(sex2)) {
						((ImageView)group.getChildAt(1).findViewById(R.id.group_photo2)).
									setBackgroundResource(R.drawable.bg_photo_nv_default);
					}
					showImage(pic2,(ImageView)group.getChildAt(1).findViewById(R.id.group_photo2));
					
					//保留的部分不显示					
					group.getChildAt(2).setVisibility(View.GONE);
					group.getChildAt(3).setVisibility(View.GONE);
					break;
				case 3:
					//显示三个联系人
					Map<String, Object> contact3 = contactList.get(i * 4);
					String name3 = (String) contact3.get("linkName");
					String pic3 = (String) contact3.get("pic");
					String sex3 = (String) contact3.get("linkSex");
					
					((TextView)group.getChildAt(0).findViewById(R.id.group_name1)).setText(name3);
					if("女".equals(sex3)) {
						((ImageView)group.getChildAt(0).findViewById(R.id.group_photo1)).
									setBackgroundResource(R.drawable.bg_photo_nv_default);
					}
					showImage(pic3,(ImageView)group.getChildAt(0).findViewById(R.id.group_photo1));
					
					Map<String, Object> contact4 = contactList.get(i * 4 + 1);
					String name4 = (String) contact4.get("linkName");
					String pic4 = (String) contact4.get("pic");
					String sex4 = (String) contact4.get("linkSex");
					
					((TextView)group.getChildAt(1).findViewById(R.id.group_name2)).setText(name4);
					if("女".equals(sex4)) {
						((ImageView)group.getChildAt(1).findViewById(R.id.group_photo2)).
									setBackgroundResource(R.drawable.bg_photo_nv_default);
					}
					showImage(pic4,(ImageView)group.getChildAt(0).findViewById(R.id.group_photo2));
					
					Map<String, Object> contact5 = contactList.get(i * 4 + 2);
					String name5 = (String) contact5.get("linkName");
					String pic5 = (String) contact5.get("pic");
					String sex5 = (String) contact5.get("linkSex");
					
					((TextView)group.getChildAt(2).findViewById(R.id.group_name3)).setText(name5);
					if("女".equals(sex5)) {
						((ImageView)group.getChildAt(2).findViewById(R.id.group_photo3)).
									setBackgroundResource(R.drawable.bg_photo_nv_default);
					}
					showImage(pic5,(ImageView)group.getChildAt(2).findViewById(R.id.group_photo3));
					
					group.getChildAt(3).setVisibility(View.GONE);
					
				}
			}
		}
		
	}
	
	/**
	 * Rebuilds the editable grid from scratch: rows of four tiles hold the members in order,
	 * followed by an add tile (tag -1) and, when createId ends with the operator id, a remove tile
	 * (tag -2). Member tiles are tagged with their contactList index.
	 */
	private void setupManagerGroupView() {
		mContainer.removeAllViews();
		
		// Two control tiles follow the last member. With n % 4 == 3 they no longer fit in the last
		// member row, so an extra row is added: n = 7 gives 7 / 4 + 2 = 3 rows (4 members; 3
		// members and add; remove). Otherwise n = 6 gives 2 rows (4 members; 2 members, add,
		// remove), and n = 0 gives 1 row with only add and remove.
		int row = 0;
		if (contactList.size() % 4 > 2)
			row = contactList.size() / 4 + 2;
		else 
			row = contactList.size() / 4 + 1;
		
		// Each row spans the container's width with 10-pixel margins above and below.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);  
		lp.setMargins(0, 10, 0, 10); 

		for(int i = 0; i < row ; i++) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			group = (ViewGroup)inflater.inflate(R.layout.view_select_group_item, null);
			group.setLayoutParams(lp);
			mContainer.addView(group);
			
			// Layout for a remainder of three: the second-to-last row holds the last three members
			// plus the add tile, and the last row holds only the remove tile.
			if (contactList.size() % 4 > 2) {
				if(i == row - 2) {
					//倒数第二行排布
					switch (contactList.size() % 4) {
					case 3:
						// Indices are counted from the end, so with n = 7 they are 4, 5 and 6, and
						// each tile's tag repeats its index.
						Map<String, Object> contact6 = contactList.get(contactList.size() - 3);
						String name6 = (String) contact6.get("linkName");
						
						Map<String, Object> contact7 = contactList.get(contactList.size() - 2);
						String name7 = (String) contact7.get("linkName");
						
						Map<String, Object> contact8 = contactList.get(contactList.size() - 1);
						String name8 = (String) contact8.get("linkName");
						
						String pic6 = (String) contact6.get("pic");
						String pic7 = (String) contact7.get("pic");
						String pic8 = (String) contact8.get("pic");
						String sex6 = (String) contact6.get("linkSex");
						String sex7 = (String) contact7.get("linkSex");
						String sex8 = (String) contact8.get("linkSex");
						
						((TextView)group.getChildAt(0).findViewById(R.id.group_name1)).setText(name6);
						if(TextUtils.isEmpty(pic6)) {
							setDefaultHead(sex6,(ImageView)group.getChildAt(0).findViewById(R.id.group_photo1));
						}else{
							showImage(pic6,(ImageView)group.getChildAt(0).findViewById(R.id.group_photo1));
						}
						group.getChildAt(0).setTag(contactList.size() - 3);
						group.getChildAt(0).setOnClickListener(this);
						
						((TextView)group.getChildAt(1).findViewById(R.id.group_name2)).setText(name7);
						if(TextUtils.isEmpty(pic7)) {
							setDefaultHead(sex7,(ImageView)group.getChildAt(1).findViewById(R.id.group_photo2));
						}else{
							showImage(pic7,(ImageView)group.getChildAt(1).findViewById(R.id.group_photo2));
						}
						group.getChildAt(1).setTag(contactList.size() - 2);
						group.getChildAt(1).setOnClickListener(this);
						
						((TextView)group.getChildAt(2).findViewById(R.id.group_name3)).setText(name8);
						if(TextUtils.isEmpty(pic8)) {
							setDefaultHead(sex8,(ImageView)group.getChildAt(2).findViewById(R.id.group_photo3));
						}else{
							showImage(pic8,(ImageView)group.getChildAt(2).findViewById(R.id.group_photo3));
						}
						group.getChildAt(2).setTag(contactList.size() - 1);
						group.getChildAt(2).setOnClickListener(this);
						
						((ImageView)group.getChildAt(3).findViewById(R.id.group_photo4)).
						setBackgroundResource(R.drawable.bg_group_add);
						// The add tile closes the member row, and tag -1 sends its tap to the add
						// branch of onClick.
						group.getChildAt(3).setTag(-1);
						group.getChildAt(3).setOnClickListener(this);
						break;
					}
				} else if(i == row - 1) {
					//最后一行排布
					if(contactList.size() % 4 == 3) {
						// For a non-creator the remove tile's image is hidden with GONE, while the
						// other three slots are INVISIBLE and keep their space.
						if(createId.endsWith(Utils.getOprId(mContext))) {
							((ImageView)group.getChildAt(0).findViewById(R.id.group_photo1)).
									setBackgroundResource(R.drawable.bg_group_minus);
							group.getChildAt(0).setTag(-2);
							group.getChildAt(0).setOnClickListener(this);
						} else {
							((ImageView)group.getChildAt(0).findViewById(R.id.group_photo1)).setVisibility(View.GONE);
						}
						group.getChildAt(1).setVisibility(View.INVISIBLE);
						group.getChildAt(2).setVisibility(View.INVISIBLE);
						group.getChildAt(3).setVisibility(View.INVISIBLE);
					} else {
						((ImageView)group.getChildAt(0).findViewById(R.id.group_photo1)).
								setBackgroundResource(R.drawable.bg_group_add);
						group.getChildAt(0).setTag(-1);
						group.getChildAt(0).setOnClickListener(this);
						if(createId.endsWith(Utils.getOprId(mContext))) {
							((ImageView)group.getChildAt(1).findViewById(R.id.group_photo1)).
										setBackgroundResource(R.drawable.bg_group_minus);
							group.getChildAt(1).setTag(-2);
							group.getChildAt(1).setOnClickListener(this);
						} else {
							((ImageView)group.getChildAt(1).findViewById(R.id.group_photo1)).setVisibility(View.GONE);
						}
						group.getChildAt(2).setVisibility(View.INVISIBLE);
						group.getChildAt(3).setVisibility(View.INVISIBLE);
					}
				} else {
					//不是倒数第二、倒数第一行，全部设定初始初始联系人，后面的排布
					for(int j = 0; j < 4; j++) {
						// Full member rows before the tail: row i holds indices 4i to 4i+3, so row
						// 1 holds 4 to 7.
						Map<String, Object> contact = contactList.get(i * 4 + j);
						String name = (String) contact.get("linkName");
						String pic = (String) contact.get("pic");
						String sex = (String) contact.get("linkSex");
						
						// Tag and listener are set on each tile, so a tap maps straight to
						// contactList.get(tag).
						group.getChildAt(j).setTag(i * 4 + j);
						group.getChildAt(j).setOnClickListener(this);
						
						switch (j) {
							case 0:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name1)).setText(name);
								if(TextUtils.isEmpty(pic)) {
									setDefaultHead(sex,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo1));
								}else{
									showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo1));
								}
								break;
							case 1:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name2)).setText(name);
								if(TextUtils.isEmpty(pic)) {
									setDefaultHead(sex,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo2));
								}else{
									showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo2));
								}
								break;
							case 2:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name3)).setText(name);
								if(TextUtils.isEmpty(pic)) {
									setDefaultHead(sex,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo3));
								}else{
									showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo3));
								}
								break;
							case 3:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name4)).setText(name);
								if(TextUtils.isEmpty(pic)) {
									setDefaultHead(sex,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo4));
								}else{
									showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo4));
								}
								break;
						}
					}
				}
			} else {
				//最后一行排布
				if(i == row - 1) {
					// Remainder 0 to 2: the last row gets the leftover members, then add, then
					// remove, which together use at most four slots; n = 6 places members 4 and 5,
					// add and remove.
					switch (contactList.size() % 4) {
					// With no leftover members, add and remove take the first two slots; for n = 0
					// this is the only row.
					case 0:
						((ImageView)group.getChildAt(0).findViewById(R.id.group_photo1)).
								setBackgroundResource(R.drawable.bg_group_add);
						group.getChildAt(0).setTag(-1);
						group.getChildAt(0).setOnClickListener(this);
						if(createId.endsWith(Utils.getOprId(mContext))) {
							((ImageView)group.getChildAt(1).findViewById(R.id.group_photo2)).
										setBackgroundResource(R.drawable.bg_group_minus);
							group.getChildAt(1).setTag(-2);
							group.getChildAt(1).setOnClickListener(this);
						} else {
							((ImageView)group.getChildAt(1).findViewById(R.id.group_photo2)).setVisibility(View.GONE);
						}
						group.getChildAt(2).setVisibility(View.INVISIBLE);
						group.getChildAt(3).setVisibility(View.INVISIBLE);
						break;
					// One leftover member gives member, add and remove, with the fourth slot left
					// INVISIBLE.
					case 1:
						Map<String, Object> contact = contactList.get(contactList.size() - 1);
						String name = (String) contact.get("linkName");
						String pic = (String) contact.get("pic");
						String sex = (String) contact.get("linkSex");
						
						((TextView)group.getChildAt(0).findViewById(R.id.group_name1)).setText(name);
						if(TextUtils.isEmpty(pic)){
							setDefaultHead(sex,(ImageView)group.getChildAt(0).findViewById(R.id.group_photo1));
						} else{
							showImage(pic,(ImageView)group.getChildAt(0).findViewById(R.id.group_photo1));
						}
						group.getChildAt(0).setTag(contactList.size() - 1);
						group.getChildAt(0).setOnClickListener(this);
						
						((ImageView)group.getChildAt(1).findViewById(R.id.group_photo2)).
									setBackgroundResource(R.drawable.bg_group_add);
						group.getChildAt(1).setTag(-1);
						group.getChildAt(1).setOnClickListener(this);
						
						if(createId.endsWith(Utils.getOprId(mContext))) {
							((ImageView)group.getChildAt(2).findViewById(R.id.group_photo3)).
									setBackgroundResource(R.drawable.bg_group_minus);
							group.getChildAt(2).setTag(-2);
							group.getChildAt(2).setOnClickListener(this);
						} else {
							((ImageView)group.getChildAt(2).findViewById(R.id.group_photo3)).setVisibility(View.GONE);
						}
						group.getChildAt(3).setVisibility(View.INVISIBLE);
						break;
					// Two leftover members fill the row exactly, together with add and remove.
					case 2:
						Map<String, Object> contact1 = contactList.get(contactList.size() - 2);
						String name1 = (String) contact1.get("linkName");
						String pic1 = (String) contact1.get("pic");
						String sex1 = (String) contact1.get("linkSex");
						Map<String, Object> contact2 = contactList.get(contactList.size() - 1);
						String name2 = (String) contact2.get("linkName");
						String pic2 = (String) contact2.get("pic");
						String sex2 = (String) contact2.get("linkSex");
						
						((TextView)group.getChildAt(0).findViewById(R.id.group_name1)).setText(name1);
						if(TextUtils.isEmpty(pic1)){
							setDefaultHead(sex1,(ImageView)group.getChildAt(0).findViewById(R.id.group_photo1));
						} else{
							showImage(pic1,(ImageView)group.getChildAt(0).findViewById(R.id.group_photo1));
						}
						group.getChildAt(0).setTag(contactList.size() - 2);
						group.getChildAt(0).setOnClickListener(this);
						
						((TextView)group.getChildAt(1).findViewById(R.id.group_name2)).setText(name2);
						if(TextUtils.isEmpty(pic2)){
							setDefaultHead(sex2,(ImageView)group.getChildAt(1).findViewById(R.id.group_photo2));
						} else{
							showImage(pic2,(ImageView)group.getChildAt(1).findViewById(R.id.group_photo2));
						}
						group.getChildAt(1).setTag(contactList.size() - 1);
						group.getChildAt(1).setOnClickListener(this);

						((ImageView)group.getChildAt(2).findViewById(R.id.group_photo3)).
										setBackgroundResource(R.drawable.bg_group_add);
						group.getChildAt(2).setTag(-1);
						group.getChildAt(2).setOnClickListener(this);
						
						if(createId.endsWith(Utils.getOprId(mContext))) {
							((ImageView)group.getChildAt(3).findViewById(R.id.group_photo4)).
									setBackgroundResource(R.drawable.bg_group_minus);
							group.getChildAt(3).setTag(-2);
							group.getChildAt(3).setOnClickListener(this);
						} else {
							((ImageView)group.getChildAt(3).findViewById(R.id.group_photo4)).setVisibility(View.GONE);
						}
					}
				} else {
					//不是最后一行的排布，统一4个
					for(int j = 0; j < 4; j++) {
						Map<String, Object> contact = contactList.get(i * 4 + j);
						String name = (String) contact.get("linkName");
						String pic = (String) contact.get("pic");
						String sex = (String) contact.get("linkSex");
						
						//得到的联系人全部显示出来
						switch (j) {
							case 0:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name1)).setText(name);
								if(TextUtils.isEmpty(pic)){
									setDefaultHead(sex,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo1));
								} else{
									showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo1));
								}
								group.getChildAt(j).setTag(i * 4 + j);
								group.getChildAt(j).setOnClickListener(this);							
								break;
							case 1:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name2)).setText(name);
								if(TextUtils.isEmpty(pic)){
									setDefaultHead(sex,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo2));
								} else{
									showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo2));
								}
								group.getChildAt(j).setTag(i * 4 + j);
								group.getChildAt(j).setOnClickListener(this);								
								break;
							case 2:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name3)).setText(name);
								if(TextUtils.isEmpty(pic)){
									setDefaultHead(sex,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo3));
								} else{
									showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo3));
								}
								group.getChildAt(j).setTag(i * 4 + j);
								group.getChildAt(j).setOnClickListener(this);
								break;
							case 3:
								((TextView)group.getChildAt(j).findViewById(R.id.group_name4)).setText(name);
								if(TextUtils.isEmpty(pic)){
									setDefaultHead(sex,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo4));
								} else{
									showImage(pic,(ImageView)group.getChildAt(j).findViewById(R.id.group_photo4));
								}
								group.getChildAt(j).setTag(i * 4 + j);
								group.getChildAt(j).setOnClickListener(this);
								break;
						}
					}
				}
			}
		}
		
		// Reapplies the remove-mode markers to the freshly inflated tiles, so a rebuild during
		// remove mode, such as the one after a removal, keeps the markers visible.
		for(int i = 0; i < mContainer.getChildCount(); i++) {
			ViewGroup group = (ViewGroup) mContainer.getChildAt(i);
			for(int j = 0; j < group.getChildCount(); j++) {
				ViewGroup viewGroup = (ViewGroup) group.getChildAt(j);
				if(viewGroup.getTag() == null) {
					continue;
				} else if((Integer) viewGroup.getTag() == -1 || (Integer) viewGroup.getTag() == -2) {
					continue;
				} else {
					if(isMinus) {
						((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.VISIBLE);
					} else {
						((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
					}
				}
			}
		}
		
	}
	
	@Override
	protected void sendRequest(Handler requestHandler) {
		
	}
	
	/**
	 * Dispatches server responses by requestId.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		switch(requestId) {
		// Server members for a group with none stored are saved under the operator id, appended to
		// contactList (which setupData cleared) and drawn. An empty or missing member_info leaves
		// the grid empty.
		case NetUtils.http_getGroupInfo_id:
			ArrayList<Map<String, Object>> memberList = (ArrayList<Map<String, Object>>) data.get("member_info");
			if(memberList != null && !memberList.isEmpty()) {
				db.saveContactList(memberList, 1, Utils.getOprId(mContext));
				
				Iterator<Map<String, Object>> iter = memberList.iterator();
				while(iter.hasNext()) {
					Map<String, Object> member = iter.next();
					contactList.add(member);
				}
				setupManagerGroupView();
			}
			break;
		// Once the server has deleted the group, its stored record and conversation are deleted
		// too, and ConversationActivity opens.
		case NetUtils.http_removeGroup_id:
			db.deleteGroup(groupId);
		    db.deleteConversation(groupId);
			accessNextPage(ConversationActivity.class, true);
			break;
		// Only now is the name from the rename dialog adopted, stored, and shown in the top title
		// rather than in the group name label.
		case NetUtils.http_renameGroup_id:
				groupName = rename;
				
				db.updateGroup(groupId, rename);
				
				TextView titleTv = (TextView) findViewById(R.id.top_title);
				titleTv.setText(groupName);
			break;
		// The server accepted the new member list: the stored members of this group are deleted
		// and replaced by contactList, with each map first tagged relation_type = groupId.
		case NetUtils.http_updateGroupMember_id:
			logger.d("update group member success ! -------->");
			
			db.deleteContactByRelationType(groupId);
			
			//重新关联当前成员到群组，并入库
			for(Map<String, Object> contact : contactList) {
				contact.put("relation_type", groupId);
			}
			db.saveContactList(contactList, 1, Utils.getOprId(mContext));
			
			// The group name is taken from the reply, stored, and passed on to ChatActivity.
			groupName = (String) data.get("groupName");
			db.updateGroup(groupId, (String)data.get("groupName"));
			
			accessNextPage(ChatActivity.class, "from_group_info", groupId, groupName, true, true);
			
			break;
		}
		
	}

	/**
	 * Loads url asynchronously through the image loader with the shared options and puts a rounded
	 * copy of the result into imageview. Failures and cancellations leave the view as it was, and
	 * a null view skips the load.
	 */
	private void showImage(String url,final ImageView imageview) {
		if(null != imageview) {
			imageLoader.loadImage(url, options, new ImageLoadingListener() {
				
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
					imageview.setImageBitmap(Utils.toRoundBitmap(loadedImage));
				}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}
	}
	
	/**
	 * Sets a rounded default avatar: "男" selects bg_photo_nan_default, and any other value, null
	 * included, selects bg_photo_nv_default; the image is decoded with opt.
	 */
	private void setDefaultHead(String sex,ImageView imageview){
		if("男".equals(sex)){
			imageview.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.bg_photo_nan_default), null, opt)));
		}else{
			imageview.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(mContext.getResources().openRawResource(R.drawable.bg_photo_nv_default), null, opt)));
		}
	}
}
