/*
 * Lets the user pick contacts for a group from the local contact list. setupData loads the
 * operator's contacts, skips "公共账号" rows, sorts the rest by pinyin initial and binds them to
 * SelectContactAdapter. The codes in the "groupInfo" extra are pre-marked in the adapter's static
 * chooseMap. A strip of round heads above the list mirrors the static headUrlMap. The adapter gets
 * invalidateHeadHandler, whose messages rebuild that strip. Confirm hands chooseMap back either as
 * an activity result or by storing it into ContactActivity.checkeMap, depending on "string_param".
 */
package com.fenrimex.jst.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrimex.jst.R;
import com.fenrimex.jst.sortlistview.CharacterParser;
import com.fenrimex.jst.sortlistview.PinyinComparator;
import com.fenrimex.jst.sortlistview.SelectContactAdapter;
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
 * 群聊的时候，“创建群聊”或“邀请加入群聊”
 */
public class ContactListActivity extends BaseActivity {
	public static final int CHOOSE_ADD = 1;// 选择添加进群成员
	public static final int CHOOSE_REMOVE = 2;// 选择踢出群成员

	/**
	 * Set from string_param. Only "from_groupInfo" and "from_selectContact" give the confirm
	 * button an effect.
	 */
	private String from = "";
	private SideBar sideBar;// 右边的字母列表
	private ListView sortListView;// 直接相关列表
	private SelectContactAdapter adapter;// 筛选出来的数据
	private CharacterParser characterParser;// 根据拼音来排列数据的工具
	private List<SortModel> SourceDateList = new ArrayList<SortModel>();// 数据封装list
	private TextView dialog;// 用于展示中间字母
	private Map<String, Boolean> checkMap;// 选择的数据封装的map

	private LinearLayout headGroup;// 头像组
	private HorizontalScrollView scrollview;
	private ViewGroup head;// 头像页面
	/**
	 * removeAllViews drops it too, and invalidateHead appends it again after the heads, so it
	 * always ends the strip.
	 */
	private ImageView viewTemp;// 用于在头像组的最后添加一条数据

	private ArrayList<Map<String, Object>> contactList;

	/**
	 * Maps a chosen code to its head URL, or to its sex string when there is none. Insertion order
	 * is kept and drives the strip order. It is static and cleared in setupData.
	 */
	public static LinkedHashMap<String, String> headUrlMap = new LinkedHashMap<String, String>();// 已选联系人的头像

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private BitmapFactory.Options opt = new BitmapFactory.Options();
	
	/**
	 * Each message rebuilds the whole head strip from headUrlMap.
	 */
	private Handler invalidateHeadHandler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			invalidateHead();
		}
	};
	
	/**
	 * Scrolls to the strip's full width, its right end, where the newest head and viewTemp sit.
	 * Sending this as a message runs the scroll after invalidateHead returns instead of in the
	 * middle of the rebuild.
	 */
	private Handler refreshHeadHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			scrollview.smoothScrollTo(headGroup.getWidth(), scrollview.getScrollY());
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init(R.layout.activity_contactlist);
		// Sets up opt for the default-head decodes: RGB_565 uses 2 bytes per pixel instead of 4.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
	}

	@Override
	protected void setupView() {
		from = getIntent().getExtras().getString("string_param");
		setupTopBaseView("选择联系人", true);
		headGroup = (LinearLayout) findViewById(R.id.headGroup);
		viewTemp = (ImageView) findViewById(R.id.viewTemp);
		// Hides the right header button that setupTopBaseView just showed. choose_confirm is the
		// confirm control on this screen.
		findViewById(R.id.btn_right).setVisibility(View.GONE);
		findViewById(R.id.choose_confirm).setOnClickListener(this);
	}

	@Override
	protected void setupTopBaseView(String title, boolean isShowBackImg) {
		super.setupTopBaseView(title, isShowBackImg);
		Button rightBtn = (Button) findViewById(R.id.btn_right);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setBackgroundResource(R.drawable.btn_select);
		rightBtn.setOnClickListener(this);
		// scrollview is looked up here because setupView reaches it only through this override.
		scrollview = (HorizontalScrollView) findViewById(R.id.scrollview);
	}

	@Override
	protected void setupData() {
		contactList = db.queryContact(Utils.getOprId(mContext));
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		//设置右侧[A-Z]快速导航栏触摸监听 
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {            
            @Override            
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置                
            	int position = adapter.getPositionForSection(s.charAt(0));
                if(position != -1){                    
                	sortListView.setSelection(position);                
                	}            
            	}        
            });
		
		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		SourceDateList = filledData();// 将数据添加至数据集合

		Collections.sort(SourceDateList, pinyinComparator);// 按照字母顺序排列
		adapter = new SelectContactAdapter(this, SourceDateList, invalidateHeadHandler);
		// chooseMap is static, so it is cleared before the comma-separated groupInfo codes are
		// marked true. "a,b" marks a and b, while an empty groupInfo marks a single empty key.
		SelectContactAdapter.chooseMap.clear();
		String[] infos = getIntent().getStringExtra("groupInfo").split(",");
		for (String str : infos) {
			SelectContactAdapter.chooseMap.put(str, true);
		}
		sortListView.setAdapter(adapter);
		// Collects the codes marked true, which right now are exactly the groupInfo codes.
		List<String> chosenCodes = new ArrayList<String>();
		Set<String> keys = SelectContactAdapter.chooseMap.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			boolean value = SelectContactAdapter.chooseMap.get(key);
			if (value) {
				chosenCodes.add(key);
			}
		}
		// Each chosen code found in the sorted list gets a head entry: the head URL, or the sex
		// when the head is empty. Codes with no listed contact, such as public accounts, get no
		// head.
		headUrlMap.clear();
		for (int i = 0; i < chosenCodes.size(); i++) {
			String code = chosenCodes.get(i);
			for (int j = 0; j < SourceDateList.size(); j++) {
				SortModel sm = SourceDateList.get(j);
				if (code.equals(sm.getCode())) {
					if(TextUtils.isEmpty(sm.getHead())){
						headUrlMap.put(sm.getCode(), sm.getSex());
					}else{
						headUrlMap.put(sm.getCode(), sm.getHead());
					}
				}
			}
		}
		invalidateHead();
	}

	@Override
	protected void sendRequest(Handler handler) {
	}

	@Override
	protected void setupRequest(int what, int requestId, HashMap<String, Object> data) {

	}

	@Override
	public void onClick(View v) {
		Bundle bundle = null;
		Intent intent = null;
		switch (v.getId()) {
		case R.id.choose_confirm:
			if ("from_groupInfo".equals(from)) {
				// Copies every chooseMap entry, true or false, into the bundle under its code, and
				// returns it as "checkMap" with result code 0 on the launching intent.
				intent = getIntent();
				bundle = new Bundle();
				Set<String> keys = SelectContactAdapter.chooseMap.keySet();
				Iterator<String> iter = keys.iterator();
				while (iter.hasNext()) {
					String key = iter.next();
					bundle.putBoolean(key, SelectContactAdapter.chooseMap.get(key));

				}
				intent.putExtra("checkMap", bundle);
				setResult(0, intent);
				finish();
			} else if ("from_selectContact".equals(from)) {
				// Hands over the same map object, so a later clear in setupData also empties
				// ContactActivity.checkeMap.
				ContactActivity.checkeMap = SelectContactAdapter.chooseMap;
				finish();
			}
			break;
		}
	}

	private PinyinComparator pinyinComparator;// 根据拼音来排列数据的comparator

	/**
	 * 为ListView填充数据
	 */
	private List<SortModel> filledData() {
		List<SortModel> mSortList = new ArrayList<SortModel>();
		for (int i = 0; i < contactList.size(); i++) {
			Map<String, Object> contact = contactList.get(i);
			if (!"公共账号".equals(contact.get("relation_type"))) {
				SortModel sortModel = new SortModel();
				sortModel.setCode((String) contact.get("linkCode"));
				sortModel.setName((String) contact.get("linkName"));
				sortModel.setHead((String) contact.get("pic"));
				sortModel.setSex((String) contact.get("linkSex"));
				sortModel.setTel((String) contact.get("linkTel"));
				// 汉字转换成拼音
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
		}
		return mSortList;
	}

	/**
	 * 刷新头像页面，添加头像
	 */
	private void invalidateHead() {
		final String[] urls = getHeadUrls();
		final String[] codes = getHeadCodes();
		headGroup.removeAllViews();
		for (int i = urls.length - 1; i >= 0; i--) {
			head = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.view_head, null);
			// Captured for the click listener, so each head removes the code at its own index in
			// codes.
			final int position = i;
			ImageView iv = (ImageView) head.findViewById(R.id.head);
			String headUrl = urls[i];
			// "女" shows the female default head, and any other value that is no URL ("男", or a sex
			// left empty) the male one. A URL's image comes through the image loader (its caches, or
			// a download).
			if(!"女".equals(headUrl) && !URLUtil.isNetworkUrl(headUrl)){
				iv.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(
						mContext.getResources().openRawResource(
								R.drawable.bg_photo_nan_default), null, opt)));
			}else if("女".equals(headUrl)){
				iv.setImageBitmap(Utils.toRoundBitmap(BitmapFactory.decodeStream(
						mContext.getResources().openRawResource(
								R.drawable.bg_photo_nv_default), null, opt)));
			}else{
				imageLoader.displayImage(headUrl, iv, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						((ImageView) view).setImageBitmap(Utils.toRoundBitmap(loadedImage));
					}
				});
			}
			head.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					headUrlMap.remove(codes[position]);
					SelectContactAdapter.chooseMap.remove(codes[position]);
					adapter.notifyDataSetChanged();
					headGroup.removeView(v);
				}
			});
			head.postInvalidate();
			headGroup.addView(head);
		}
		headGroup.addView(viewTemp);
		scrollview.setSmoothScrollingEnabled(true);
		refreshHeadHandler.sendEmptyMessage(0);
	}

	/**
	 * 获取选择联系人的头像
	 */
	private String[] getHeadUrls() {
		Set<String> keys = headUrlMap.keySet();
		Iterator<String> iter = keys.iterator();
		int i = keys.size();
		String[] urls = new String[i];
		while (iter.hasNext()) {
			urls[--i] = headUrlMap.get(iter.next());
		}
		return urls;
	}

	/**
	 * 获取选择联系人的code
	 */
	private String[] getHeadCodes() {
		Set<String> keys = headUrlMap.keySet();
		Iterator<String> iter = keys.iterator();
		int i = keys.size();
		String[] codes = new String[i];
		while (iter.hasNext()) {
			codes[--i] = iter.next();
		}
		return codes;
	}

}
