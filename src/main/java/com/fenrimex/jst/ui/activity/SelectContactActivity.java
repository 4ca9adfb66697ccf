/*
 * Shows the contacts checked in ContactActivity's shared check map as a grid of four-cell rows,
 * followed by an add cell and a minus cell. The user can drop recipients, add more, clear the chat
 * history with the current user, or turn the selection into a new group. onResume rebuilds
 * contactList from the static ContactActivity.checkeMap through the database and calls
 * setupGroupView. Each cell click returns to onClick, which reads the cell's Integer tag: a
 * contact index, -1 for add or -2 for minus. Removals write back to ContactActivity.checkeMap and
 * groupCheckMap; group creation sends a request whose reply setupRequest saves before opening the
 * group's chat.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.ui.dialog.CustomDialog;
import com.fenrimex.jst.ui.dialog.EditDialog;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectContactActivity extends BaseActivity{
	private ViewGroup mContainer;
	/**
	 * Contacts currently shown, in grid order. Cell tags are indexes into this list, so every
	 * change to it must be followed by setupGroupView.
	 */
	private ArrayList<Map<String, Object>> contactList = new ArrayList<Map<String, Object>>();
	/**
	 * True while removal mode is on: the minus badge shows on each contact cell and tapping a
	 * contact removes it.
	 */
	private boolean isMinus = false;
	/**
	 * Taken from the string_param extra on each resume; clearing history deletes records for this
	 * value.
	 */
	private String user = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_selectcontact);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume. getExtras() must be non-null, so the activity has to be
		// started with the string_param extra.
		user = getIntent().getExtras().getString("string_param");
		// Rebuilt from the shared check map each time, so contacts added on ContactListActivity
		// appear on return and removed ones stay out.
		contactList.clear();
		for(String key : ContactActivity.checkeMap.keySet()){
			Boolean check = ContactActivity.checkeMap.get(key);
			if(check){
				// Only keys mapped to true become cells; each key is looked up in the database.
				contactList.add(db.queryContactById(key,false));
			}
		}
		setupGroupView();
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.outwindow:
		case R.id.outwindow1:
		case R.id.contact_container:
		    //去掉加号、减号
			logger.d("outwindow clicked -------------->");
			// Taps outside the grid only leave removal mode, and do nothing when it is already
			// off. Because isMinus is cleared first, the loop below takes the GONE branch and
			// hides every minus badge.
			if(isMinus){
				isMinus = !isMinus;
				for(int i=0; i<mContainer.getChildCount(); i++){
					ViewGroup group = (ViewGroup) mContainer.getChildAt(i);
					for(int j=0; j<group.getChildCount(); j++){
						ViewGroup viewGroup = (ViewGroup) group.getChildAt(j);
						// Only cells tagged with a contact index carry a badge; add (-1), minus
						// (-2) and untagged filler cells are skipped. The badge is child 1 of the
						// cell's first child.
						if(viewGroup.getTag()!=null&&(Integer)viewGroup.getTag()!=-1&&(Integer)viewGroup.getTag()!=-2){
							if(isMinus){
								((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.VISIBLE);
							}else{
								((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
							}
						}
					}
				}
			}
			break;
		case R.id.contact_select_creategroup:
			// Counts checked entries in the shared map, which match contactList after onResume and
			// after each removal.
			int count = 0;
			for (String key : ContactActivity.checkeMap .keySet()) {
				if (ContactActivity.checkeMap.get(key)) {
					count++;
				}
			}
			// Up to 300 members are allowed: 300 opens the dialog, 301 shows the limit message
			// instead.
			if(count <=300 ){
				final EditDialog etDialog = new EditDialog(mContext);
				etDialog.setTitle("群组名称");
				etDialog.setLeftListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String groupName = etDialog.getContent();
						// An empty name or one longer than 10 characters shows an error and leaves
						// the dialog open; only 1 to 10 characters proceed.
						if (TextUtils.isEmpty(groupName)) {
							showMsg("群组名称不能为空");
						} else if (groupName.length() <= 10) {
							// groupInfo starts with the operator id and appends each checked key
							// after a comma, e.g. operator id "op" with checked "a" and "b" gives
							// "op,a,b", in the map's iteration order.
							String groupInfo = Utils.getOprId(mContext);
							for (String userPhone : ContactActivity.checkeMap .keySet()) {
								Boolean check = ContactActivity.checkeMap.get(userPhone);
								if (check) {
									groupInfo += "," + userPhone;
								}
							}
							// The dialog closes before the request is sent; setupRequest below is
							// this activity's handler for request results.
							etDialog.dismiss();
							NetUtils.createGroup(mContext,Utils.getOprId(mContext), groupName, groupInfo, requestHandler);
						} else {
							showMsg("群组名称不能超过10个字符");
						}
					}
				});
				etDialog.show();
			}else{
				showMsg("群组上限为300人");
			}
			break;
		case R.id.contact_select_delete:
			// Nothing is deleted unless the dialog's left button is pressed.
			final CustomDialog dialog = new CustomDialog(mContext);
			dialog.setTitle("提示");
			dialog.setContent("清空消息记录？");
			dialog.setLeftListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes history for the extra's user and the operator id, then that user's
					// conversation; the dialog closes only after both.
					db.deleteHistoryInfo(user,Utils.getOprId(mContext));
					db.deleteConversation(user);
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		default:
			// Any other clicked view is a grid cell, so it must carry the Integer tag
			// setupGroupView gave it.
			int position = (Integer) v.getTag();
			logger.d("position = "+position);
			switch (position) {
			case -2:
				//被减号
				isMinus = !isMinus;
				// Toggles removal mode and shows or hides the badge on each contact cell without
				// rebuilding the grid.
				for(int i=0; i<mContainer.getChildCount(); i++){
					ViewGroup group = (ViewGroup) mContainer.getChildAt(i);
					for(int j=0; j<group.getChildCount(); j++){
						ViewGroup viewGroup = (ViewGroup) group.getChildAt(j);
						if(viewGroup.getTag()!=null&&(Integer)viewGroup.getTag()!=-1&&(Integer)viewGroup.getTag()!=-2){
							if(isMinus){
								((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.VISIBLE);
							}else{
								((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case -1:
				//加人：当前接收人作为已选(groupInfo)传给选择页
				String groupInfo = "";
				// Each linkCode gets a leading comma and replaceFirst then drops the first one:
				// codes "a", "b" give ",a,b" and then "a,b"; an empty list stays an empty string.
				for (Map<String, Object> contact : contactList) {
					groupInfo += "," + contact.get("linkCode");
				}
				// ContactListActivity receives the current recipients as already selected; on
				// return onResume rebuilds the grid from the shared map.
				Intent intent = new Intent(mContext, ContactListActivity.class);
				intent.putExtra("string_param", "from_selectContact");
				intent.putExtra("groupInfo", groupInfo.replaceFirst(",", ""));
				startActivity(intent);
				break;
			default:
				// A contact cell does nothing outside removal mode.
				if(isMinus){
					Map<String, Object> removeContact = this.contactList.get(position);
					String linkCode = (String) removeContact.get("linkCode");
					// The last remaining contact cannot be removed.
					if(contactList.size() == 1){
						showMsg("至少保留一个联系人");
					}else{
						// Unchecks the contact in the shared map so onResume and ContactActivity
						// no longer count it.
						ContactActivity.checkeMap.put(linkCode, false);
						// This local list shadows the field and refers to ContactActivity's full
						// list, hence this.contactList below. Only the first entry with the same
						// linkCode has its index cleared in groupCheckMap.
						ArrayList<Map<String, Object>> contactList = ContactActivity.contactList;
						for(int i=0; i<contactList.size(); i++){
							Map<String, Object> contact = contactList.get(i);
							if(linkCode.equals(contact.get("linkCode"))){
								ContactActivity.groupCheckMap.put(i, false);
								break;
							}
						}
						// Removing by position shifts later indexes, so the grid is rebuilt at
						// once to give every cell a fresh tag.
						this.contactList.remove(position);
						setupGroupView();
					}
				}
				break;
			}
			break;
		}
	}

	@Override
	protected void setupView() {
		setupTopBaseView("接收人", true);
		mContainer = (ViewGroup) findViewById(R.id.contact_container);
		findViewById(R.id.contact_select_delete).setOnClickListener(this);
		findViewById(R.id.contact_select_creategroup).setOnClickListener(this);
		findViewById(R.id.outwindow).setOnClickListener(this);
		// The container is both the grid's parent and a click target, so tapping its empty area
		// leaves removal mode.
		findViewById(R.id.contact_container).setOnClickListener(this);
		findViewById(R.id.outwindow1).setOnClickListener(this);
	}

	/**
	 * Left empty: contacts are loaded in onResume instead, so they refresh whenever the screen
	 * returns.
	 */
	@Override
	protected void setupData() {
	}
	
	/**
	 * Lays out contacts four per row, then an add cell (tag -1) and a minus cell (tag -2), so n
	 * contacts need n+2 cells. Unused cells are set INVISIBLE so rows keep their width.
	 */
	private void setupGroupView(){
		mContainer.removeAllViews();
		int row = 0;
		// Row count is the ceiling of (n+2)/4. Remainder 3 fills a row with three contacts plus
		// add and puts minus on an extra row: n=7 gives 7/4+2=3 rows. Otherwise n=6 gives 2 rows,
		// the second holding two contacts, add and minus; n=0 gives one row with add and minus.
		if(contactList.size()%4>2){
			row = contactList.size()/4 + 2;
		}else{
			row = contactList.size()/4 + 1;
		}
		for(int i=0; i<row; i++){
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// A fresh row is inflated for each index, since removeAllViews above dropped the old
			// ones.
			final ViewGroup group = (ViewGroup) inflater.inflate(R.layout.view_select_group_item, null);
			mContainer.addView(group);
			if(contactList.size()%4>2){
				// With remainder 3, the second-to-last row holds the last three contacts and the
				// add cell, and the last row holds only minus.
				if(i == row - 2){
					switch(contactList.size()%4){
						case 3:
							Map<String, Object> contact1 = contactList.get(contactList.size()-3);
							final String name1 = (String) contact1.get("linkName");
							Map<String, Object> contact2 = contactList.get(contactList.size()-2);
							final String name2 = (String) contact2.get("linkName");
							Map<String, Object> contact3 = contactList.get(contactList.size()-1);
							final String name3 = (String) contact3.get("linkName");
							
							String pic1 = (String)contact1.get("pic");
							String pic2 = (String)contact2.get("pic");
							String pic3 = (String)contact3.get("pic");
							
							String sex1 = (String)contact1.get("linkSex");
							String sex2 = (String)contact2.get("linkSex");
							String sex3 = (String)contact3.get("linkSex");
							
							((TextView)group.getChildAt(0).findViewById(R.id.group_name1)).setText(name1);
							// Female contacts get the female placeholder background; a photo
							// loaded by showImage is drawn over it.
							if("女".equals(sex1)){
								((ImageView)group.getChildAt(0). findViewById(R.id.group_photo1)).setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic1, ((ImageView)group.getChildAt(0). findViewById(R.id.group_photo1)));
							// Tags are contact indexes so onClick can find the contact in
							// contactList.
							group.getChildAt(0).setTag(contactList.size()-3);
							group.getChildAt(0).setOnClickListener(this);
							
							((TextView)group.getChildAt(1).findViewById(R.id.group_name2)).setText(name2);
							if("女".equals(sex2)){
								((ImageView)group.getChildAt(1). findViewById(R.id.group_photo2)).setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic2, ((ImageView)group.getChildAt(1). findViewById(R.id.group_photo2)));
							group.getChildAt(1).setTag(contactList.size()-2);
							group.getChildAt(1).setOnClickListener(this);
							
							((TextView)group.getChildAt(2).findViewById(R.id.group_name3)).setText(name3);
							if("女".equals(sex3)){
								((ImageView)group.getChildAt(2). findViewById(R.id.group_photo3)).setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic3, ((ImageView)group.getChildAt(2). findViewById(R.id.group_photo3)));
							group.getChildAt(2).setTag(contactList.size()-1);
							group.getChildAt(2).setOnClickListener(this);
							
							((ImageView)group.getChildAt(3). findViewById(R.id.group_photo4)).setBackgroundResource(R.drawable.bg_group_add);
							group.getChildAt(3).setTag(-1);
							group.getChildAt(3).setOnClickListener(this);
							break;
						default:
							break;
					}
				}else if(i == row - 1){
					if(contactList.size()%4 == 3){
						((ImageView)group.getChildAt(0). findViewById(R.id.group_photo1)).setBackgroundResource(R.drawable.bg_group_minus);
						// The minus cell sits alone; the other three cells are hidden but keep
						// their space.
						group.getChildAt(0).setTag(-2);
						group.getChildAt(0).setOnClickListener(this);
						
						group.getChildAt(1).setVisibility(View.INVISIBLE);
						group.getChildAt(2).setVisibility(View.INVISIBLE);
						group.getChildAt(3).setVisibility(View.INVISIBLE);
					}else{
						((ImageView)group.getChildAt(0). findViewById(R.id.group_photo1)).setBackgroundResource(R.drawable.bg_group_add);
						group.getChildAt(0).setTag(-1);
						group.getChildAt(0).setOnClickListener(this);
						
						((ImageView)group.getChildAt(1). findViewById(R.id.group_photo1)).setBackgroundResource(R.drawable.bg_group_minus);
						group.getChildAt(1).setTag(-2);
						group.getChildAt(1).setOnClickListener(this);
						
						group.getChildAt(2).setVisibility(View.INVISIBLE);
						group.getChildAt(3).setVisibility(View.INVISIBLE);
					}
				} else {
					// Earlier rows are full, so cell j of row i shows contact 4*i+j, e.g. row 1
					// cell 2 is contact 6.
					for(int j=0; j<4; j++){
						Map<String, Object> contact = contactList.get(4*i+j);
						final String name = (String) contact.get("linkName");
						String pic = (String) contact.get("pic");
						String sex = (String)contact.get("linkSex");
						
						group.getChildAt(j).setTag(4*i+j);
						group.getChildAt(j).setOnClickListener(SelectContactActivity.this);
						
						switch (j) {
						case 0:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name1)).setText(name);
							if("女".equals(sex)){
								((ImageView)group.getChildAt(j). findViewById(R.id.group_photo1)).setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic, ((ImageView)group.getChildAt(j). findViewById(R.id.group_photo1)));
							break;
						case 1:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name2)).setText(name);
							if("女".equals(sex)){
								((ImageView)group.getChildAt(j). findViewById(R.id.group_photo2)).setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic, ((ImageView)group.getChildAt(j). findViewById(R.id.group_photo2)));
							break;
						case 2:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name3)).setText(name);
							if("女".equals(sex)){
								((ImageView)group.getChildAt(j). findViewById(R.id.group_photo3)).setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic, ((ImageView)group.getChildAt(j). findViewById(R.id.group_photo3)));
							break;
						case 3:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name4)).setText(name);
							if("女".equals(sex)){
								((ImageView)group.getChildAt(j). findViewById(R.id.group_photo4)).setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic, ((ImageView)group.getChildAt(j). findViewById(R.id.group_photo4)));
							break;

						default:
							break;
						}
					}
				}
			}else{
				// With remainder 0, 1 or 2 only the last row is partial, and its contacts are
				// followed directly by add and minus.
				if(i == row - 1){
					switch (contactList.size()%4) {
					// Remainder 0: add and minus take the first two cells; this is the whole grid
					// when the list is empty.
					case 0:
						((ImageView)group.getChildAt(0). findViewById(R.id.group_photo1)).setBackgroundResource(R.drawable.bg_group_add);
						group.getChildAt(0).setTag(-1);
						group.getChildAt(0).setOnClickListener(this);
						
						((ImageView)group.getChildAt(1). findViewById(R.id.group_photo2)).setBackgroundResource(R.drawable.bg_group_minus);
						group.getChildAt(1).setTag(-2);
						group.getChildAt(1).setOnClickListener(this);
						
						group.getChildAt(2).setVisibility(View.INVISIBLE);
						group.getChildAt(3).setVisibility(View.INVISIBLE);
						break;
					// Remainder 1: last contact, add, minus, then one hidden cell.
					case 1:
						Map<String, Object> contact = contactList.get(contactList.size()-1);
						final String name = (String) contact.get("linkName");
						String pic = (String)contact.get("pic");
						
						String sex = (String)contact.get("linkSex");
						
						((TextView)group.getChildAt(0).findViewById(R.id.group_name1)).setText(name);
						if("女".equals(sex)){
							((ImageView)group.getChildAt(0). findViewById(R.id.group_photo1)).setBackgroundResource(R.drawable.bg_photo_nv_default);
						}
						showImage(pic, ((ImageView)group.getChildAt(0). findViewById(R.id.group_photo1)));
						group.getChildAt(0).setTag(contactList.size()-1);
						group.getChildAt(0).setOnClickListener(this);
						
						((ImageView)group.getChildAt(1). findViewById(R.id.group_photo2)).setBackgroundResource(R.drawable.bg_group_add);
						group.getChildAt(1).setTag(-1);
						group.getChildAt(1).setOnClickListener(this);
						
						((ImageView)group.getChildAt(2). findViewById(R.id.group_photo3)).setBackgroundResource(R.drawable.bg_group_minus);
						group.getChildAt(2).setTag(-2);
						group.getChildAt(2).setOnClickListener(this);
						
						group.getChildAt(3).setVisibility(View.INVISIBLE);
						break;
					// Remainder 2: two contacts plus add and minus fill the row exactly, so
					// nothing is hidden.
					case 2:
						Map<String, Object> contact1 = contactList.get(contactList.size()-2);
						final String name1 = (String) contact1.get("linkName");
						String pic1 = (String)contact1.get("pic");
						
						String sex1 = (String)contact1.get("linkSex");
						
						Map<String, Object> contact2 = contactList.get(contactList.size()-1);
						final String name2 = (String) contact2.get("linkName");
						String pic2 = (String)contact2.get("pic");
						
						String sex2 = (String)contact2.get("linkSex");
						
						((TextView)group.getChildAt(0).findViewById(R.id.group_name1)).setText(name1);
						if("女".equals(sex1)){
							((ImageView)group.getChildAt(0). findViewById(R.id.group_photo1)).setBackgroundResource(R.drawable.bg_photo_nv_default);
						}
						showImage(pic1, ((ImageView)group.getChildAt(0). findViewById(R.id.group_photo1)));
						group.getChildAt(0).setTag(contactList.size()-2);
						group.getChildAt(0).setOnClickListener(this);
						
						((TextView)group.getChildAt(1).findViewById(R.id.group_name2)).setText(name2);
						if("女".equals(sex2)){
							((ImageView)group.getChildAt(1). findViewById(R.id.group_photo2)).setBackgroundResource(R.drawable.bg_photo_nv_default);
						}
						showImage(pic2, ((ImageView)group.getChildAt(1). findViewById(R.id.group_photo2)));
						group.getChildAt(1).setTag(contactList.size()-1);
						group.getChildAt(1).setOnClickListener(this);
						
						((ImageView)group.getChildAt(2). findViewById(R.id.group_photo3)).setBackgroundResource(R.drawable.bg_group_add);
						group.getChildAt(2).setTag(-1);
						group.getChildAt(2).setOnClickListener(this);
						
						((ImageView)group.getChildAt(3). findViewById(R.id.group_photo4)).setBackgroundResource(R.drawable.bg_group_minus);
						group.getChildAt(3).setTag(-2);
						group.getChildAt(3).setOnClickListener(this);
						break;
					default:
						break;
					}
				} else {
					// Full rows, same mapping as above: cell j of row i shows contact 4*i+j.
					for(int j=0; j<4; j++){
						Map<String, Object> contact = contactList.get(4*i+j);
						final String name = (String) contact.get("linkName");
						String pic = (String)contact.get("pic");
						
						String sex = (String)contact.get("linkSex");
						
						switch (j) {
						case 0:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name1)).setText(name);
							if("女".equals(sex)){
								((ImageView)group.getChildAt(j). findViewById(R.id.group_photo1)).setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic, ((ImageView)group.getChildAt(j). findViewById(R.id.group_photo1)));
							group.getChildAt(j).setTag(4*i+j);
							group.getChildAt(j).setOnClickListener(this);
							break;
						case 1:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name2)).setText(name);
							if("女".equals(sex)){
								((ImageView)group.getChildAt(j). findViewById(R.id.group_photo2)).setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic, ((ImageView)group.getChildAt(j). findViewById(R.id.group_photo2)));
							group.getChildAt(j).setTag(4*i+j);
							group.getChildAt(j).setOnClickListener(this);
							break;
						case 2:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name3)).setText(name);
							if("女".equals(sex)){
								((ImageView)group.getChildAt(j). findViewById(R.id.group_photo3)).setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic, ((ImageView)group.getChildAt(j). findViewById(R.id.group_photo3)));
							group.getChildAt(j).setTag(4*i+j);
							group.getChildAt(j).setOnClickListener(this);
							break;
						case 3:
							((TextView)group.getChildAt(j).findViewById(R.id.group_name4)).setText(name);
							if("女".equals(sex)){
								((ImageView)group.getChildAt(j). findViewById(R.id.group_photo4)).setBackgroundResource(R.drawable.bg_photo_nv_default);
							}
							showImage(pic, ((ImageView)group.getChildAt(j). findViewById(R.id.group_photo4)));
							group.getChildAt(j).setTag(4*i+j);
							group.getChildAt(j).setOnClickListener(this);
							break;

						default:
							break;
						}
					}
				}
			}
		}
		
		// New cells come from the layout, so the current removal mode is applied again; this keeps
		// badges visible after a removal made in removal mode.
		for(int i=0; i<mContainer.getChildCount(); i++){
			ViewGroup group = (ViewGroup) mContainer.getChildAt(i);
			for(int j=0; j<group.getChildCount(); j++){
				ViewGroup viewGroup = (ViewGroup) group.getChildAt(j);
				if(viewGroup.getTag()!=null&&(Integer)viewGroup.getTag()!=-1&&(Integer)viewGroup.getTag()!=-2){
					if(isMinus){
						((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.VISIBLE);
					}else{
						((ViewGroup)viewGroup.getChildAt(0)).getChildAt(1).setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Nothing is requested on start; the only request here is group creation from the dialog.
	 */
	@Override
	protected void sendRequest(Handler requestHandler) {
	}
	
	@Override
	protected void setupRequest(int what, int requestId,HashMap<String, Object> data) {
		// The reply must carry member_info as a list of contact maps, plus groupId and groupName.
		ArrayList<Map<String, Object>>  list = (ArrayList<Map<String, Object>> )data.get("member_info");
		// The group and its members are stored under the operator id before the chat opens.
		db.saveGroup(data, Utils.getOprId(mContext));
		db.saveContactList(list, 1, Utils.getOprId(mContext));
		// 进入新群组的聊天
		accessNextPage(ChatActivity.class, "from_contact", (String) data.get("groupId"), (String) data.get("groupName"), true, true);
	}
	/**
	 * Loads the image asynchronously with the shared loader and options. Only a completed load
	 * changes the view, setting a rounded copy of the bitmap; on failure or cancel the cell keeps
	 * its background placeholder.
	 */
	private void showImage(String url, final ImageView photo){
		imageLoader.loadImage(url, options, new ImageLoadingListener(){
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				photo.setImageBitmap(Utils.toRoundBitmap(loadedImage));
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}
}
