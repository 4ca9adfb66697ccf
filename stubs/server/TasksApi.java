// Stand-in for the backend's task-bottle calls (see StandInServer).
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Task bottles from tasks.json: a pool of customer tasks, each with its owner ("" while in the pool), status
 * ("1" in the pool, "2" grabbed, "3" in service, "4" closed) and visit way. An operator whose channel is open and
 * who has no unfinished task grabs up to grabSize tasks; only the owner changes a task; closed tasks are his history.
 */
class TasksApi {
	static Map<String, Object> data;
	static List<Map<String, Object>> tasks;

	/** Answers the endpoints of this area; null for any other name. */
	@SuppressWarnings("unchecked")
	static synchronized Object handle(String name, Map<String, String> p) throws Exception {
		if (data == null) {
			data = StandInServer.load("tasks.json");
			tasks = (List<Map<String, Object>>) data.get("tasks");
			for (Map<String, Object> t : tasks) // a closed task's update time, counted back from today
				if (t.get("closedDaysAgo") != null)
					t.put("taskUpdateTime", time(-Integer.parseInt((String) t.remove("closedDaysAgo"))));
		}
		String user = StandInServer.id(p.get("user_code"));
		switch (name) {
		case "getTaskList.do": {
			Map<String, Object> r = reply(mine(user, "23"));
			r.put("grabTaskSize", String.valueOf(mine("", "1").size()));
			return r;
		}
		case "getTaskHistoryList.do": return reply(mine(user, "4"));
		case "grabTask.do": {
			if (!((List<?>) data.get("openChannels")).contains(((Map<?, ?>) data.get("channels")).get(user)))
				return StandInServer.rescode("S0001");
			if (!mine(user, "23").isEmpty())
				return StandInServer.rescode("S0002");
			List<Map<String, Object>> got = mine("", "1");
			got = got.subList(0, Math.min(got.size(), Integer.parseInt((String) data.get("grabSize"))));
			for (Map<String, Object> t : got) {
				t.put("owner", user);
				t.put("taskStatus", "2");
			}
			return reply(got);
		}
		case "updateTaskStatus.do": {
			String s = p.get("taskStatus"), way = p.get("visitTheWay");
			Map<String, Object> t = null;
			for (Map<String, Object> c : tasks)
				if (c.get("bottleId").equals(p.get("bottleId")))
					t = c;
			if (t == null || !user.equals(t.get("owner")))
				return StandInServer.rescode("S0001");
			if (!"3".equals(s) && !("4".equals(s) && ("facetoface".equals(way) || "phone".equals(way))))
				return StandInServer.rescode("9999");
			t.put("taskStatus", s);
			if ("4".equals(s)) {
				t.put("visitTheWay", way);
				t.put("taskUpdateTime", time(0));
			}
			return StandInServer.rescode("0000");
		}
		default: return null;
		}
	}

	/** The tasks of an owner ("" for the pool) whose status is one of the given characters. */
	static List<Map<String, Object>> mine(String owner, String statuses) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> t : tasks)
			if (owner.equals(t.get("owner")) && statuses.contains((String) t.get("taskStatus")))
				l.add(t);
		return l;
	}

	/** rescode 0000 with the tasks as "list", each without its owner. */
	static Map<String, Object> reply(List<Map<String, Object>> l) {
		List<Object> list = new ArrayList<>();
		for (Map<String, Object> t : l) {
			Map<String, Object> c = new LinkedHashMap<>(t);
			c.remove("owner");
			list.add(c);
		}
		Map<String, Object> r = StandInServer.rescode("0000");
		r.put("list", list);
		return r;
	}

	static String time(int days) {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() + days * 86400000L));
	}
}
