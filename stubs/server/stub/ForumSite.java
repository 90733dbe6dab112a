package stub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the forum API (www.reader-app.example) and its attachment host
 * (www.forum-host.example). Every answer is computed from stubs/data/forum/forum.json: boards,
 * threads with their posts, the hot list and the current app version. A board's "fill" describes
 * numbered topics that are generated (tids fill.tid, fill.tid+1, ...; one opening post each) so
 * long topic lists need not be written out by hand. The answers escape "/" as "\/", as the forum's
 * own server software did.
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

	/** www.forum-host.example: the attachment files. */
	static void images(StubServer.Request req) throws IOException {
		if (req.path.startsWith("/attachments/"))
			req.file(DIR.resolve("attachments"), req.path.substring("/attachments/".length()), "image/png");
		else
			req.notFound();
	}

	/** www.reader-app.example: the mobile API and the update apk. */
	static void api(StubServer.Request req) throws IOException {
		try {
			JSONObject d = new JSONObject(Files.readString(DIR.resolve("forum.json")));
			switch (req.path) {
			case "/apps/mobile/version.php":
				req.json(200, new JSONObject().put("version", d.getInt("version")).toString());
				return;
			case "/apps/mobile/index.php": {
				JSONArray boards = new JSONArray();
				for (JSONObject b : list(d.getJSONArray("boards")))
					boards.put(new JSONObject().put("id", b.getString("id")).put("name", b.getString("name")));
				req.json(200, new JSONObject().put("bbs", new JSONObject().put("url", MOBILE + "topics.php")
						.put("bbs_topic_url", MOBILE + "thread.php").put("data", boards)).toString());
				return;
			}
			case "/apps/mobile/hotPosts.php": {
				JSONArray out = new JSONArray();
				JSONArray hot = d.getJSONArray("hot");
				for (int i = 0; i < hot.length(); i++) {
					JSONObject th = thread(d, hot.getInt(i));
					out.put(new JSONObject().put("tid", th.getInt("tid")).put("subject", th.getString("subject"))
							.put("author", th.getString("author")).put("replies", th.getJSONArray("posts").length() - 1));
				}
				req.json(200, new JSONObject().put("data", out).toString());
				return;
			}
			case "/apps/mobile/topics.php": {
				String fid = req.param("fid", "");
				List<JSONObject> all = new ArrayList<>();
				for (JSONObject th : threads(d))
					if (fid.equals(th.getString("fid")))
						all.add(th);
				if (all.isEmpty() && !hasBoard(d, fid)) {
					req.json(404, "{\"error\":\"no such board\"}");
					return;
				}
				all.sort(Comparator.comparingInt((JSONObject th) -> th.optInt("tid")).reversed());
				int size = d.getInt("pageSize");
				JSONArray out = new JSONArray();
				for (JSONObject th : slice(all, req.intParam("page", 1), size))
					out.put(new JSONObject().put("tid", String.valueOf(th.getInt("tid")))
							.put("subject", th.getString("subject")).put("author", th.getString("author"))
							.put("replies", String.valueOf(th.getJSONArray("posts").length() - 1)));
				req.json(200, new JSONObject().put("pageCount", String.valueOf(pages(all.size(), size)))
						.put("data", out).toString());
				return;
			}
			case "/apps/mobile/thread.php": {
				JSONObject th = thread(d, req.intParam("tid", -1));
				if (th == null) {
					req.json(404, "{\"error\":\"no such thread\"}");
					return;
				}
				List<JSONObject> posts = list(th.getJSONArray("posts"));
				int size = d.getInt("pageSize"), page = req.intParam("page", 1);
				JSONArray out = new JSONArray();
				int index = (page - 1) * size;
				for (JSONObject p : slice(posts, page, size)) {
					int target = p.optInt("re");
					JSONArray content = new JSONArray().put(new JSONObject().put("type", "text").put("data", p.getString("text")));
					if (p.has("img"))
						content.put(new JSONObject().put("type", "image").put("data", p.getString("img")));
					out.put(new JSONObject().put("index", String.valueOf(++index)).put("targetIndex", target)
							.put("targetSummary", target >= 1 ? summary(posts.get(target - 1).getString("text")) : "")
							.put("content", content).put("time", p.getString("time")).put("author", plain(p.getString("author"))));
				}
				req.json(200, new JSONObject().put("pageCount", String.valueOf(pages(posts.size(), size)))
						.put("title", plain(th.getString("subject"))).put("posts", out).toString());
				return;
			}
			default:
				if (req.path.startsWith("/mdl/"))
					req.file(DIR.resolve("mdl"), req.path.substring("/mdl/".length()), StubServer.APK);
				else
					req.notFound();
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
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

	static List<JSONObject> list(JSONArray a) throws JSONException {
		List<JSONObject> ret = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			ret.add(a.getJSONObject(i));
		return ret;
	}

	static boolean hasBoard(JSONObject d, String fid) throws JSONException {
		for (JSONObject b : list(d.getJSONArray("boards")))
			if (b.getString("id").equals(fid))
				return true;
		return false;
	}

	static JSONObject thread(JSONObject d, int tid) throws JSONException {
		for (JSONObject th : threads(d))
			if (th.getInt("tid") == tid)
				return th;
		return null;
	}

	/**
	 * All threads: those written out in the data, then the generated ones of each board. Each has
	 * tid, fid, subject, author (the thread's own "author" if given, else its first poster) and
	 * posts.
	 */
	static List<JSONObject> threads(JSONObject d) throws JSONException {
		List<JSONObject> ret = new ArrayList<>();
		for (JSONObject th : list(d.getJSONArray("threads"))) {
			if (!th.has("author"))
				th.put("author", th.getJSONArray("posts").getJSONObject(0).getString("author"));
			ret.add(th);
		}
		DateTimeFormatter tf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		for (JSONObject b : list(d.getJSONArray("boards"))) {
			JSONObject fill = b.optJSONObject("fill");
			if (fill == null)
				continue;
			JSONArray authors = fill.getJSONArray("authors");
			LocalDateTime t0 = LocalDateTime.parse(fill.getString("time"), tf);
			for (int i = 0; i < fill.getInt("count"); i++) {
				String subject = String.format(fill.getString("subject"), i + 1);
				String author = authors.getString(i % authors.length());
				JSONObject post = new JSONObject().put("author", author).put("time", t0.plusDays(i).format(tf))
						.put("text", subject + "：欢迎在楼下讨论。");
				ret.add(new JSONObject().put("tid", fill.getInt("tid") + i).put("fid", b.getString("id"))
						.put("subject", subject).put("author", author).put("posts", new JSONArray().put(post)));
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
}
