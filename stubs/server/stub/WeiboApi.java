/*
 * Answers Weibo's OAuth and REST paths from the data files read at construction, and serves avatar
 * and picture files from the images folder; handle picks the branch by host and then by path, and
 * every /2/ call first maps its access_token to the owner uid. Unlike the real service, authorize
 * shows no login page and redirects at once with a code for the configured login user.
 */
package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Weibo API (host api.weibo.com, paths /oauth2/... and /2/...) and its image
 * hosts, computed from stubs/data/weibo:
 * <ul>
 * <li>oauth.json: the app's client_id/secret, the login user (owner of every token this server
 * issues);</li>
 * <li>users.json: the users; statuses.json: statuses per uid ("pic" is a picture id, served as
 * thumbnail/bmiddle/large URLs; "retweeted_id" the id of the reposted status); comments.json:
 * comments per status id ("uid" the commenter).</li>
 * </ul>
 * Codes, tokens and follow state live in this instance only. A code works once; a token works
 * until expire() or the end of this instance. Errors answer with Weibo's error JSON
 * ({"error":..., "error_code":..., "request":...}).
 */
public class WeiboApi implements StubServer.Site {
	public static final String API_HOST = "api.weibo.com";
	public static final String AVATAR_HOST = "tp.wbimg.example";
	public static final String PICTURE_HOST = "ww.wbimg.example";

	static final Path DIR = StubServer.DATA.resolve("weibo");
	static final Path IMAGES = DIR.resolve("images");

	private final String clientId;
	private final String clientSecret;
	private final String loginUid;
	private final Map<String, JSONObject> users = new LinkedHashMap<>();
	private final Map<String, String> uidByName = new HashMap<>();
	/** uid to that user's statuses, newest first (raw data form). */
	private final Map<String, List<JSONObject>> timelines = new HashMap<>();
	private final Map<Long, JSONObject> statusById = new HashMap<>();
	private final Map<Long, List<JSONObject>> comments = new HashMap<>();
	/** code to {uid, redirect_uri}. */
	private final Map<String, String[]> codes = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	private final Set<String> expired = new HashSet<>();
	private final Map<String, Set<String>> following = new HashMap<>();
	private int seq;

	public WeiboApi() throws IOException {
		try {
			JSONObject oauth = new JSONObject(read("oauth.json"));
			clientId = oauth.getString("client_id");
			clientSecret = oauth.getString("client_secret");
			loginUid = oauth.getString("login_uid");
			JSONArray us = new JSONArray(read("users.json"));
			for (int i = 0; i < us.length(); i++) {
				JSONObject u = us.getJSONObject(i);
				String uid = String.valueOf(u.getLong("id"));
				users.put(uid, u);
				uidByName.put(u.getString("screen_name"), uid);
			}
			JSONObject st = new JSONObject(read("statuses.json"));
			for (Iterator<String> it = st.keys(); it.hasNext();) {
				String uid = it.next();
				List<JSONObject> list = new ArrayList<>();
				JSONArray a = st.getJSONArray(uid);
				for (int i = 0; i < a.length(); i++) {
					JSONObject s = a.getJSONObject(i);
					s.put("uid", uid);
					list.add(s);
					statusById.put(s.getLong("id"), s);
				}
				list.sort((x, y) -> Long.compare(y.optLong("id"), x.optLong("id")));
				timelines.put(uid, list);
			}
			JSONObject cs = new JSONObject(read("comments.json"));
			for (Iterator<String> it = cs.keys(); it.hasNext();) {
				String sid = it.next();
				List<JSONObject> list = new ArrayList<>();
				JSONArray a = cs.getJSONArray(sid);
				for (int i = 0; i < a.length(); i++)
					list.add(a.getJSONObject(i));
				list.sort((x, y) -> Long.compare(y.optLong("id"), x.optLong("id")));
				comments.put(Long.parseLong(sid), list);
			}
		} catch (JSONException e) {
			throw new IOException("bad data under " + DIR, e);
		}
	}

	/** Registers a new instance for the API and image hosts, and returns it. */
	public static WeiboApi register(StubServer s) throws IOException {
		WeiboApi api = new WeiboApi();
		s.register(API_HOST, api).register(AVATAR_HOST, api).register(PICTURE_HOST, api);
		return api;
	}

	// ---- for tests

	/** From now on the token answers 401 expired_token. */
	public synchronized void expire(String token) {
		if (tokens.remove(token) != null)
			expired.add(token);
	}

	// ---- dispatch

	@Override
	public synchronized void handle(StubServer.Request req) throws IOException {
		try {
			if (req.host.equals(AVATAR_HOST) || req.host.equals(PICTURE_HOST))
				req.file(IMAGES, req.path, "image/png");
			else
				api(req);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void api(StubServer.Request req) throws IOException, JSONException {
		String p = req.path;
		if (p.equals("/oauth2/authorize")) {
			authorize(req);
			return;
		}
		if (p.equals("/oauth2/access_token")) {
			accessToken(req);
			return;
		}
		if (!p.startsWith("/2/")) {
			error(req, 404, 10014, "Request api not found!");
			return;
		}
		String uid = owner(req);
		if (uid == null)
			return;
		switch (p.substring(3)) {
		case "account/get_uid.json":
			req.json(200, new JSONObject().put("uid", Long.parseLong(uid)).toString());
			break;
		case "users/show.json": {
			String target = target(req, "uid", "screen_name");
			if (target != null)
				req.json(200, user(target).toString());
			break;
		}
		case "statuses/user_timeline.json": {
			String target = target(req, "uid", "screen_name");
			if (target != null)
				timeline(req, target);
			break;
		}
		case "comments/show.json":
			comments(req);
			break;
		case "friendships/show.json":
			friendship(req, uid);
			break;
		case "friendships/create.json":
		case "friendships/destroy.json":
			follow(req, uid, p.endsWith("create.json"));
			break;
		default:
			error(req, 404, 10014, "Request api not found!");
		}
	}

	// ---- oauth2

	private void authorize(StubServer.Request req) throws IOException, JSONException {
		String redirect = req.param("redirect_uri", "");
		if (!clientId.equals(req.param("client_id", ""))) {
			error(req, 400, 21323, "invalid_client");
			return;
		}
		// Only an empty redirect_uri is refused here, whereas the real service also rejects one
		// that does not match the app's registered callback.
		if (redirect.isEmpty()) {
			error(req, 400, 21322, "redirect_uri_mismatch");
			return;
		}
		String code = Long.toHexString(System.nanoTime()) + Integer.toHexString(++seq);
		codes.put(code, new String[] { loginUid, redirect });
		req.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
	}

	private void accessToken(StubServer.Request req) throws IOException, JSONException {
		if (!"POST".equals(req.ex.getRequestMethod())) {
			error(req, 400, 10021, "HTTP method is not suported for this request!");
			return;
		}
		if (!clientId.equals(req.param("client_id", "")) || !clientSecret.equals(req.param("client_secret", ""))) {
			error(req, 401, 21324, "invalid_client");
			return;
		}
		if (!"authorization_code".equals(req.param("grant_type", ""))) {
			error(req, 400, 21328, "unsupported_grant_type");
			return;
		}
		String[] grant = codes.remove(req.param("code", ""));
		if (grant == null) {
			error(req, 400, 21325, "invalid_grant");
			return;
		}
		if (!grant[1].equals(req.param("redirect_uri", ""))) {
			error(req, 400, 21322, "redirect_uri_mismatch");
			return;
		}
		String token = "2.00" + Long.toHexString(System.nanoTime()) + "x" + (++seq);
		tokens.put(token, grant[0]);
		// The answer holds only access_token, while the real service also sends fields such as
		// expires_in and uid, and its tokens lapse on their own; these last until expire() or the
		// end of the instance.
		req.json(200, new JSONObject().put("access_token", token).toString());
	}

	/** The uid of the request's access_token, or null after answering 401. */
	private String owner(StubServer.Request req) throws IOException, JSONException {
		String token = req.param("access_token", "");
		String uid = tokens.get(token);
		if (uid != null)
			return uid;
		if (token.isEmpty())
			error(req, 401, 21301, "auth faild!");
		else if (expired.contains(token))
			error(req, 401, 21327, "expired_token");
		else
			error(req, 401, 21332, "invalid_access_token");
		return null;
	}

	// ---- REST

	/** The uid named by the request (by uid or by screen name), or null after answering 400. */
	private String target(StubServer.Request req, String uidParam, String nameParam) throws IOException, JSONException {
		String uid = req.param(uidParam, null);
		if (uid == null && nameParam != null && req.param(nameParam, null) != null)
			uid = uidByName.get(req.param(nameParam, null));
		if (uid == null || !users.containsKey(uid)) {
			error(req, 400, 20003, "User does not exists!");
			return null;
		}
		return uid;
	}

	private JSONObject user(String uid) throws JSONException {
		return new JSONObject(users.get(uid).toString());
	}

	/** A status in API form: ids as number and string, picture URLs, counts, repost. */
	private JSONObject status(JSONObject raw) throws JSONException {
		// Statuses built here carry no user object, unlike the real API's statuses.
		long id = raw.getLong("id");
		JSONObject s = new JSONObject().put("created_at", raw.getString("created_at")).put("id", id)
				.put("idstr", String.valueOf(id)).put("text", raw.getString("text"));
		String pic = raw.optString("pic", "");
		if (!pic.isEmpty()) {
			String base = "http://" + PICTURE_HOST + "/";
			s.put("thumbnail_pic", base + "thumbnail/" + pic + ".png").put("bmiddle_pic", base + "bmiddle/" + pic + ".png")
					.put("original_pic", base + "large/" + pic + ".png");
		}
		List<JSONObject> cs = comments.get(id);
		s.put("reposts_count", raw.optInt("reposts_count")).put("comments_count", cs == null ? 0 : cs.size());
		JSONObject rt = statusById.get(raw.optLong("retweeted_id"));
		if (rt != null)
			s.put("retweeted_status", status(rt));
		return s;
	}

	private void timeline(StubServer.Request req, String uid) throws IOException, JSONException {
		long since = parseLong(req.param("since_id", "0"));
		long max = parseLong(req.param("max_id", "0"));
		// Any page parameter is ignored here, while the real API pages with it.
		int count = Math.min(Math.max(req.intParam("count", 20), 1), 100);
		JSONArray out = new JSONArray();
		for (JSONObject raw : timelines.getOrDefault(uid, new ArrayList<>())) {
			long id = raw.getLong("id");
			if ((since > 0 && id <= since) || (max > 0 && id > max))
				continue;
			if (out.length() == count)
				break;
			out.put(status(raw));
		}
		req.json(200, new JSONObject().put("statuses", out).toString());
	}

	private void comments(StubServer.Request req) throws IOException, JSONException {
		long id = parseLong(req.param("id", "0"));
		if (!statusById.containsKey(id)) {
			error(req, 400, 20101, "target weibo does not exist!");
			return;
		}
		// All comments come in one answer, each with only created_at, text and user, while the
		// real API pages them and gives more fields, such as the comment id.
		JSONArray out = new JSONArray();
		for (JSONObject c : comments.getOrDefault(id, new ArrayList<>()))
			out.put(new JSONObject().put("created_at", c.getString("created_at")).put("text", c.getString("text"))
					.put("user", user(c.getString("uid"))));
		req.json(200, new JSONObject().put("comments", out).toString());
	}

	private void friendship(StubServer.Request req, String owner) throws IOException, JSONException {
		String target = target(req, "target_id", null);
		// The answer holds only source.id and source.following, while the real one also describes
		// the target.
		if (target != null)
			req.json(200, new JSONObject().put("source", new JSONObject().put("id", Long.parseLong(owner))
					.put("following", follows(owner).contains(target))).toString());
	}

	private void follow(StubServer.Request req, String owner, boolean create) throws IOException, JSONException {
		if (!"POST".equals(req.ex.getRequestMethod())) {
			error(req, 400, 10021, "HTTP method is not suported for this request!");
			return;
		}
		String target = target(req, "uid", null);
		if (target == null)
			return;
		Set<String> set = follows(owner);
		if (create ? !set.add(target) : !set.remove(target)) {
			if (create)
				error(req, 403, 20506, "Already followed!");
			else
				error(req, 403, 20522, "Not followed!");
			return;
		}
		int d = create ? 1 : -1;
		JSONObject t = users.get(target);
		t.put("followers_count", t.optInt("followers_count") + d);
		req.json(200, user(target).toString());
	}

	// ---- helpers

	private Set<String> follows(String uid) {
		return following.computeIfAbsent(uid, k -> new HashSet<>());
	}

	private static void error(StubServer.Request req, int status, int code, String error) throws IOException, JSONException {
		req.json(status, new JSONObject().put("error", error).put("error_code", code).put("request", req.path).toString());
	}

	private static long parseLong(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(DIR.resolve(name)), StandardCharsets.UTF_8);
	}
}
