/*
 * Holds five public constant strings, each equal to its own name in lower case.
 */
package com.fenrimex.jst.utils;

public class MyTag {
	public final static String STRING_PARAM = "string_param";
	public final static String STRING_NUM = "string_num";
	public final static String STRING_DWPARAM = "string_dwparam";
	public final static String BOOL_PARAM = "bool_param";
	public final static String STRING_WPARAM = "string_wparam";
	
}
