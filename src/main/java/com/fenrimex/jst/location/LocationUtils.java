package com.fenrimex.jst.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

import java.util.ArrayList;

/**
 * Positioning for the whole app: one LocationClient, started when the application first creates this
 * singleton. Each requestLocation(listener) hands the next position (or the failure) to that
 * listener once, on the main thread.
 */
public class LocationUtils implements BDLocationListener {

	private static LocationUtils sInstance = null;
	private LocationClient mClient;
	private ArrayList<LocListener> mListeners = new ArrayList<LocListener>();

	private LocationUtils(Context context) {
		mClient = new LocationClient(context);
		mClient.registerLocationListener(this);
		mClient.start();
	}

	public static synchronized LocationUtils getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LocationUtils(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Asks for one position for listener.
	 */
	public void requestLocation(LocListener listener) {
		mListeners.add(listener);
		mClient.requestLocation();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		ArrayList<LocListener> listeners = new ArrayList<LocListener>(mListeners);
		mListeners.clear();
		for (LocListener l : listeners) {
			l.onLocation(location);
		}
	}
}
