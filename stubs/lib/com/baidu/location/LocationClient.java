// Stand-in for the Baidu Location SDK LocationClient: positions from the system property jst.location or the last known Android location.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Each requestLocation() reports one BDLocation to the listeners on the main thread: from the system
 * property jst.location ("latitude,longitude[,address]", type 161), else the newest last known
 * location of the enabled providers (61 from GPS, 161 otherwise, no address), else a failure (62).
 */
public class LocationClient {

	private final Context mContext;
	private final ArrayList<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private boolean mStarted;

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void start() {
		mStarted = true;
	}

	/** @return 0 when a position will be reported, 1 when the client is not started */
	public int requestLocation() {
		if (!mStarted)
			return 1;
		final BDLocation location = locate();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (BDLocationListener l : mListeners)
					l.onReceiveLocation(location);
			}
		});
		return 0;
	}

	private BDLocation locate() {
		BDLocation location = new BDLocation();
		String set = System.getProperty("jst.location");
		if (set != null) {
			String[] f = set.split(",", 3);
			location.setLatitude(Double.parseDouble(f[0].trim()));
			location.setLongitude(Double.parseDouble(f[1].trim()));
			if (f.length > 2)
				location.setAddrStr(f[2].trim());
			location.setLocType(BDLocation.TypeNetWorkLocation);
			return location;
		}
		Location best = null;
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		try {
			for (String provider : lm.getProviders(true)) {
				Location l = lm.getLastKnownLocation(provider);
				if (l != null && (best == null || l.getTime() > best.getTime()))
					best = l;
			}
		} catch (SecurityException e) {
			// no location permission: no position
		}
		if (best != null) {
			location.setLatitude(best.getLatitude());
			location.setLongitude(best.getLongitude());
			location.setLocType(LocationManager.GPS_PROVIDER.equals(best.getProvider())
					? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
		}
		return location;
	}
}
