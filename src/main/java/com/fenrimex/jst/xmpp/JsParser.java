/*
 * Turns a JSON object string into nested plain Java collections: objects become HashMaps, arrays
 * become ArrayLists, and strings, whole numbers and booleans are kept as strings. decode passes
 * the parsed object to parserJSONObject, which calls itself and parserJSONArray for nested values.
 * Any other value type, such as a decimal number or JSON null, is left out of the result.
 */
package com.fenrimex.jst.xmpp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*# JsParser 
 * 描述：聊天内容解析类   
 */ 
public class JsParser {

	public static final String TAG = "JsParser";

	public static Map decode(String data) {
		Map map = null;
		// Returns null for null or empty input, for text that does not start with "{" after
		// trimming, and for text that fails to parse.
		if (data == null || data.equals("")) {
			return null;
		}
		String s = data.trim();
			if(s.startsWith("{")){
				try {
					JSONObject jsonObj = new JSONObject(s);
					if(jsonObj!=null){
						map = parserJSONObject(jsonObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		return map;
	}

	private static Map parserJSONObject(JSONObject jsonObject) {
		Map root=null;
		if (jsonObject != null) {
			// If an error occurs partway through, the map built so far is returned.
			try {
				root = new HashMap();
				Iterator keys = jsonObject.keys();
				while (keys.hasNext()) {
					String key = (String) keys.next();
					Object value = jsonObject.get(key);
					if (value instanceof JSONObject) {
						root.put(key, parserJSONObject((JSONObject) value));
					} else if (value instanceof JSONArray) {
						root.put(key, parserJSONArray((JSONArray) value));
					} else if (value instanceof String) {
						root.put(key, value);
					} else if (value instanceof Long) {
						// Whole numbers are stored as decimal strings, so 42 becomes "42";
						// booleans become "true" or "false".
						root.put(key, (Long) value + "");
					} else if (value instanceof Integer) {
						root.put(key, (Integer) value + "");
					} else if (value instanceof Boolean) {
						root.put(key, ((Boolean) value).toString());
					}
				}
			} catch (Exception e) {
			}
		}
		return root;
	}

	private static List parserJSONArray(JSONArray jsonArray) {
		List list=null;
		if (jsonArray != null) {
			try {
				list = new ArrayList();
				// Elements keep their array order. Skipped types leave no entry, so list indexes
				// can differ from those in the source array.
				for (int i = 0, len = jsonArray.length(); i < len; i++) {
					Map map = new HashMap();
					Object obj = "";
					obj = jsonArray.get(i);
					Object json = jsonArray.getString(i);
					if (obj instanceof JSONObject) {
						list.add(parserJSONObject((JSONObject) obj));
					} else if (obj instanceof JSONArray) {
						list.add(parserJSONArray((JSONArray) obj));
					} else if (obj instanceof String) {
						list.add(obj);
					} else if (obj instanceof Long) {
						list.add((Long) obj + "");
					} else if (obj instanceof Integer) {
						list.add((Integer) obj + "");
					} else if (obj instanceof Boolean) {
						list.add(((Boolean) obj).toString());
					}
				}
			} catch (Exception e) {
			}
		}
		return list;
	}

}
