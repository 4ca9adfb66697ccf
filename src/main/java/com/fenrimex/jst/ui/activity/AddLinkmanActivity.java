package com.fenrimex.jst.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.utils.Utils;

import java.util.HashMap;

/**
 * 添加联系人: shows a searched operator and adds them as a contact. SearchActivity passes the person
 * as extras ("from_search"), for a row tap and for the row's add button. Once the server accepts,
 * the person is saved as "好友" and the caller gets ContactAndAddActivity.RESULT_CODE_SEARHACTIVITY.
 */
public class AddLinkmanActivity extends BaseActivity {
	private static final String[] KEYS = { "linkName", "pic", "linkSex", "linkCode", "linkTel", "linkCompanyName" };
	private HashMap<String, Object> contact = new HashMap<String, Object>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_addlinkman);
	}

	@Override
	protected void setupView() {
		setupTopBaseView("添加联系人", true);
		for (String key : KEYS) {
			contact.put(key, getIntent().getStringExtra(key));
		}
		String pic = (String) contact.get("pic");
		String linkSex = (String) contact.get("linkSex");
		ImageView photoIv = (ImageView) findViewById(R.id.contact_info_photo);
		if (!TextUtils.isEmpty(pic)) {
			imageLoader.displayImage(pic, photoIv, options);
		} else {
			photoIv.setImageResource("男".equals(linkSex) ? R.drawable.bg_photo_nan_default : R.drawable.bg_photo_nv_default);
		}
		findViewById(R.id.contact_info_sex).setBackgroundResource("男".equals(linkSex) ? R.drawable.male : R.drawable.female);
		((TextView) findViewById(R.id.contact_info_name)).setText((String) contact.get("linkName"));
		((TextView) findViewById(R.id.contact_info_user)).setText((String) contact.get("linkCode"));
		((TextView) findViewById(R.id.contact_info_phone)).setText((String) contact.get("linkTel"));
		((TextView) findViewById(R.id.contact_info_location)).setText((String) contact.get("linkCompanyName"));
		findViewById(R.id.contact_add).setOnClickListener(this);
	}

	@Override
	protected void setupData() {
	}

	@Override
	protected void sendRequest(Handler handler) {
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.contact_add) {
			NetUtils.addContact(mContext, AppConstants.oprName, Utils.getOprId(mContext),
					(String) contact.get("linkCode"), requestHandler);
		}
	}

	/**
	 * Reply of addContact: "0000" saves the shown person as "好友" and closes with the search's
	 * result code; "S0001" means the person already is a contact.
	 */
	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {
		String rescode = (String) data.get("rescode");
		if ("0000".equals(rescode)) {
			showMsg("添加成功");
			contact.put("relation_type", "好友");
			db.saveContact(contact, 0, Utils.getOprId(mContext));
			setResult(ContactAndAddActivity.RESULT_CODE_SEARHACTIVITY, getIntent());
			finish();
		} else if ("S0001".equals(rescode)) {
			showMsg("此人已在您的联系人列表");
		} else {
			showMsg("服务器异常！rescode=" + rescode);
		}
	}
}
