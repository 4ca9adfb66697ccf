// Stand-in for the Baidu Map SDK 2.x MKGeneralListener: network and key-check errors of the map engine.
package com.baidu.mapapi;

public interface MKGeneralListener {
	/** @param iError 2 network error, 3 bad data */
	public void onGetNetworkState(int iError);

	/** @param iError 300 key not authorised */
	public void onGetPermissionState(int iError);
}
