package com.fenrimex.jst;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Holds the custom permission string used by the Baidu location service.
     */
    public static final class permission {
        /**
		 * 权限声明
		 */
        public static final String BAIDU_LOCATION_SERVICE = "android.permission.BAIDU_LOCATION_SERVICE";
    }
}
