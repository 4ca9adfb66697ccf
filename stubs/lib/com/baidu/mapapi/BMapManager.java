// Stand-in for the Baidu Map SDK 2.x BMapManager: the map engine, which is not rebuilt; init succeeds and reports nothing.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

	public BMapManager(Context context) {
	}

	/** Starts the engine with the key; the stand-in has no engine and no key check. */
	public boolean init(String strKey, MKGeneralListener listener) {
		return true;
	}

	public void destroy() {
	}
}
