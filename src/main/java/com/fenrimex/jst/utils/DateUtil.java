package com.fenrimex.jst.utils;

import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

	/**
	 * 时间的毫秒数
	 */
	public static long getMillis(Date date) {
		return date.getTime();
	}

	/**
	 * 两个时间相差的整秒数(end - start)
	 */
	public static long diffSeconds(Date end, Date start) {
		return (end.getTime() - start.getTime()) / 1000;
	}
}
