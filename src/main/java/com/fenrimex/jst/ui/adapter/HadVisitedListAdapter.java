/*
 * Lists visited customers, showing each row's customerName and telephone. getView inflates a new
 * row each time and copies many row fields into instance fields. Those fields are overwritten on
 * every call, so they hold the values of the most recently bound row. updateListView swaps in a
 * new list and refreshes; setSelectItem only refreshes.
 */
package com.fenrimex.jst.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.jst.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HadVisitedListAdapter extends BaseListAdapter implements View.OnClickListener{
	
	

	public Context context;
	private Map<String, Object>content;
	private Map<String, Boolean> addMap = new HashMap<String, Boolean>();
	private String customerType;
	private String bottleId;
	private String customerName;
	
	/*电话客户编码*/
	private String customerId;	
	private String customerSex;
	private String telephone;
	/*险种*/
	private String insuretype;
	private String province;
	private String city;
	private String county;
	private String requirements;
	private String address;
	/*漂流瓶里面的任务状态*/
	private String taskStatus;
	/*拜访去向*/
	private String visitTheWay;
	
	/*地址*/
	private String road;

	
	public static String contact_id;
	
	
	public RelativeLayout hadvisitedlist;

	public HadVisitedListAdapter(){
	}
	

	/**
	 * @param contentList the mContentList to set
	 */
	public void updateListView(ArrayList<Map<String, Object>> contentList) {
		// Replaces the reference, so the caller's list becomes the adapter's data without being
		// copied.
		this.mContentList = contentList;
		this.notifyDataSetChanged();
	}
	
	/**
	 * 依赖上下文和要显示到页面上的数据
	 * @param context
	 * @param contentList
	 */
	public HadVisitedListAdapter(Context context, ArrayList<Map<String, Object>> contentList) {
		super(context, contentList);
		this.context = context;
	
		 opt.inPreferredConfig = Bitmap.Config.RGB_565;    
	    	opt.inPurgeable = true;    
	    	opt.inInputShareable = true;  
	}
	
	  /**
	   * Field initializers run before the constructor body, so opt exists when the two-argument
	   * constructor sets it.
	   */
	  BitmapFactory.Options opt = new BitmapFactory.Options();  
	/**
	 * Hides BaseListAdapter.options with the same settings; code in this class reads this copy.
	 */
	protected DisplayImageOptions options =  new DisplayImageOptions.Builder()
    .resetViewBeforeLoading()
    .cacheInMemory()
    .cacheOnDisc()
    .imageScaleType(ImageScaleType.EXACTLY)
    .bitmapConfig(Bitmap.Config.RGB_565)
    .displayer(new FadeInBitmapDisplayer(300))
    .build();
	
    @Override
	public int getCount() {
		// Unlike the base class there is no null check, so mContentList must be set before the
		// list asks for rows.
		return mContentList.size();
	}

	@Override
	public Object getItem(int position) {
		return mContentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> content = mContentList.get(position);
		
	
		// A fresh row is inflated on each call and convertView is ignored, so no text from an
		// earlier row remains.
		convertView = mInflater.inflate(R.layout.adapter_hadvisitedlist, null);
	    TextView client_name=(TextView)convertView.findViewById(R.id.client_name);
	    TextView client_phone=(TextView)convertView.findViewById(R.id.client_phone);
	    // Reassigned on every getView, so after a layout pass it points at the last row built.
	    hadvisitedlist=(RelativeLayout)convertView.findViewById(R.id.hadvisitedlist);

		// A null row leaves the inflated texts empty.
		if(content!=null){
			customerType=(String) content.get("customerType");
			bottleId=(String) content.get("bottleId");

			
			/*姓名*/
			customerName=(String) content.get("customerName");
			/*电话客户编码*/
			customerId=(String) content.get("customerId");
			/*性别*/
			customerSex=(String) content.get("customerSex");
			/*电话*/
			telephone=(String) content.get("telephone");
			/*险种*/
			insuretype=(String) content.get("insuretype");
			/*客户所在的省*/
			province=(String) content.get("province");
			/*客户所在的市*/
			city=(String) content.get("city");
			/*客户所在的县*/
			county=(String) content.get("county");
			/*回访要求*/
			requirements=(String) content.get("requirements");
			/*拜访要求*/
			address=(String) content.get("address");
			/*漂流瓶里面的任务状态*/
			taskStatus=(String)content.get("taskStatus");
			/*拜访去向*/
			visitTheWay=(String)content.get("visitTheWay");
			/*地址*/
			road=(String)content.get("road");

			client_name.setText(customerName);
			client_phone.setText(telephone);


		
		}
		
		return convertView;
	}
	
	public void showMsg(String msg){
		// Uses mContext, which only the two-argument constructor sets.
		Toast.makeText(mContext, msg, 2000).show();
	}
	/**
	 * The index is not stored; only a refresh is requested.
	 */
	public void setSelectItem(int index) {  
		  
      this.notifyDataSetChanged();  
  
	}


	@Override
	public void onClick(View v) {
		
	}
}
