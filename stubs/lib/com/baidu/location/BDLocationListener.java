// Stand-in for the Baidu Location SDK BDLocationListener: receives each position of a LocationClient.
package com.baidu.location;

public interface BDLocationListener {
	public void onReceiveLocation(BDLocation location);
}
