// Stand-in for the Baidu Location SDK BDLocation: one position result with its type code.
package com.baidu.location;

/**
 * A position. getLocType() says how it was found (61 GPS, 161 network) or why it failed (62 no
 * usable source); a failed one keeps the SDK's 4.9E-324 coordinates.
 */
public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeCriteriaException = 62;
	public static final int TypeNetWorkLocation = 161;

	private int mLocType = TypeCriteriaException;
	private double mLatitude = Double.MIN_VALUE, mLongitude = Double.MIN_VALUE;
	private String mAddrStr;

	public int getLocType() {
		return mLocType;
	}

	public void setLocType(int locType) {
		mLocType = locType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	/** The address, or null when none is known. */
	public String getAddrStr() {
		return mAddrStr;
	}

	public void setAddrStr(String addrStr) {
		mAddrStr = addrStr;
	}
}
