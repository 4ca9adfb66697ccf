// Stand-in for the app's backend servers: the HTTPS API (127.0.0.1:9085, /jst/JST/*.do, key in stubs/standin.p12) and the chat server (127.0.0.1:9993).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.net.ssl.*;

/**
 * Stand-in backend. Operators and groups come from the JSON data file named on the command line (its
 * first line, a comment, is skipped); every answer is computed from that data and the request. A chat
 * message sent over HTTP is pushed to the recipient's chat connection, or kept until the recipient
 * fetches its offline messages.
 * The chat protocol is the one the app's xmpp package speaks: one stanza per line from the client,
 * one write per answer from the server.
 */
public class StandInServer {
	static final String DOMAIN = "chat.example", SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final Pattern ID = Pattern.compile("\\sid=[\"']([^\"']*)");
	static final Random RND = new Random();
	/** Operators keyed by lower-case oprId, groups keyed by groupId. */
	static final Map<String, Map<String, Object>> oprs = new HashMap<>(), groups = new HashMap<>();
	/** Chat connections of the operators that sent their presence, keyed by oprId. Also the lock for the maps below. */
	static final Map<String, OutputStream> online = new TreeMap<>();
	/** Messages kept for operators that were not online, keyed by oprId. */
	static final Map<String, List<Object>> offline = new HashMap<>();
	/** The msginfo of every delivery acknowledgement (updateMsgStatus.do), for /standin/acked. */
	static final List<String> acked = new ArrayList<>();
	static long lastDate;
	/** Address the servers listen on (STANDIN_HOST, default 127.0.0.1); the hosts file points the app's names here. */
	static final String HOST = System.getenv().getOrDefault("STANDIN_HOST", "127.0.0.1");
	static Path dataDir, filesDir;

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		dataDir = Path.of(args[0]).getParent();
		filesDir = Files.createDirectories(Path.of("target", "standin-files"));
		Map<String, Object> data = load(Path.of(args[0]).getFileName().toString());
		for (Object o : (List<?>) data.get("operators"))
			oprs.put(((String) ((Map<String, Object>) o).get("oprId")).toLowerCase(), (Map<String, Object>) o);
		for (Object o : (List<?>) data.get("groups"))
			groups.put((String) ((Map<String, Object>) o).get("groupId"), (Map<String, Object>) o);
		ServerSocket ss = new ServerSocket(9993, 50, InetAddress.getByName(HOST));
		HttpsServer http = HttpsServer.create(new InetSocketAddress(HOST, 9085), 0);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(Path.of("stubs", "standin.p12")), "standin".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		http.setHttpsConfigurator(new HttpsConfigurator(tls));
		http.createContext("/", StandInServer::http);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		log("up: https 9085, chat 9993, " + oprs.size() + " operators, " + groups.size() + " groups");
		while (true) {
			Socket s = ss.accept();
			new Thread(() -> chat(s)).start();
		}
	}

	/** One HTTP request: form parameters in, a JSON object (or the online list) out. */
	static void http(HttpExchange ex) throws IOException {
		Map<String, String> p = new LinkedHashMap<>();
		String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
		if (path.startsWith("/standin/files/")) {
			file(ex, filesDir.resolve(path.substring(15)));
			return;
		}
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/")) // an upload: its body is read here, not as a form
			ChatApi.multipart(type, ex.getRequestBody().readAllBytes(), p);
		for (String kv : ((query == null ? "" : query + "&") + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).split("&")) {
			String[] a = kv.split("=", 2);
			if (!a[0].isEmpty())
				p.put(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
		}
		log(ex.getRequestMethod() + " " + path + " " + p);
		Object reply;
		switch (path.replace("/jst/JST/", "")) {
		case "OprLogin.do": reply = login(p); break;
		case "sendMsg.do": reply = send(p); break;
		case "offLineMsg.do": reply = offline(id(p.get("user_code"))); break;
		case "updateMsgStatus.do": synchronized (online) { acked.add(p.get("msginfo")); } reply = rescode("0000"); break;
		case "/standin/online": synchronized (online) { reply = new ArrayList<>(online.keySet()); } break;
		case "/standin/acked": synchronized (online) { reply = new ArrayList<>(acked); } break;
		case "/standin/kick": reply = kick(id(p.get("id"))); break;
		default: reply = area(path.replace("/jst/JST/", ""), p);
		}
		byte[] b = reply == null ? new byte[0] : json(reply).getBytes(StandardCharsets.UTF_8);
		log("-> " + (reply == null ? "404" : json(reply)));
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(reply == null ? 404 : 200, b.length == 0 ? -1 : b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}

	/** The other areas' endpoints; each answers null for a name that is not its own. */
	static Object area(String name, Map<String, String> p) {
		try {
			Object r = ChatApi.handle(name, p);
			r = r != null ? r : ContactsApi.handle(name, p);
			r = r != null ? r : CustomersApi.handle(name, p);
			r = r != null ? r : RetentionApi.handle(name, p);
			r = r != null ? r : TasksApi.handle(name, p);
			return r != null ? r : SettingsApi.handle(name, p);
		} catch (Exception e) {
			log(e.toString());
			return rescode("9999");
		}
	}

	/** Reads a JSON data file of stubs/server (its first line, a comment, is skipped). */
	static synchronized Map<String, Object> load(String name) throws IOException {
		src = Files.readString(dataDir.resolve(name)).replaceFirst("^//.*", "");
		pos = 0;
		return (Map<String, Object>) read();
	}

	/** Keeps an uploaded file and returns the URL it is served back at. */
	static String store(String name, byte[] data) throws IOException {
		name = rand() + "_" + name.replaceAll("[^\\w.]", "_");
		Files.write(filesDir.resolve(name), data);
		return "https://upload.example:9085/standin/files/" + name;
	}

	static void file(HttpExchange ex, Path f) throws IOException {
		byte[] b = Files.isRegularFile(f) ? Files.readAllBytes(f) : null;
		ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
		if (b != null)
			ex.getResponseBody().write(b);
		ex.close();
	}

	/** Known logId with its password gives the operator's profile, anything else 9999. */
	static Map<String, Object> login(Map<String, String> p) {
		Map<String, Object> o = opr(p.get("logId"));
		if (o == null || !o.get("password").equals(p.get("pwd"))) {
			Map<String, Object> r = rescode("9999");
			r.put("rescode_reason", "用户名或密码错误");
			return r;
		}
		Map<String, Object> r = rescode("0000");
		for (String k : new String[] { "oprName", "oprCode", "orgName", "oprSex", "oprTel", "bussLvl", "big_pic", "orgCode", "pic" })
			r.put(k, o.get(k) == null ? "" : o.get(k));
		r.put("loginSessionId", Long.toString(RND.nextLong() & Long.MAX_VALUE, 36));
		return r;
	}

	/**
	 * A chat message: to each id of msgto ("0"), or to every member of GroupID but the sender ("1").
	 * Each recipient gets the message body the app decodes, pushed now or kept for offLineMsg.do.
	 */
	@SuppressWarnings("unchecked")
	static Map<String, Object> send(Map<String, String> p) {
		Map<String, Object> m = new LinkedHashMap<>(), s = opr(p.get("msgfrom"));
		String from = id(p.get("msgfrom"));
		m.put("linkIDs", from);
		m.put("linkNames", s == null ? String.valueOf(p.get("oprName")) : s.get("oprName"));
		m.put("messageType", String.valueOf(p.get("messageType")));
		m.put("messageTxt", String.valueOf(p.get("message")));
		for (String k : new String[] { "location", "fileName", "fileSize", "voiceLength", "title", "content" })
			if (p.get(k) != null)
				m.put(k, p.get(k));
		boolean group = "1".equals(p.get("sessionStatus"));
		List<String> to = Arrays.asList(String.valueOf(p.get("msgto")).split(","));
		if (group) {
			Map<String, Object> g = groups.get(p.get("GroupID"));
			if (g == null)
				return rescode("S0001");
			to = (List<String>) g.get("members");
			if (!to.contains(from))
				return rescode("S0002");
			m.put("isGroup", "1");
			m.put("groupId", g.get("groupId"));
			m.put("groupName", g.get("groupName"));
		}
		synchronized (online) {
			m.put("sendDate", String.valueOf(lastDate = Math.max(System.currentTimeMillis(), lastDate + 1)));
			for (String t : to) {
				String id = id(t);
				if (group && id.equals(from))
					continue;
				Map<String, Object> c = new LinkedHashMap<>(m);
				c.put("oprID", id);
				OutputStream os = online.get(id);
				if (os == null || !write(os, "<message from=\"" + xml(from.toLowerCase()) + "_003@" + DOMAIN + "\" id=\"" + rand()
						+ "\" to=\"" + jid(id) + "\" type=\"chat\"><body>" + xml("[" + json(c) + "]") + "</body></message>"))
					offline.computeIfAbsent(id, k -> new ArrayList<>()).add(c);
			}
		}
		return rescode("0000");
	}

	/** Hands the kept messages over once. */
	static Map<String, Object> offline(String id) {
		Map<String, Object> r = rescode("0000");
		synchronized (online) {
			List<Object> l = offline.remove(id);
			r.put("offLineMsg", l == null ? new ArrayList<>() : l);
		}
		return r;
	}

	/** Closes the operator's chat connection, as a server going away would. */
	static Map<String, Object> kick(String id) throws IOException {
		synchronized (online) {
			OutputStream os = online.remove(id);
			if (os == null)
				return rescode("9999");
			os.close();
		}
		return rescode("0000");
	}

	/** One chat connection: login (stream, SASL PLAIN, bind, session, roster), presence, pings. */
	static void chat(Socket s) {
		String id = null;
		OutputStream os = null;
		try (s) {
			os = s.getOutputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			for (String l; (l = in.readLine()) != null && !l.startsWith("</stream:stream");) {
				if ((l = l.trim()).isEmpty())
					continue;
				log(id + " < " + l);
				Matcher mi = ID.matcher(l);
				String iq = mi.find() ? mi.group(1) : "";
				if (l.startsWith("<stream:stream"))
					write(os, "<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns:stream=\"http://etherx.jabber.org/streams\""
							+ " xmlns=\"jabber:client\" from=\"" + DOMAIN + "\" id=\"" + rand() + "\" version=\"1.0\"><stream:features>"
							+ (id == null ? "<mechanisms xmlns=\"" + SASL + "\"><mechanism>PLAIN</mechanism></mechanisms>"
									: "<bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"/><session xmlns=\"urn:ietf:params:xml:ns:xmpp-session\"/>")
							+ "</stream:features>");
				else if (l.startsWith("<auth"))
					write(os, "<challenge xmlns=\"" + SASL + "\"/>");
				else if (l.startsWith("<response")) {
					// authzid \0 user \0 password, where user is <oprId lower-case>_003 and the password 003
					String[] a = new String(Base64.getDecoder().decode(l.replaceAll("<[^>]*>", "")), StandardCharsets.UTF_8).split("\0", -1);
					Map<String, Object> o = a.length == 3 && a[1].endsWith("_003") && a[2].equals("003") ? opr(a[1].substring(0, a[1].length() - 4)) : null;
					if (o != null)
						id = (String) o.get("oprId");
					write(os, o != null ? "<success xmlns=\"" + SASL + "\"/>" : "<failure xmlns=\"" + SASL + "\"><not-authorized/></failure>");
				} else if (l.startsWith("<iq") && l.contains("urn:ietf:params:xml:ns:xmpp-bind"))
					write(os, "<iq type=\"result\" id=\"" + iq + "\"><bind xmlns=\"urn:ietf:params:xml:ns:xmpp-bind\"><jid>" + jid(id) + "</jid></bind></iq>");
				else if (l.startsWith("<iq") && l.contains("jabber:iq:roster")) {
					StringBuilder b = new StringBuilder("<iq type=\"result\" id=\"" + iq + "\"><query xmlns=\"jabber:iq:roster\">");
					Object cs = id == null ? null : oprs.get(id.toLowerCase()).get("contacts");
					for (Object c : cs == null ? List.of() : (List<?>) cs)
						b.append("<item jid=\"").append(xml(((String) c).toLowerCase())).append("_003@" + DOMAIN + "\" name=\"")
								.append(xml(String.valueOf(opr((String) c) == null ? c : opr((String) c).get("oprName")))).append("\" subscription=\"both\"/>");
					write(os, b.append("</query></iq>").toString());
				} else if (l.startsWith("<iq")) // session, ping
					write(os, "<iq type=\"result\" id=\"" + iq + "\"/>");
				else if (l.startsWith("<presence") && id != null)
					synchronized (online) {
						if (l.contains("unavailable"))
							online.remove(id, os);
						else
							online.put(id, os);
					}
			}
		} catch (IOException | RuntimeException e) {
			log(id + " " + e);
		}
		synchronized (online) {
			if (id != null)
				online.remove(id, os);
		}
		log(id + " closed");
	}

	/** Writes one stanza in one write, so the client reads it as one burst. */
	static boolean write(OutputStream os, String s) {
		try {
			synchronized (os) {
				os.write(s.getBytes(StandardCharsets.UTF_8));
				os.flush();
			}
			log("> " + s);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static Map<String, Object> opr(String id) {
		return id == null ? null : oprs.get(id.toLowerCase());
	}

	/** The data file's spelling of an operator id; unknown ids stay as given. */
	static String id(String id) {
		return opr(id) == null ? String.valueOf(id) : (String) opr(id).get("oprId");
	}

	static String jid(String id) {
		return id.toLowerCase() + "_003@" + DOMAIN + "/Android";
	}

	static Map<String, Object> rescode(String code) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("rescode", code);
		return r;
	}

	static String rand() {
		return Long.toString(RND.nextLong() & Long.MAX_VALUE, 36);
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void log(String s) {
		System.out.println(new Date() + " " + s);
	}

	/** JSON text of a Map, a List or (as a string) anything else. */
	static String json(Object v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				b.append(b.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return b.length() == 0 ? "{}" : b.append('}').toString();
		}
		if (v instanceof List) {
			for (Object o : (List<?>) v)
				b.append(b.length() == 0 ? "[" : ",").append(json(o));
			return b.length() == 0 ? "[]" : b.append(']').toString();
		}
		for (char c : String.valueOf(v).toCharArray())
			b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return "\"" + b + "\"";
	}

	static String src;
	static int pos;

	/** Reads the JSON value at pos; numbers, true, false and null come back as their text. */
	static Object read() {
		char c = next();
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			if (next() != '}')
				for (pos--; ; ) {
					String k = (String) read();
					next();
					m.put(k, read());
					if (next() == '}')
						break;
				}
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			if (next() != ']')
				for (pos--; ; ) {
					l.add(read());
					if (next() == ']')
						break;
				}
			return l;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (char d; (d = src.charAt(pos++)) != '"'; b.append(d))
				if (d == '\\') {
					int e = "bfnrtu".indexOf(d = src.charAt(pos++));
					if (e == 5) {
						d = (char) Integer.parseInt(src.substring(pos, pos + 4), 16);
						pos += 4;
					} else if (e >= 0)
						d = "\b\f\n\r\t".charAt(e);
				}
			return b.toString();
		}
		int s = pos - 1;
		while (",}] \t\r\n".indexOf(src.charAt(pos)) < 0)
			pos++;
		return src.substring(s, pos);
	}

	static char next() {
		while (Character.isWhitespace(src.charAt(pos)))
			pos++;
		return src.charAt(pos++);
	}
}
