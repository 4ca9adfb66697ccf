package com.fenrimex.jst.sortlistview;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.fenrimex.jst.R;
import com.fenrimex.jst.ui.activity.ContactListActivity;

import java.util.HashMap;
import java.util.List;

/**
 * The member picker's list (ContactListActivity): ChooseContactAdapter's rows without the group
 * entry. Choices go to this class's own chooseMap and to ContactListActivity.headUrlMap, then
 * message 0 asks the screen to redraw its heads.
 */
public class SelectContactAdapter extends ChooseContactAdapter {
	/** Keyed by contact code; hides ChooseContactAdapter.chooseMap so the two pickers stay apart. */
	public static HashMap<String, Boolean> chooseMap = new HashMap<String, Boolean>();
	private Handler mHandler;

	public SelectContactAdapter(Context mContext, List<SortModel> list, Handler handler) {
		super(mContext, list, handler);
		this.mHandler = handler;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final SortModel mContent = (SortModel) getItem(position);
		view = super.getView(position, view, parent);
		view.findViewById(R.id.choose_group).setVisibility(View.GONE);
		// The listener ChooseContactAdapter set writes its own maps, so it is dropped before the
		// box shows this picker's state.
		final CheckBox cbxChoose = (CheckBox) view.findViewById(R.id.contact_choose);
		cbxChoose.setOnCheckedChangeListener(null);
		Boolean isChecked = chooseMap.get(mContent.getCode());
		cbxChoose.setChecked(isChecked != null && isChecked);
		cbxChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				chooseMap.put(mContent.getCode(), isChecked);
				if (isChecked) {
					// With no head URL the sex string stands in for it.
					ContactListActivity.headUrlMap.put(mContent.getCode(),
							TextUtils.isEmpty(mContent.getHead()) ? mContent.getSex() : mContent.getHead());
				} else {
					ContactListActivity.headUrlMap.remove(mContent.getCode());
				}
				mHandler.sendEmptyMessage(0);
			}
		});
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cbxChoose.toggle();
			}
		});
		return view;
	}
}
