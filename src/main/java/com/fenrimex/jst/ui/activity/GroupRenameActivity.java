/*
 * Lets the user edit a group's name, checks it locally and sends a rename request. When the rename
 * reply arrives, it stores the new name in the local database, returns it to the caller with
 * result code 1 and closes. setupData reads groupId and groupName from the launching intent.
 * onClick keeps the entered text in name, and setupRequest later writes that field.
 */
package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.utils.Utils;

import java.util.HashMap;

public class GroupRenameActivity extends BaseActivity {

	private EditText groupName;
	
	private Button btnRight;

	private String groupId;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_group_rename);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_right:
			// The checks use the untrimmed text, so spaces around the name count toward the
			// 10-character limit, while only the trimmed text is sent.
			name = groupName.getText().toString();
			if (TextUtils.isEmpty(name)) {
				showMsg("群组名称不能为空");
				break;
			} else if (name.length() > 10) {
				showMsg("群组名称不能超过10个字符");
				break;
			}
			NetUtils.renameGroup(mContext, Utils.getOprId(mContext), groupId,
					name.trim(), requestHandler);			
			break;

		default:
			break;
		}

	}

	@Override
	protected void setupView() {
		setupTopBaseView("群聊名称", true);
		groupName = (EditText) findViewById(R.id.groupName);
		btnRight = (Button) findViewById(R.id.btn_right);
		// Background resource 0 clears the button's background, leaving only its text.
		btnRight.setBackgroundResource(0);
		btnRight.setText("保存");
		btnRight.setTextSize(20);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(this);
	}

	@Override
	protected void setupData() {
		// Both extras come from the intent that started this screen; if groupName is missing or
		// empty, the field starts blank.
		groupId=getIntent().getStringExtra("groupId");
		name = getIntent().getStringExtra("groupName");		
		if(!TextUtils.isEmpty(name)){
			groupName.setText(name);
			//光标位于最后
			groupName.setSelection(name.length());
		}
	}

	@Override
	protected void sendRequest(Handler handler) {
	}

	@Override
	protected void setupRequest(int what, int requestId,
			HashMap<String, Object> data) {
		switch (requestId) {
		// Only the rename reply counts as success. Any other reply leaves the screen open without
		// changing anything.
		case NetUtils.http_renameGroup_id:
			db.updateGroup(groupId, name);
			Intent intent = getIntent();
			intent.putExtra("groupName", name);
			// The same launching intent goes back to the caller with groupName overwritten by the
			// new value.
			setResult(1, intent);
			finish();
			break;
		default:
			break;
		}

	}

}
