/*
 * Application subclass that prepares process-wide state at start-up. onCreate runs init, which
 * copies the saved settings into AppConstants. If an operator ID is stored, init also loads that
 * operator's config from the database. It then records the version name and sets up storage, the
 * image loader and the Baidu map manager, in that order. LocationUtils is started after that. The
 * constructor stores the instance so that static code, such as the map listener, can reach a
 * context.
 */
package com.fenrimex.jst;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.fenrimex.jst.database.DBUtils;
import com.fenrimex.jst.location.LocationUtils;
import com.fenrimex.jst.utils.MyLogger;
import com.fenrimex.jst.utils.Utils;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**  
 * @Title: MyApplication.java
 * @Description: 应用程序
 */
public class MyApplication extends Application {

	/**
	 * Assigned in the constructor, so getInstance returns the instance the framework created.
	 */
	private static MyApplication sInstance = null;
	public BMapManager mBMapManager = null;
	
	public static final String strKey = "YOUR_BAIDU_MAP_KEY";

	private MyLogger logger = MyLogger.getLogger("MyApplication");

	public MyApplication() {
		sInstance = this;
	}

	public static MyApplication getInstance() {
		if (sInstance == null) {
			sInstance = new MyApplication();
		}
		return sInstance;
	}

	@Override
	public void onCreate() {
		logger.e("=======MyApplication onCreate======");
		super.onCreate();
		
		initDeviceInfo();
		// init runs before LocationUtils.getInstance, so the settings and the map manager are
		// ready first.
		init();
		
		LocationUtils.getInstance(this);

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		logger.e("========onLowMemory========");
	};

	@Override
	public void onTerminate() {
		// The map manager is destroyed and released before the superclass terminates.
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
		super.onTerminate();
		logger.e("========onTerminate========");
	}

	private void initDeviceInfo() {

	}

	private void init() {
		// Each key falls back to its default if it was never saved: true for the switches, 0 for
		// the background resource and empty for the photo. Each line fetches the same preference
		// file again.
		AppConstants.isFirstLogin = getSharedPreferences(AppConstants.SharedPreferencesName, MODE_PRIVATE).getBoolean("isFirstLogin", true);
		AppConstants.isRing = getSharedPreferences(AppConstants.SharedPreferencesName, MODE_PRIVATE).getBoolean("isRing", true);
		AppConstants.isShake = getSharedPreferences(AppConstants.SharedPreferencesName, MODE_PRIVATE).getBoolean("isShake", true);
		AppConstants.isNotification = getSharedPreferences(AppConstants.SharedPreferencesName, MODE_PRIVATE).getBoolean("isNotification", true);
		AppConstants.chatBackgroundRes = getSharedPreferences(AppConstants.SharedPreferencesName, MODE_PRIVATE).getInt("chatBackgroundRes", 0);
		AppConstants.chatBackgroundPhoto = getSharedPreferences(AppConstants.SharedPreferencesName, MODE_PRIVATE).getString("chatBackgroundPhoto", "");
		
		// The database is queried only for a non-empty stored operator ID. If the query returns
		// null, oprInfo becomes null in place of the initial empty map and oprName keeps its
		// previous value.
		if(!TextUtils.isEmpty(Utils.getOprId(this))){
			AppConstants.oprInfo = DBUtils.getInstance(getApplicationContext()).queryConfigInfo(Utils.getOprId(this));
			if(null != AppConstants.oprInfo){
				AppConstants.oprName = (String) AppConstants.oprInfo.get("oprName");
			}
		}
		
		try {
			// If the package is not found, the stack trace is printed and AppConstants.version
			// stays empty.
			AppConstants.version = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			logger.d("AppConstants.version = "+ AppConstants.version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Utils.initStore();
		initImageLoader(getApplicationContext());
		
		initBaiduMap(getApplicationContext());
	}

	/**  
	 * @Title: AppExit
	 * @Description: 程序退出
	 * @return void
	 */
	public void AppExit() {
		logger.d("程序退出 -- ！ ");
		// Walks the list that Controller keeps, but unlike Controller.appExit it does not stop
		// XMPP or clear the list before killing the process.
		for (Context c : Controller.getInstance().getCxtList()) {
			if (null != c) {
				Activity activity = (Activity) c;
				activity.finish();
			}
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**  
	 * @Title: initImageLoader
	 * @Description: 初始化图片加载缓存机制
	 * @param context
	 * @return void
	 */
	public void initImageLoader(Context context) {
		// Loader threads run at priority 3 (NORM_PRIORITY 5 minus 2). LIFO makes the most recently
		// requested image load first. Disk cache file names come from an MD5 hash, and only one
		// decoded size per image is kept in memory.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.enableLogging() // Not necessary in common
				.build();
		ImageLoader.getInstance().init(config);
	}

	/**  
	 * @Title: initBaiduMap
	 * @Description: 初始化百度地图
	 * @param context
	 * @return void
	 */
	public void initBaiduMap(Context context){
		// An existing manager is reused, but init is called again on each call; a failure is only
		// logged.
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}
		if (!mBMapManager.init(strKey, new MyGeneralListener())) {
			logger.d("初始化错误------------------>");
		}
	}
	// 常用事件监听，用来处理通常的网络错误，授权验证错误等
	public static class MyGeneralListener implements MKGeneralListener {
		
		/**
		 * Error codes other than 2 and 3 are ignored.
		 */
		@Override
		public void onGetNetworkState(int iError) {
			// 2: 网络连接错误, 3: 网络数据错误
			if (iError == 2) {
				Toast.makeText(getApplicationContext(), "您的网络出错啦！",
						Toast.LENGTH_LONG).show();
			} else if (iError == 3) {
				Toast.makeText(getApplicationContext(), "输入正确的检索条件！",
						Toast.LENGTH_LONG).show();
			}
		}

		/**
		 * Gives this static nested class a context through the application singleton.
		 */
		private Context getApplicationContext() {
			return MyApplication.getInstance();
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				// 授权Key错误
				Log.d("MyGeneralListener","授权Key错误 ------------------>");
			}
		}
	}
}
