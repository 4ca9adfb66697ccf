/*
 * Callback interface through which location results are delivered as BDLocation objects.
 */
package com.fenrimex.jst.location;

import com.baidu.location.BDLocation;

public interface LocListener {
	public void onLocation(BDLocation location);
}
