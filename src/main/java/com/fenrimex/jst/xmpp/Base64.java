/*
 * Static Base64 helpers that hand the work to android.util.Base64: encoding uses NO_WRAP, so the
 * output has no line breaks, and decoding uses DEFAULT.
 */
package com.fenrimex.jst.xmpp;

/**
 * Base64编解码(SASL认证、语音分片)，由android.util.Base64完成
 */
public class Base64 {

	/**
	 * 编码为不换行的Base64字符串
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * 解码，忽略其中的换行；非法数据抛出IllegalArgumentException
	 */
	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
