// Stand-in for the backend's customer, policy and visit-result calls (see StandInServer).
import java.util.*;

/**
 * Customers belong to an operator (oprId); each has policies whose risks (flag "1" main, "0" rider)
 * may carry a visit record, and notices (by ffid). Visit results: 0 no visit needed, 1 success,
 * 2 problem, 3 unsuccessful, 4 cancelled, 5 waiting; a problem or unsuccessful first visit without a
 * follow-up may be revisited (isShowRecall "1").
 */
class CustomersApi {
	static final int PAGE = 5;
	/**
	 * These lists are loaded together from customers.json on the first call and then shared by
	 * every later request. notices entries are matched by their ffid field.
	 */
	static List<Map<String, Object>> customers, policies, notices;
	/** Repeat-visit requests: holder id, result code and time. */
	static final List<String> recalls = new ArrayList<>();

	/** Answers the endpoints of this area; null for any other name. */
	@SuppressWarnings("unchecked")
	static Object handle(String name, Map<String, String> p) throws Exception {
		// customers is assigned last and is the only field tested, so once it is non-null,
		// policies and notices are already set.
		synchronized (recalls) {
			if (customers == null) {
				Map<String, Object> d = StandInServer.load("customers.json");
				policies = (List<Map<String, Object>>) d.get("policies");
				notices = (List<Map<String, Object>>) d.get("notices");
				customers = (List<Map<String, Object>>) d.get("customers");
			}
		}
		Map<String, Object> r = StandInServer.rescode("0000");
		switch (name) {
		case "getCustomerList.do": {
			List<Map<String, Object>> l = mine(p.get("user_code"), "");
			int page = Integer.parseInt(p.get("pageNum"));
			r.put("pageNum", "" + page);
			// The page count rounds up: 12 customers give (12 + 4) / 5 = 3 pages. The division
			// binds before the string concatenation, so the result is "3", not a joined string.
			r.put("pageCount", "" + (l.size() + PAGE - 1) / PAGE);
			// Both bounds are clamped to the list size. Page 3 of 12 customers gives subList(10,
			// 12), and a page past the end gives an empty list instead of throwing.
			r.put("customerList", rows(l.subList(Math.min(l.size(), (page - 1) * PAGE), Math.min(l.size(), page * PAGE))));
			return r;
		}
		case "custInfoSearch.do":
			r.put("pageNum", "1");
			r.put("pageCount", "1");
			// All matches come back as a single page. The text is trimmed, and an empty text
			// matches every customer of the operator because contains("") is true.
			r.put("customerList", rows(mine(p.get("oprId"), p.get("searchText").trim())));
			return r;
		case "CustInfoSearch.do": {
			List<Object> l = new ArrayList<>();
			// This endpoint replies with a bare list, not a rescode map. policyno is the
			// customer's first policy, and flag is "1" when the customer has any notice.
			for (Map<String, Object> c : mine(p.get("oprId"), p.get("idxStr").trim())) {
				List<Map<String, Object>> ps = policies(c);
				l.add(map("custName", c.get("customerName"), "custId", c.get("customerId"), "ffid", c.get("ffid"),
						"policyno", ps.isEmpty() ? "" : ps.get(0).get("policyno"), "flag", notices(c.get("ffid")).isEmpty() ? "0" : "1"));
			}
			return l;
		}
		case "PayBack.do": {
			// Here custId is matched against a customer's ffid, not its customerId. An unknown
			// customer or one belonging to another operator gives an empty list.
			Map<String, Object> c = find(customers, "ffid", p.get("custId"));
			return c == null || !mine(c, p.get("oprId")) ? new ArrayList<>() : notices(p.get("custId"));
		}
		case "getCustomerRiskconList.do": {
			Map<String, Object> c = find(customers, "customerId", p.get("customerId"));
			List<Object> l = new ArrayList<>();
			// An unknown customer, or one belonging to another operator, still gets rescode 0000,
			// with an empty riskconList.
			for (Map<String, Object> o : c == null || !mine(c, p.get("oprCode")) ? List.<Map<String, Object>>of() : policies(c))
				l.add(map("className", o.get("className"), "polist", o.get("polist"), "opDate", o.get("opDate"),
						"policyno", o.get("policyno"), "policyType", o.get("policyType")));
			r.put("riskconList", l);
			return r;
		}
		case "getRiskconInfo.do": {
			Map<String, Object> o = policy(p.get("policyno"), p.get("oprCode"));
			if (o == null)
				return reason("9999", "没有该保单");
			List<Object> l = new ArrayList<>();
			long sum = 0;
			for (Map<String, Object> k : (List<Map<String, Object>>) o.get("risks")) {
				l.add(map("flag", k.get("flag"), "className", k.get("className"), "pieces", k.get("pieces"),
						"preaMount", k.get("preaMount"), "nextDate", k.get("nextDate")));
				// Each preaMount is parsed as a whole number, so risks of "1200" and "300" give
				// preaMountCount "1500". A non-numeric amount throws NumberFormatException.
				sum += Long.parseLong((String) k.get("preaMount"));
			}
			r.put("appName", find(customers, "customerId", o.get("customerId")).get("customerName"));
			r.put("opDate", o.get("opDate"));
			r.put("preaMountCount", "" + sum);
			r.put("riskconList", l);
			return r;
		}
		case "getCallBackRiskconList.do": {
			List<Object> l = new ArrayList<>();
			// Only policies with at least one risk that has a visit record are listed. They follow
			// the order of the operator's customers.
			for (Map<String, Object> c : mine(p.get("user_code"), ""))
				for (Map<String, Object> o : policies(c))
					if (!visits(o).isEmpty())
						l.add(map("className", o.get("className"), "polist", o.get("polist"), "ownerName", c.get("customerName"),
								"policyno", o.get("policyno"), "riskType", o.get("policyType"), "classCode", o.get("classCode"),
								"opDate", o.get("opDate"), "personId", c.get("personId")));
			r.put("callBackRiskconList", l);
			return r;
		}
		case "getCallBackInfo.do": {
			Map<String, Object> o = policy(p.get("policy_no"), p.get("oprCode"));
			if (o == null)
				return reason("9999", "没有该保单的回访记录");
			r.put("policy_no", o.get("policyno"));
			r.put("classList", visits(o));
			return r;
		}
		case "springRecallReqP17.do":
			// allowed for a visit of this holder with this result that may be revisited
			for (Map<String, Object> c : mine(p.get("oprCode"), ""))
				if (c.get("personId").equals(p.get("holder_credentia_code")))
					for (Map<String, Object> o : policies(c))
						for (Map<String, Object> v : visits(o))
							if (v.get("visit_result").equals(p.get("resultCode")) && "1".equals(v.get("isShowRecall"))) {
								// The first matching visit is recorded and ends the search, so
								// later matches are not recorded.
								synchronized (recalls) {
									recalls.add(c.get("personId") + " " + v.get("visit_result") + " " + new Date());
								}
								return r;
							}
			return reason("9999", "该回访结果不能申请补访");
		default: return null;
		}
	}

	/** The operator's customers whose name contains the text. */
	static List<Map<String, Object>> mine(String opr, String text) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> c : customers)
			if (mine(c, opr) && ((String) c.get("customerName")).contains(text))
				l.add(c);
		return l;
	}

	static boolean mine(Map<String, Object> c, String opr) {
		// The comparison ignores case. A null operator is compared as the text "null".
		return ((String) c.get("oprId")).equalsIgnoreCase(String.valueOf(opr));
	}

	static List<Object> rows(List<Map<String, Object>> l) {
		List<Object> rows = new ArrayList<>();
		for (Map<String, Object> c : l)
			rows.add(map("customerId", c.get("customerId"), "customerName", c.get("customerName"), "customerSex", c.get("customerSex")));
		return rows;
	}

	/**
	 * Matching is by customerId, and the policies keep their order in customers.json.
	 */
	static List<Map<String, Object>> policies(Map<String, Object> c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> o : policies)
			if (o.get("customerId").equals(c.get("customerId")))
				l.add(o);
		return l;
	}

	/** A policy of one of the operator's customers. */
	static Map<String, Object> policy(String no, String opr) {
		Map<String, Object> o = find(policies, "policyno", no);
		// The policy number alone is not enough. The owning customer must also belong to the
		// operator, otherwise the result is null.
		return o != null && mine(find(customers, "customerId", o.get("customerId")), opr) ? o : null;
	}

	/** The visit records of a policy's risks, one per insurance class. */
	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> visits(Map<String, Object> o) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> k : (List<Map<String, Object>>) o.get("risks")) {
			Map<String, Object> v = (Map<String, Object>) k.get("visit");
			if (v == null)
				continue;
			Map<String, Object> m = map("className", k.get("className"), "insurance_code", k.get("insurance_code"));
			for (String f : new String[] { "visit_result", "visit_create_time", "visit_finish_time", "visit_reason",
					"add_visit_result", "add_visit_create_time", "add_visit_finish_time", "add_visit_reason" })
				m.put(f, v.getOrDefault(f, ""));
			Object first = m.get("visit_result");
			// A first result of "3" with an empty add_visit_result gives "1". The same "3" with
			// add_visit_result "1" gives "0", as does a first result of "1".
			m.put("isShowRecall", ("2".equals(first) || "3".equals(first)) && "".equals(m.get("add_visit_result")) ? "1" : "0");
			l.add(m);
		}
		return l;
	}

	static List<Object> notices(Object ffid) {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> n : notices)
			if (n.get("ffid").equals(ffid)) {
				// Each notice is copied before ffid is removed, so the stored notice keeps its
				// ffid for later lookups.
				Map<String, Object> m = new LinkedHashMap<>(n);
				m.remove("ffid");
				l.add(m);
			}
		return l;
	}

	static Map<String, Object> find(List<Map<String, Object>> l, String key, Object value) {
		// The scan returns the first map whose value under key equals value. Matching is exact,
		// with no case folding.
		for (Map<String, Object> m : l)
			if (m.get(key).equals(value))
				return m;
		return null;
	}

	static Map<String, Object> reason(String code, String reason) {
		Map<String, Object> r = StandInServer.rescode(code);
		// The reply carries the code together with a text reason for the client to show.
		r.put("rescode_reason", reason);
		return r;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		// Arguments alternate key, value. LinkedHashMap keeps them in call order, so the fields of
		// a reply keep that order.
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
