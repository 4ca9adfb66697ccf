/*
 * Lists the operator's callback-visit policies in a ListView and opens a detail screen for the
 * tapped one. The BaseActivity hooks split the work: setupView binds the list and the empty-state
 * text, and setupData attaches an adapter. sendRequest asks NetUtils.getRevertPolicy for the rows
 * using the operator id, and setupRequest stores the reply in the static contentList. The inner
 * adapter reads contentList on every call, so replacing that field and setting a new adapter is
 * what refreshes the rows.
 */
package com.fenrimex.jst.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.net.NetUtils;
import com.fenrimex.jst.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RevertPolicyActivity extends BaseActivity {

    private String customerId;
    private ListView lvCustomerPolicy;
    /**
     * Static, so the list outlives this activity and is shared by every instance. Each element is
     * one policy row keyed by server field names such as policyno, className, ownerName and
     * riskType.
     */
    public static ArrayList<Map<String, Object>> contentList = new ArrayList<Map<String, Object>>();
    /**
     * Empty-state text, made visible by setupRequest when the reply holds no rows.
     */
    public TextView textView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_customer_policy);
	}

    @Override
    public void onClick(View view) {

    }

    @Override
	protected void setupView() {
		setupTopBaseView("回访结果",true);
        lvCustomerPolicy = (ListView)findViewById(R.id.lvCustomerPolicy);
        textView = (TextView)findViewById(R.id.textView);
	}

	@Override
	protected void setupData() {
        customerId = getIntent().getStringExtra("customerId");
        // Because contentList is static, it still holds whatever it held before at this point,
        // such as rows from an earlier visit. The reply handled in setupRequest replaces it.
        CustomerPlicyAdapter adapter = new CustomerPlicyAdapter();
        lvCustomerPolicy.setAdapter(adapter);
	}

	@Override
	protected void sendRequest(Handler handler) {
        // Only the operator id from Utils is sent; the customerId read in setupData is not part of
        // the request.
        NetUtils.getRevertPolicy(mContext, Utils.getOprId(mContext), handler);
	}

	@Override
	protected void setupRequest(int what,int requestId, HashMap<String, Object> data) {
		switch (requestId) {
			case NetUtils.http_getRevertPolicy_id:
				// For requestId 20 the whole list is replaced. It is null when the response has no
				// callBackRiskconList, and a null or empty list hides the ListView and shows the
				// empty-state text instead.
				contentList = (ArrayList)data.get("callBackRiskconList");
                if(contentList==null || contentList.isEmpty()) {
                    lvCustomerPolicy.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                } else {
                    // A fresh adapter is set rather than notifying the old one. Both read the same
                    // static list, so the rows come from the new data either way.
                    lvCustomerPolicy.setAdapter(new CustomerPlicyAdapter());
                }
                break;
			default:
				break;
		}
	}
	
	class CustomerPlicyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Guards null so the list shows zero rows before the first reply, or after a reply
			// without callBackRiskconList.
			return contentList==null||contentList.isEmpty()? 0: contentList.size();
		}

		@Override
		public Object getItem(int position) {
			return contentList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// View-holder reuse: a row is inflated and its child views cached in its tag only when
			// no recycled view is given. Otherwise the cached holder is taken back from the tag.
			ViewHolder viewHolder = null;
			if(convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_customer_policy, null);
                viewHolder.policyImage = (ImageView)convertView.findViewById(R.id.policyImage);
                viewHolder.policyName = (TextView)convertView.findViewById(R.id.policyName);
                viewHolder.policyNo = (TextView)convertView.findViewById(R.id.policyNo);
                // The owner name goes into the view with id policyDate, held in the policyCustomer
                // field.
                viewHolder.policyCustomer = (TextView)convertView.findViewById(R.id.policyDate);
                viewHolder.customerLabel = (TextView)convertView.findViewById(R.id.customerLabel);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
            viewHolder.customerLabel.setText("投保人姓名");
            viewHolder.policyName.setText((String)contentList.get(position).get("className"));
            String polist = (String)contentList.get(position).get("polist");
            viewHolder.policyCustomer.setText((String)contentList.get(position).get("ownerName"));
            // Assumes policyno has at least four characters; fewer make substring throw. Example:
            // 1234567890 becomes 1234*7890, with the middle collapsed to one asterisk whatever its
            // length.
            String policyNo = (String)contentList.get(position).get("policyno");
            // Show only the first and last four characters of the policy number
            policyNo = policyNo.substring(0,4)+"*"+policyNo.substring(policyNo.length()-4,policyNo.length());
			viewHolder.policyNo.setText(policyNo);
            String riskType = (String)contentList.get(position).get("riskType");

            // riskType 0 to 6 picks the matching class drawable. Any other value, including null,
            // falls to class7.
            if("1".equals(riskType))
                viewHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class1));
            else if ("0".equals(riskType))
                viewHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class0));
            else if ("2".equals(riskType))
                viewHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class2));
            else if ("3".equals(riskType))
                viewHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class3));
            else if ("4".equals(riskType))
                viewHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class4));
            else if ("5".equals(riskType))
                viewHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class5));
            else if ("6".equals(riskType))
                viewHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class6));
            else
                viewHolder.policyImage.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.class7));

			// A new listener is set on every bind and captures this row's position, so a recycled
			// view opens the policy it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                   Intent intent = new Intent(mContext, RevertListActivity.class);
                   // REORDER_TO_FRONT brings an existing RevertListActivity forward instead of
                   // stacking another copy.
                   intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                   Bundle b = new Bundle();
                   // The unmasked policy number is passed on, not the masked text shown in the
                   // row.
                   b.putString("policyno",(String)contentList.get(position).get("policyno"));
                   b.putString("classCode",(String)contentList.get(position).get("classCode"));
                   b.putString("className",(String)contentList.get(position).get("className"));
                   b.putString("ownerName",(String)contentList.get(position).get("ownerName"));
                   b.putString("opDate",(String)contentList.get(position).get("opDate"));
                   b.putString("personId",(String)contentList.get(position).get("personId"));
                   intent.putExtras(b);
                   startActivity(intent);
                   ((Activity) mContext).overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
				}
			});
			return convertView;
		}
		
		class ViewHolder {
            ImageView policyImage;
            TextView policyName;
            TextView policyNo;
            TextView policyCustomer;
            TextView customerLabel;
		}
	}
	
}
