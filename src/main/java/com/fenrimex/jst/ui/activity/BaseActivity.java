/*
 * Base class for every screen. onCreate sets up the shared state (mContext, db, the input manager
 * and the screen size in AppConstants) and registers the activity with the Controller. A subclass
 * calls init only after super.onCreate, because setupView and the later callbacks use that state.
 * HttpTask replies reach requestHandler on the main thread, are decoded from JSON, and go to
 * setupRequest with their request id. onResume and onStop keep the Controller's current activity
 * and AppConstants.isBackGround in step. All navigation goes through accessNextPage, which brings
 * an existing instance of the target to the front.
 */
package com.fenrimex.jst.ui.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrimex.jst.AppConstants;
import com.fenrimex.jst.Controller;
import com.fenrimex.jst.R;
import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.net.HttpTask;
import com.fenrimex.jst.ui.dialog.ProgressDialog;
import com.fenrimex.jst.utils.JsonParser;
import com.fenrimex.jst.utils.MyLogger;
import com.fenrimex.jst.utils.MyTag;
import com.fenrimex.jst.utils.Utils;
import com.fenrimex.jst.xmpp.XMPPListener;
import com.fenrimex.jst.xmpp.XmppManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 所有页面的基类：init(layout)依次调用setupView、setupData、sendRequest(requestHandler)，
 * 网络返回经requestHandler解析后交给setupRequest；另提供顶部栏、底部栏、页面跳转和加载框。
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener, XMPPListener {

	/** 底部栏四个标签对应的页面：0消息 1联系人 2知音 3设置 */
	private static final Class<?>[] TAB_PAGES = { ConversationActivity.class,
			ContactActivity.class, FeatureActivity.class, SettingActivity.class };

	protected Context mContext;
	protected DBUtils db;
	protected MyLogger logger = MyLogger.getLogger();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory()
			.resetViewBeforeLoading()
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.EXACTLY)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.displayer(new FadeInBitmapDisplayer(300))
			.build();
	protected BitmapFactory.Options opt = new BitmapFactory.Options();
	protected InputMethodManager imm;
	protected Controller mController = Controller.getInstance();
	private ProgressDialog progressDialog;

	/**
	 * HttpTask的返回：msg.what为返回类型，msg.arg1为请求id，msg.obj为JSON串。
	 * 解析成功即交给setupRequest，rescode由各页面自己判断。
	 */
	protected Handler requestHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			// The sender must always set msg.obj, whose string form is the reply body. An empty
			// body is dropped with no callback.
			String data = msg.obj.toString();
			if (TextUtils.isEmpty(data)) {
				return;
			}
			HashMap<String, Object> map = (HashMap<String, Object>) JsonParser.decode(data);
			// A null decode result counts as a malformed reply: a toast is shown and setupRequest
			// is not called.
			if (map == null) {
				showMsg("服务器返回数据格式有误！");
			} else {
				// what and arg1 pass through unchanged, so one setupRequest can tell cached
				// replies from live ones and tell which request answered.
				setupRequest(msg.what, msg.arg1, map);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		db = DBUtils.getInstance(this);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Every screen's onCreate overwrites these globals, so they follow the most recently
		// created activity, for example after a rotation.
		AppConstants.screenWidth = dm.widthPixels;
		AppConstants.screenHeight = dm.heightPixels;
		// 注销和退出时由Controller统一关闭
		mController.getCxtList().add(this);
		// init中发出的请求要在本页显示加载框
		mController.setCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This is set again here because returning to a screen from another one does not rerun
		// onCreate. The Controller shows HttpTask progress dialogs on whichever activity is
		// current.
		mController.setCurrentActivity(this);
		AppConstants.isBackGround = false;
		// The resumed screen registers itself as the XMPP listener, so incoming messages reach its
		// receiveMessage.
		XmppManager.getInstance().setXMPPListener(this);
		refreshConversationCount();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 切换页面时新页面已先onResume，只有当前页面停止才算进入后台
		if (mController.getCurrentActivity() == this) {
			AppConstants.isBackGround = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This matches the add in onCreate, so the Controller's list drops the screen once it is
		// destroyed.
		mController.getCxtList().remove(this);
	}

	/**
	 * 设置布局并依次初始化控件、数据，最后发送请求
	 * @param layoutResId 页面布局
	 */
	protected void init(int layoutResId) {
		// The order matters: views must exist before setupData fills them and before any reply
		// reaches setupRequest, so sendRequest goes last with the shared requestHandler.
		setContentView(layoutResId);
		setupView();
		setupData();
		sendRequest(requestHandler);
	}

	protected abstract void setupView();

	protected abstract void setupData();

	protected abstract void sendRequest(Handler handler);

	/**
	 * @param what HttpTask返回类型(HTTP_DATA_REQUEST/HTTP_DATA_CACHE...)
	 * @param requestId 请求id(NetUtils.http_xxx_id)
	 * @param data 解析后的返回数据
	 */
	protected abstract void setupRequest(int what, int requestId, HashMap<String, Object> data);

	/**
	 * 顶部栏：标题，isShowBackImg为true时显示返回键，点击关闭当前页面
	 */
	protected void setupTopBaseView(String title, boolean isShowBackImg) {
		((TextView) findViewById(R.id.top_title)).setText(title);
		if (isShowBackImg) {
			View btnLeft = findViewById(R.id.btn_left);
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * 另显示右侧按钮，rightSrc为其背景图，点击交给onClick
	 */
	protected void setupTopBaseView(String title, boolean isShowBackImg, int rightSrc) {
		setupTopBaseView(title, isShowBackImg);
		View btnRight = findViewById(R.id.btn_right);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setBackgroundResource(rightSrc);
		// The right button reports to this activity's onClick, so a subclass that passes rightSrc
		// must handle R.id.btn_right there.
		btnRight.setOnClickListener(this);
	}

	/**
	 * 底部栏：高亮当前标签，其余标签点击进入对应页面
	 * @param tab 0消息 1联系人 2知音 3设置
	 */
	protected void setupBottomBaseView(int tab) {
		int[] tabIds = { R.id.bottom_message, R.id.bottom_contact, R.id.bottom_feature, R.id.bottom_setting };
		int[] imageIds = { R.id.bottom_message_image, R.id.bottom_contact_image,
				R.id.bottom_feature_image, R.id.bottom_setting_image };
		int[] selectedSrc = { R.drawable.tab_message_s, R.drawable.tab_contact_s,
				R.drawable.tab_feature_s, R.drawable.tab_setting_s };
		// The current tab gets its selected icon and no listener, so tapping it does nothing; each
		// other tab opens TAB_PAGES[i]. For example, tab 1 highlights contacts and leaves message,
		// feature and setting clickable. TAB_PAGES must stay in the same order as tabIds.
		for (int i = 0; i < tabIds.length; i++) {
			if (i == tab) {
				((ImageView) findViewById(imageIds[i])).setImageResource(selectedSrc[i]);
				continue;
			}
			final Class<?> page = TAB_PAGES[i];
			findViewById(tabIds[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					accessNextPage(page, false);
				}
			});
		}
	}

	/**
	 * 刷新未读消息总数(底部栏消息标签和顶部返回键上的数字)，以及底部栏知音标签上的客户挽留红点
	 */
	public void refreshConversationCount() {
		int count = 0;
		ArrayList<Map<String, Object>> list = db.queryAllConversation(Utils.getOprId(mContext));
		if (list != null) {
			for (Map<String, Object> conversation : list) {
				// Each row must hold an Integer unreadCount. The sum covers the current operator's
				// conversations; for example, 2 + 0 + 5 shows 7.
				count += (Integer) conversation.get("unreadCount");
			}
		}
		for (int id : new int[] { R.id.tab_unredcount, R.id.conversation_count }) {
			TextView countTv = (TextView) findViewById(id);
			// A layout may lack either counter view, and a missing one is skipped.
			if (countTv != null) {
				countTv.setText(String.valueOf(count));
				countTv.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
			}
		}
		View reddotBottom = findViewById(R.id.reddotBottom);
		if (reddotBottom != null) {
			// INVISIBLE rather than GONE keeps the dot's space, so the tab layout does not shift
			// when the dot toggles.
			reddotBottom.setVisibility(AppConstants.cus_TBWARN ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * 登录返回的操作员信息存入AppConstants.oprInfo，并按当前操作员号保存到tb_config
	 */
	protected void saveOprInfo(HashMap<String, Object> data) {
		ContentValues cv = new ContentValues();
		for (String key : new String[] { "oprName", "oprCode", "orgName", "oprSex", "oprTel",
				"bussLvl", "loginSessionId", "big_pic", "orgCode", "pic" }) {
			// Each key is read as a String; a key missing from the reply stores null in both
			// AppConstants.oprInfo and the ContentValues.
			String value = (String) data.get(key);
			AppConstants.oprInfo.put(key, value);
			cv.put(key, value);
		}
		AppConstants.oprName = (String) data.get("oprName");
		// The row is keyed by the id that Utils.getOprId returns at this moment.
		db.saveOrupdateConfigInfo(Utils.getOprId(mContext), cv);
	}

	/** 收到新消息，页面需要刷新时由子类覆盖 */
	public void receiveMessage(Map<String, Object> message) {
		// A subclass that overrides this loses the badge refresh unless it calls super.
		refreshConversationCount();
	}

	public void onConnectionStatusChange(int code) {
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/** HttpTask开始时由Controller调用，返回键可取消请求 */
	public void showProgressDialog(HttpTask task) {
		if (progressDialog == null) {
			// The dialog is created once per activity and reused for each later task.
			progressDialog = new ProgressDialog(this);
		}
		progressDialog.setTask(task);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		// This does nothing when no dialog was ever made or the dialog is already hidden.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * activity跳转
	 * @param nextClazz 目标页面
	 * @param finishFlg true为关闭当前页面 false为不关闭
	 */
	public void accessNextPage(Class<?> nextClazz, boolean finishFlg) {
		startNextPage(new Intent(this, nextClazz), finishFlg);
	}

	/** 带参数string_param跳转 */
	public void accessNextPage(Class<?> nextClazz, String param, boolean finishFlg) {
		startNextPage(pageIntent(nextClazz, param, null, null), finishFlg);
	}

	/** 带参数string_param、string_wparam、string_dwparam跳转 */
	public void accessNextPage(Class<?> nextClazz, String param, String wparam, String dwparam,
			boolean finishFlg) {
		startNextPage(pageIntent(nextClazz, param, wparam, dwparam), finishFlg);
	}

	/** 另带参数bool_param跳转 */
	public void accessNextPage(Class<?> nextClazz, String param, String wparam, String dwparam,
			boolean boolParam, boolean finishFlg) {
		Intent intent = pageIntent(nextClazz, param, wparam, dwparam);
		intent.putExtra(MyTag.BOOL_PARAM, boolParam);
		startNextPage(intent, finishFlg);
	}

	private Intent pageIntent(Class<?> nextClazz, String param, String wparam, String dwparam) {
		Intent intent = new Intent(this, nextClazz);
		// All three extras are always put, with null for any not given, so receivers reading them
		// with getStringExtra must handle null.
		intent.putExtra(MyTag.STRING_PARAM, param);
		intent.putExtra(MyTag.STRING_WPARAM, wparam);
		intent.putExtra(MyTag.STRING_DWPARAM, dwparam);
		return intent;
	}

	private void startNextPage(Intent intent, boolean finishFlg) {
		// REORDER_TO_FRONT brings an existing instance of the target forward instead of creating
		// another, so switching between tabs does not pile up copies. A reused screen gets
		// onNewIntent rather than onCreate.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		overridePendingTransition(R.anim.new_dync_in_from_right, R.anim.new_dync_out_to_left);
		if (finishFlg) {
			// finish comes after startActivity and the transition, so the next screen is already
			// launching when this one closes.
			finish();
		}
	}
}
