// Stand-in for the backend's chat uploads and file downloads (see StandInServer).
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

class ChatApi {
	static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

	/** Answers the endpoints of this area; null for any other name. */
	@SuppressWarnings("unchecked")
	static Object handle(String name, Map<String, String> p) throws Exception {
		switch (name) {
		case "uploadFile.do": {
			// The uploaded voice, picture or file goes out as a message whose text is its URL (a picture's as
			// "thumbnail|full size"); the upload names the group groupId/groupName, sendMsg.do GroupID/GroupName.
			String url = p.get("file"), txt = "2".equals(p.get("messageType")) ? url + "|" + url : url;
			Map<String, String> q = new HashMap<>(p);
			q.put("message", txt);
			q.put("GroupID", p.get("groupId"));
			q.put("GroupName", p.get("groupName"));
			Map<String, Object> r = StandInServer.send(q);
			// The kept messages also carry the file's name, size and voice length, which the receiver reads.
			synchronized (StandInServer.online) {
				for (List<Object> l : StandInServer.offline.values())
					for (Object o : l)
						if (txt.equals(((Map<String, Object>) o).get("messageTxt")))
							for (String k : new String[] { "fileName", "fileSize", "voiceLength" })
								if (p.get(k) != null)
									((Map<String, Object>) o).put(k, p.get(k));
			}
			return r;
		}
		default: return null;
		}
	}

	/** A multipart form (uploadFile.do): its text fields go into p; its file is stored and its URL put under "file". */
	static void multipart(String type, byte[] body, Map<String, String> p) throws IOException {
		String s = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : s.split(Pattern.quote("--" + type.replaceFirst(".*boundary=", "")))) {
			int i = part.indexOf("\r\n\r\n");
			Matcher m = PART.matcher(part);
			if (i < 0 || !m.find())
				continue;
			byte[] v = part.substring(i + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			p.put(m.group(1), m.group(3) == null ? new String(v, StandardCharsets.UTF_8) : StandInServer.store(m.group(3), v));
		}
	}
}
