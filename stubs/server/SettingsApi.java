// Stand-in for the backend's profile photo, registration and version calls (see StandInServer).
import java.util.*;

class SettingsApi {
	/** The released app versions and the organisation table, from settings.json. */
	static Map<String, Object> data;

	/** Answers the endpoints of this area; null for any other name. */
	@SuppressWarnings("unchecked")
	static Object handle(String name, Map<String, String> p) throws Exception {
		if (data == null)
			data = StandInServer.load("settings.json");
		Map<String, Object> r = StandInServer.rescode("0000");
		switch (name) {
		case "UpdateOprPhoto.do": {
			// the picture as sent, served back at one URL for both sizes; the next login returns it
			Map<String, Object> o = StandInServer.opr(p.get("user_code"));
			if (o == null || p.get("oprphoto") == null)
				return StandInServer.rescode("9999");
			String url = StandInServer.store(o.get("oprId") + ".jpg", Base64.getDecoder().decode(p.get("oprphoto")));
			o.put("pic", url);
			o.put("big_pic", url);
			r.put("pic", url);
			r.put("pic_big", url);
			return r;
		}
		case "register.do": {
			// the profile the form sent; the organisation is the most specific one chosen
			Map<String, Object> o = StandInServer.opr(p.get("oprCode"));
			if (o == null)
				return StandInServer.rescode("9999");
			String org = "";
			for (String k : new String[] { "brhId", "cityId", "countyId" })
				if (p.get(k) != null && !p.get(k).isEmpty())
					o.put(k, org = p.get(k));
			o.put("oprName", p.get("oprName"));
			o.put("oprSex", p.get("sex"));
			o.put("oprTel", p.get("phone"));
			o.put("orgCode", org);
			o.put("orgName", ((Map<String, Object>) data.get("orgs")).getOrDefault(org, ""));
			return r;
		}
		case "updateVersion.do": {
			// the newest version above the client's; forced when any version above the client's is
			String force = "0";
			Map<String, Object> last = null;
			for (Object v : (List<?>) data.get("versions")) {
				Map<String, Object> m = (Map<String, Object>) v;
				if (compare((String) m.get("version"), p.get("opr_version")) > 0) {
					last = m;
					force = "1".equals(m.get("isforce")) ? "1" : force;
				}
			}
			r.put("update_flag", last == null ? "0" : "1");
			r.put("system_version", last == null ? String.valueOf(p.get("opr_version")) : last.get("version"));
			r.put("isforce", force);
			r.put("update_url", last == null ? "" : last.get("update_url"));
			return r;
		}
		default: return null;
		}
	}

	/** Compares dotted version names number by number ("1.10" > "1.9"); a missing part counts as 0. */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = String.valueOf(b).split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(num(x, i), num(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	static int num(String[] s, int i) {
		return i < s.length && s[i].matches("\\d+") ? Integer.parseInt(s[i]) : 0;
	}
}
