package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The forum API (www.reader-app.example) and its attachment host (www.forum-host.example). Every
 * answer is computed from stubs/data/forum/forum.json: boards, threads with their posts, the hot
 * list and the current app version. A board's "fill" describes numbered topics that are generated
 * (tids fill.tid, fill.tid+1, ...; one opening post each) so long topic lists need not be written
 * out by hand.
 */
public class ForumSite {
	public static final String API_HOST = "www.reader-app.example";
	public static final String IMAGE_HOST = "www.forum-host.example";
	static final String MOBILE = "http://" + API_HOST + "/apps/mobile/";
	static final Path DIR = StubServer.DATA.resolve("forum");

	public static void register(StubServer s) {
		s.register(API_HOST, ForumSite::api);
		s.register(IMAGE_HOST, ForumSite::images);
	}

	// ---- www.forum-host.example: attachment files ----

	static void images(StubServer.Request req) throws IOException {
		Path root = DIR.resolve("attachments").toAbsolutePath().normalize();
		Path f = DIR.toAbsolutePath().resolve(req.path.substring(1)).normalize();
		if (!f.startsWith(root)) {
			req.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String n = f.getFileName().toString().toLowerCase();
		String type = n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg";
		req.file(f, type);
	}

	// ---- www.reader-app.example: the mobile API and the update apk ----

	static void api(StubServer.Request req) throws IOException {
		Map<String, Object> d = Json.obj(Json.parse(Files.readString(DIR.resolve("forum.json"))));
		switch (req.path) {
		case "/apps/mobile/version.php":
			req.json(200, Json.write(map("version", d.get("version"))));
			return;
		case "/apps/mobile/index.php": {
			List<Object> boards = new ArrayList<>();
			for (Object b : Json.list(d.get("boards")))
				boards.add(map("id", str(Json.obj(b).get("id")), "name", Json.obj(b).get("name")));
			req.json(200, Json.write(map("bbs", map("url", MOBILE + "topics.php", "bbs_topic_url",
					MOBILE + "thread.php", "data", boards))));
			return;
		}
		case "/apps/mobile/hotPosts.php": {
			List<Object> out = new ArrayList<>();
			for (Object t : Json.list(d.get("hot"))) {
				Map<String, Object> th = thread(d, ((Number) t).intValue());
				if (th != null)
					out.add(map("tid", th.get("tid"), "subject", th.get("subject"), "author", th.get("author"),
							"replies", Json.list(th.get("posts")).size() - 1));
			}
			req.json(200, Json.write(map("data", out)));
			return;
		}
		case "/apps/mobile/topics.php": {
			String fid = req.param("fid", "");
			if (board(d, fid) == null) {
				req.json(404, Json.write(map("error", "no such board")));
				return;
			}
			List<Map<String, Object>> all = new ArrayList<>();
			for (Map<String, Object> th : threads(d))
				if (fid.equals(th.get("fid")))
					all.add(th);
			all.sort(Comparator.comparingInt((Map<String, Object> th) -> ((Number) th.get("tid")).intValue()).reversed());
			int size = pageSize(d), page = req.intParam("page", 1);
			List<Object> out = new ArrayList<>();
			for (Map<String, Object> th : slice(all, page, size))
				out.add(map("tid", str(th.get("tid")), "subject", th.get("subject"), "author", th.get("author"),
						"replies", str(Json.list(th.get("posts")).size() - 1)));
			req.json(200, Json.write(map("pageCount", str(pages(all.size(), size)), "data", out)));
			return;
		}
		case "/apps/mobile/thread.php": {
			Map<String, Object> th = thread(d, req.intParam("tid", -1));
			if (th == null) {
				req.json(404, Json.write(map("error", "no such thread")));
				return;
			}
			List<Object> posts = Json.list(th.get("posts"));
			int size = pageSize(d), page = req.intParam("page", 1);
			List<Object> out = new ArrayList<>();
			int first = (page - 1) * size;
			for (Object o : slice(posts, page, size)) {
				Map<String, Object> p = Json.obj(o);
				int index = ++first;
				int target = p.get("re") == null ? 0 : ((Number) p.get("re")).intValue();
				String summary = "";
				if (target >= 1 && target <= posts.size())
					summary = summary(str(Json.obj(posts.get(target - 1)).get("text")));
				List<Object> content = new ArrayList<>();
				if (p.get("text") != null)
					content.add(map("type", "text", "data", p.get("text")));
				if (p.get("img") != null)
					content.add(map("type", "image", "data", p.get("img")));
				out.add(map("index", str(index), "targetIndex", target, "targetSummary", summary, "content", content,
						"time", p.get("time"), "author", plain(str(p.get("author")))));
			}
			req.json(200, Json.write(map("pageCount", str(pages(posts.size(), size)), "title",
					plain(str(th.get("subject"))), "posts", out)));
			return;
		}
		default:
			if (req.path.startsWith("/mdl/") && req.path.endsWith(".apk") && req.path.indexOf('/', 5) < 0) {
				req.file(DIR.resolve("mdl").resolve(req.path.substring(5)), "application/vnd.android.package-archive");
				return;
			}
			req.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	static int pageSize(Map<String, Object> d) {
		return ((Number) d.get("pageSize")).intValue();
	}

	/** Number of pages for n items; an empty list still has one (empty) page. */
	static int pages(int n, int size) {
		return Math.max(1, (n + size - 1) / size);
	}

	/** The 1-based page's items; empty for a page below 1 or past the end. */
	static <T> List<T> slice(List<T> all, int page, int size) {
		if (page < 1 || (long) (page - 1) * size >= all.size())
			return new ArrayList<>();
		return all.subList((page - 1) * size, Math.min(all.size(), page * size));
	}

	static Map<String, Object> board(Map<String, Object> d, String fid) {
		for (Object b : Json.list(d.get("boards")))
			if (str(Json.obj(b).get("id")).equals(fid))
				return Json.obj(b);
		return null;
	}

	static Map<String, Object> thread(Map<String, Object> d, int tid) {
		for (Map<String, Object> th : threads(d))
			if (((Number) th.get("tid")).intValue() == tid)
				return th;
		return null;
	}

	/**
	 * All threads: those written out in the data, then the generated ones of each board. Each has
	 * tid, fid, subject, author (the thread's own "author" if given, else its first poster) and
	 * posts.
	 */
	static List<Map<String, Object>> threads(Map<String, Object> d) {
		List<Map<String, Object>> ret = new ArrayList<>();
		for (Object o : Json.list(d.get("threads"))) {
			Map<String, Object> th = new LinkedHashMap<>(Json.obj(o));
			if (th.get("author") == null)
				th.put("author", Json.obj(Json.list(th.get("posts")).get(0)).get("author"));
			ret.add(th);
		}
		DateTimeFormatter tf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		for (Object b : Json.list(d.get("boards"))) {
			Map<String, Object> fill = Json.obj(Json.obj(b).get("fill"));
			if (fill == null)
				continue;
			List<Object> authors = Json.list(fill.get("authors"));
			LocalDateTime t0 = LocalDateTime.parse(str(fill.get("time")), tf);
			int count = ((Number) fill.get("count")).intValue(), tid0 = ((Number) fill.get("tid")).intValue();
			for (int i = 0; i < count; i++) {
				String subject = String.format(str(fill.get("subject")), i + 1);
				String author = str(authors.get(i % authors.size()));
				List<Object> posts = new ArrayList<>();
				posts.add(map("author", author, "time", t0.plusDays(i).format(tf), "text", subject + "：欢迎在楼下讨论。"));
				ret.add(map("tid", tid0 + i, "fid", str(Json.obj(b).get("id")), "subject", subject, "author", author,
						"posts", posts));
			}
		}
		return ret;
	}

	/** The quoted text of a replied-to post: its first 20 characters, tags removed. */
	static String summary(String text) {
		String s = plain(text).replaceAll("\\s+", " ").trim();
		return s.codePointCount(0, s.length()) <= 20 ? s : s.substring(0, s.offsetByCodePoints(0, 20)) + "...";
	}

	static String plain(String html) {
		return html.replaceAll("<[^>]*>", "");
	}

	static String str(Object o) {
		return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o) ? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * A small JSON reader and writer for the stand-in sites. Objects read as LinkedHashMap, arrays
	 * as List, integers as Long, other numbers as Double. The writer escapes "/" as "\/", as the
	 * forum's own server software did.
	 */
	public static final class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		public static Object parse(String text) {
			Json p = new Json(text);
			Object v = p.value();
			p.ws();
			if (p.i != text.length())
				throw p.error("trailing text");
			return v;
		}

		@SuppressWarnings("unchecked")
		public static Map<String, Object> obj(Object o) {
			return (Map<String, Object>) o;
		}

		@SuppressWarnings("unchecked")
		public static List<Object> list(Object o) {
			return o == null ? new ArrayList<>() : (List<Object>) o;
		}

		private IllegalArgumentException error(String what) {
			return new IllegalArgumentException("JSON: " + what + " at " + i);
		}

		private void ws() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		private Object value() {
			ws();
			if (i >= s.length())
				throw error("unexpected end");
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				ws();
				if (s.charAt(i) == '}') {
					i++;
					return m;
				}
				while (true) {
					ws();
					String k = string();
					ws();
					expect(':');
					m.put(k, value());
					ws();
					if (s.charAt(i) == ',') {
						i++;
						continue;
					}
					expect('}');
					return m;
				}
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				ws();
				if (s.charAt(i) == ']') {
					i++;
					return l;
				}
				while (true) {
					l.add(value());
					ws();
					if (s.charAt(i) == ',') {
						i++;
						continue;
					}
					expect(']');
					return l;
				}
			}
			if (c == '"')
				return string();
			for (String w : new String[] { "true", "false", "null" })
				if (s.startsWith(w, i)) {
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			int st = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			String num = s.substring(st, i);
			if (num.isEmpty())
				throw error("unexpected '" + c + "'");
			return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
		}

		private void expect(char c) {
			if (i >= s.length() || s.charAt(i) != c)
				throw error("expected '" + c + "'");
			i++;
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (true) {
				if (i >= s.length())
					throw error("unterminated string");
				char c = s.charAt(i++);
				if (c == '"')
					return b.toString();
				if (c != '\\') {
					b.append(c);
					continue;
				}
				char e = s.charAt(i++);
				switch (e) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(e);
				}
			}
		}

		public static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(b, v);
			return b.toString();
		}

		private static void write(StringBuilder b, Object v) {
			if (v == null || v instanceof Boolean || v instanceof Long || v instanceof Integer) {
				b.append(v);
			} else if (v instanceof Number) {
				b.append(str(v));
			} else if (v instanceof Map) {
				b.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					if (!first)
						b.append(',');
					first = false;
					write(b, String.valueOf(e.getKey()));
					b.append(':');
					write(b, e.getValue());
				}
				b.append('}');
			} else if (v instanceof List) {
				b.append('[');
				boolean first = true;
				for (Object o : (List<?>) v) {
					if (!first)
						b.append(',');
					first = false;
					write(b, o);
				}
				b.append(']');
			} else {
				String s = String.valueOf(v);
				b.append('"');
				for (int k = 0; k < s.length(); k++) {
					char c = s.charAt(k);
					switch (c) {
					case '"': b.append("\\\""); break;
					case '\\': b.append("\\\\"); break;
					case '/': b.append("\\/"); break;
					case '\n': b.append("\\n"); break;
					case '\r': b.append("\\r"); break;
					case '\t': b.append("\\t"); break;
					default:
						if (c < 0x20)
							b.append(String.format("\\u%04x", (int) c));
						else
							b.append(c);
					}
				}
				b.append('"');
			}
		}
	}
}
