// Stand-in for the backend's brokerage and customer-retention calls (see StandInServer).
import java.util.*;

class RetentionApi {
	/** retention.json: job records, first-year commissions by operator, level type and month, warnings with their status ("1" new, "0" open, "2" ended). */
	static Map<String, Object> data;

	/** Answers the endpoints of this area; null for any other name. */
	@SuppressWarnings("unchecked")
	static synchronized Object handle(String name, Map<String, String> p) throws Exception {
		if (data == null)
			data = StandInServer.load("retention.json");
		List<Map<String, Object>> warns = (List<Map<String, Object>>) data.get("warnings");
		Map<String, Object> r = StandInServer.rescode("0000"), w = null;
		String opr = StandInServer.id(p.get("oprCode"));
		for (Map<String, Object> x : warns)
			if (x.get("taskId").equals(p.get("taskId")) && x.get("oprCode").equals(opr))
				w = x;
		switch (name) {
		case "jobCodeQuery.do": // an operator without a job record gets an empty type
			Map<String, Object> job = null;
			for (Object j : (List<?>) data.get("jobs"))
				job = ((Map<?, ?>) j).get("empNo").equals(StandInServer.id(p.get("empNo"))) ? (Map<String, Object>) j : job;
			for (String k : new String[] { "type", "chaType", "jobCode", "jobCodeString", "joinDate" })
				r.put(k, job == null ? "" : job.get(k));
			r.put("empNo", StandInServer.id(p.get("empNo")));
			return r;
		case "fycQuery.do": // the months of one level type; a type without amounts gives 9999
			Map<String, Object> fyc = (Map<String, Object>) ((Map<String, Object>) data.get("fyc")).get(StandInServer.id(p.get("empNo")));
			if (fyc == null || fyc.get(p.get("type")) == null)
				return StandInServer.rescode("9999");
			r.put("empNO", StandInServer.id(p.get("empNo")));
			r.put("fycList", fyc.get(p.get("type")));
			return r;
		case "getWarnList.do":
		case "getHistoryWarnList.do":
			String[] lists = { "openList", "newList", "endList" };
			for (String l : lists)
				r.put(l, new ArrayList<>());
			for (Map<String, Object> x : warns)
				if (x.get("oprCode").equals(opr))
					((List<Object>) r.get(lists[Integer.parseInt((String) x.get("status"))])).add(x);
			return r;
		case "getWarnInfo.do": // a new warning whose detail is read becomes open
			if (w == null)
				return StandInServer.rescode("9999");
			r.putAll(w);
			w.replace("status", "1", "0");
			return r;
		case "closeWarn.do": // a closed warning moves to the ended list
			if (w == null)
				return StandInServer.rescode("9999");
			w.put("status", "2");
			return r;
		case "/standin/addWarn": // test hook: a new warning for oprId (its fields from the query), told to the operator by a TBWARN chat message
			w = new LinkedHashMap<>(p);
			w.put("taskId", "T" + (3001 + warns.size()));
			w.put("oprCode", StandInServer.id((String) w.remove("oprId")));
			w.put("status", "1");
			warns.add(w);
			StandInServer.send(Map.of("msgfrom", "TBWARN", "oprName", "客户挽留", "msgto", (String) w.get("oprCode"), "sessionStatus", "0",
					"messageType", "0", "message", "您有一条新的客户挽留提醒：" + w.get("policyNo")));
			r.put("taskId", w.get("taskId"));
			return r;
		default: return null;
		}
	}
}
