/*
 * Loads branch.properties next to this class on the classpath and decodes its "branch" value with
 * JsParser into a map, returning null on any failure.
 */
package com.fenrimex.jst.utils;

import com.fenrimex.jst.xmpp.JsParser;

import java.util.Map;
import java.util.Properties;

public class BranchParseInfo {
	
	public static Map<String,Object> getBranch(){
		Map<String,Object> branch = null;
		try {
			Properties prop = new Properties();
			prop.load(BranchParseInfo.class.getResourceAsStream("branch.properties"));
			branch = JsParser.decode(prop.getProperty("branch"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return branch;
	}
}
