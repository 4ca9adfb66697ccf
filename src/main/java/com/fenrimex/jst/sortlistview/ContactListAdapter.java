package com.fenrimex.jst.sortlistview;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.fenrimex.jst.R;
import com.fenrimex.jst.ui.activity.BaseActivity;
import com.fenrimex.jst.ui.activity.ContactInfoActivity;
import com.fenrimex.jst.ui.activity.ContactPublicInfoActivity;

import java.util.List;

/**
 * The contacts screen's list: ChooseContactAdapter's rows (letter header, name, head, and the group
 * entry on the first row) without the check box. Tapping a row opens the contact's details, or the
 * public account page for a "公共账号".
 */
public class ContactListAdapter extends ChooseContactAdapter {
	private Context mContext;

	public ContactListAdapter(Context mContext, List<SortModel> list) {
		// Nothing here is checked, so the messages ChooseContactAdapter sends go to an idle handler.
		super(mContext, list, new Handler());
		this.mContext = mContext;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final SortModel mContent = (SortModel) getItem(position);
		view = super.getView(position, view, parent);
		view.findViewById(R.id.contact_choose).setVisibility(View.GONE);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BaseActivity activity = (BaseActivity) mContext;
				if ("公共账号".equals(mContent.getRelation())) {
					activity.accessNextPage(ContactPublicInfoActivity.class, "", mContent.getCode(), "公共账号", false);
				} else {
					activity.accessNextPage(ContactInfoActivity.class, "from_contact", mContent.getCode(),
							mContent.getRelation(), false);
				}
			}
		});
		return view;
	}
}
