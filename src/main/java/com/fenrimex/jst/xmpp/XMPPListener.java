package com.fenrimex.jst.xmpp;

import java.util.Map;

/**
 * 描述：XMPP监听接口
 */
public interface XMPPListener {
	/**
	 * 用以监听接收到的新消息
	 * @param message 接收到的消息
	 */
	public void receiveMessage(Map<String, Object> message);
	
	/**
	 * 用以监听XMPP链接状态
	 * @param code   状态码：
	 * SERVER_CODE_XMPP_CONNECT_OK			0x00, 	//xmpp连接成功
	 * SERVER_CODE_XMPP_CONNECT_NO		0x02,	//xmpp连接无响应
	 * SERVER_CODE_XMPP_CONNECT_EXCEPTION	0x03,	//xmpp连接异常
	 */
	public void onConnectionStatusChange(int code);
	
}
