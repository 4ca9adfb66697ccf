// Stand-in for the backend's contact, search and group calls (see StandInServer).
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Contacts are the "contacts" ids of each operator in data.json, groups are StandInServer.groups with their
 * "members"; every public account of contacts.json is in every contact list. Changes replace those lists,
 * so the next reply, the chat roster and group messages (sendMsg.do) see them.
 */
class ContactsApi {
	static final int PAGE = 10;
	static List<Object> publics;

	/** Answers the endpoints of this area; null for any other name. */
	@SuppressWarnings("unchecked")
	static synchronized Object handle(String name, Map<String, String> p) throws Exception {
		if (publics == null)
			publics = (List<Object>) StandInServer.load("contacts.json").get("publicAccounts");
		String me = StandInServer.id(p.containsKey("user_code") ? p.get("user_code") : p.get("opr_id"));
		Map<String, Object> r = StandInServer.rescode("0000"), o = StandInServer.opr(me), g = StandInServer.groups.get(p.get("group_id"));
		List<Object> l = new ArrayList<>();
		switch (name) {
		case "GetLinkManInformation.do":
			if (o == null)
				return StandInServer.rescode("S0001");
			for (Object c : contacts(me))
				l.add(person((String) c, "好友"));
			l.addAll(publics);
			r.put("contact_list", l);
			List<Object> gs = new ArrayList<>();
			for (Map<String, Object> e : StandInServer.groups.values())
				if (((List<?>) e.get("members")).contains(me))
					gs.add(group(e, new LinkedHashMap<>()));
			r.put("group_list", gs);
			return r;
		case "updateLinkStatus.do":
			for (Object c : contacts(me)) {
				Map<String, Object> s = new LinkedHashMap<>();
				s.put("linkCode", c);
				s.put("isonline", online((String) c));
				l.add(s);
			}
			r.put("oprList", l);
			return r;
		case "findOprInfoByName.do": // by name or phone number, PAGE a page, without the asker
			String q = p.get("opr_name");
			for (Map<String, Object> e : new TreeMap<>(StandInServer.oprs).values())
				if (!e.get("oprId").equals(me) && (((String) e.get("oprName")).contains(q) || q.equals(e.get("oprTel"))))
					l.add(person((String) e.get("oprId"), ""));
			int page = Integer.parseInt(p.get("pageNum"));
			r.put("opr_list", l.subList(Math.min(l.size(), (page - 1) * PAGE), Math.min(l.size(), page * PAGE)));
			return r;
		case "addContact.do":
		case "deleteContact.do":
			String c = StandInServer.id(p.get("contact_id"));
			if (o == null || StandInServer.opr(c) == null || c.equals(me))
				return StandInServer.rescode("9999");
			l.addAll(contacts(me));
			// S0001: already a contact (add) or none (delete)
			if (l.contains(c) == name.startsWith("add"))
				return StandInServer.rescode("S0001");
			if (!l.remove(c))
				l.add(c);
			o.put("contacts", l);
			return r;
		case "createGroup.do":
			List<String> ms = members(p.get("group_info"));
			if (o == null || !ms.contains(me))
				return StandInServer.rescode("9999");
			String id;
			for (int i = StandInServer.groups.size(); StandInServer.groups.containsKey(id = String.format("G%04d", ++i)); )
				;
			g = new LinkedHashMap<>();
			g.put("groupId", id);
			StringJoiner gn = new StringJoiner("、"); // an unnamed group is named after its first members
			for (String m : ms.subList(0, Math.min(3, ms.size())))
				gn.add((String) StandInServer.opr(m).get("oprName"));
			g.put("groupName", p.get("group_name") == null || p.get("group_name").isEmpty() ? gn.toString() : p.get("group_name"));
			g.put("createId", me);
			g.put("createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			g.put("members", ms);
			StandInServer.groups.put(id, g);
			return info(g, r);
		case "getGroupInfoById.do":
			return g == null ? StandInServer.rescode("S0001") : info(g, r);
		case "updateGroupInfo.do": // updategroup_name, updategroup_info (the new member list) or delete
			if (g == null)
				return StandInServer.rescode("S0001");
			if ("updategroup_name".equals(p.get("type")))
				g.put("groupName", p.get("group_name"));
			else if ("updategroup_info".equals(p.get("type")))
				g.put("members", members(p.get("group_info")));
			else if (!"delete".equals(p.get("type")))
				return StandInServer.rescode("9999");
			if ("delete".equals(p.get("type")) || ((List<?>) g.get("members")).isEmpty())
				StandInServer.groups.remove(g.get("groupId"));
			return info(g, r);
		default: return null;
		}
	}

	@SuppressWarnings("unchecked")
	static List<Object> contacts(String id) {
		Map<String, Object> o = StandInServer.opr(id);
		return o == null || o.get("contacts") == null ? List.of() : (List<Object>) o.get("contacts");
	}

	/** The known operators of a comma list, once each, in the data file's spelling. */
	static List<String> members(String list) {
		List<String> l = new ArrayList<>();
		for (String m : String.valueOf(list).split(","))
			if (StandInServer.opr(m) != null && !l.contains(StandInServer.id(m)))
				l.add(StandInServer.id(m));
		return l;
	}

	static String online(String id) {
		synchronized (StandInServer.online) {
			return StandInServer.online.containsKey(id) ? "1" : "0";
		}
	}

	/** An operator as a contact list, search or member item. */
	static Map<String, Object> person(String id, String relation) {
		Map<String, Object> o = StandInServer.opr(id), m = new LinkedHashMap<>();
		String[] keys = { "linkCode", "oprId", "linkCompanyCode", "orgCode", "linkCompanyName", "orgName", "linkName", "oprName",
				"linkSex", "oprSex", "linkTel", "oprTel", "pic", "pic", "pic_big", "big_pic" };
		for (int i = 0; i < keys.length; i += 2)
			m.put(keys[i], o.get(keys[i + 1]) == null ? "" : o.get(keys[i + 1]));
		m.put("linkSex", "1".equals(o.get("oprSex")) ? "男" : "2".equals(o.get("oprSex")) ? "女" : "");
		m.put("relation_type", relation);
		m.put("isonline", online(id));
		return m;
	}

	/** The group's record; groupImage holds its first four members' pictures, "...=" for none. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> group(Map<String, Object> g, Map<String, Object> r) {
		for (String k : new String[] { "createId", "createTime", "groupId", "groupName" })
			r.put(k, g.get(k) == null ? "" : g.get(k));
		StringJoiner image = new StringJoiner("|");
		for (String m : ((List<String>) g.get("members")).subList(0, Math.min(4, ((List<?>) g.get("members")).size()))) {
			Object pic = StandInServer.opr(m).get("pic");
			image.add(pic == null || "".equals(pic) ? "https://upload.example:9085/standin/files/head?pic=" : (String) pic);
		}
		r.put("groupImage", image.toString());
		return r;
	}

	/** The group's record with its members (relation_type = groupId) as member_info. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> info(Map<String, Object> g, Map<String, Object> r) {
		List<Object> l = new ArrayList<>();
		for (String m : (List<String>) g.get("members"))
			l.add(person(m, (String) g.get("groupId")));
		r.put("member_info", l);
		return group(g, r);
	}
}
