package com.fenrimex.jst.utils;

import com.fenrimex.jst.xmpp.JsParser;

/**
 * 服务器返回数据解析类：decode同JsParser.decode
 */
public class JsonParser extends JsParser {
}
