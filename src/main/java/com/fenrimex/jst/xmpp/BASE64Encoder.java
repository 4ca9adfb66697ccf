/*
 * Wraps Base64.encodeBytes in an instance method returning Base64 text without line breaks.
 */
package com.fenrimex.jst.xmpp;

/**
 * Base64编码器(语音文件分片发送用)
 */
public class BASE64Encoder {

	public String encode(byte[] buf) {
		return Base64.encodeBytes(buf);
	}
}
