package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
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
 * issues), tokens valid from the start, tokens already expired, who follows whom at start;</li>
 * <li>users.json: the users; statuses.json: statuses per uid ("pic" is a picture id, served as
 * thumbnail/bmiddle/large URLs; "retweeted_id" the id of the reposted status); comments.json:
 * comments per status id ("uid" the commenter).</li>
 * </ul>
 * Codes, tokens and follow state live in this instance only. A code works once; a token works
 * until expire()/expireAll() or the end of this instance. Errors answer with Weibo's error JSON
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
	private final Map<String, String> expired = new HashMap<>();
	private final Map<String, Set<String>> following = new HashMap<>();
	private int seq;

	public WeiboApi() throws IOException {
		try {
			JSONObject oauth = new JSONObject(read("oauth.json"));
			clientId = oauth.getString("client_id");
			clientSecret = oauth.getString("client_secret");
			loginUid = oauth.getString("login_uid");
			putAll(tokens, oauth.getJSONObject("tokens"));
			putAll(expired, oauth.getJSONObject("expired_tokens"));
			JSONObject f = oauth.getJSONObject("following");
			for (Iterator<String> it = f.keys(); it.hasNext();) {
				String uid = it.next();
				JSONArray a = f.getJSONArray(uid);
				for (int i = 0; i < a.length(); i++)
					follows(uid).add(a.getString(i));
			}
			JSONArray us = new JSONArray(read("users.json"));
			for (int i = 0; i < us.length(); i++) {
				JSONObject u = us.getJSONObject(i);
				String uid = String.valueOf(u.getLong("id"));
				u.put("idstr", uid);
				u.put("name", u.optString("name", u.getString("screen_name")));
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

	public String clientId() {
		return clientId;
	}

	public String clientSecret() {
		return clientSecret;
	}

	/** The uid every code and token of this server belongs to. */
	public String loginUid() {
		return loginUid;
	}

	/** A new valid token for uid, as if it had logged in. */
	public synchronized String issueToken(String uid) {
		String token = "2.00" + Long.toHexString(System.nanoTime()) + "x" + (++seq);
		tokens.put(token, uid);
		return token;
	}

	/** From now on the token answers 401 expired_token. */
	public synchronized void expire(String token) {
		String uid = tokens.remove(token);
		if (uid != null)
			expired.put(token, uid);
	}

	public synchronized void expireAll() {
		expired.putAll(tokens);
		tokens.clear();
	}

	public synchronized boolean isFollowing(String uid, String targetUid) {
		return follows(uid).contains(targetUid);
	}

	// ---- dispatch

	@Override
	public synchronized void handle(StubServer.Request req) throws IOException {
		try {
			if (req.host.equals(AVATAR_HOST) || req.host.equals(PICTURE_HOST))
				image(req);
			else
				api(req);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void image(StubServer.Request req) throws IOException {
		Path file = IMAGES.resolve(req.path.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(IMAGES) || !file.toString().endsWith(".png"))
			req.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else
			req.file(file, "image/png");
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
			String target = req.params.containsKey("uid") || req.params.containsKey("screen_name")
					? target(req, "uid", "screen_name") : uid;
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
		if (redirect.isEmpty()) {
			error(req, 400, 21322, "redirect_uri_mismatch");
			return;
		}
		String sep = redirect.contains("?") ? "&" : "?";
		if (req.params.containsKey("deny")) {
			// the user pressed "cancel" on the login page
			req.redirect(redirect + sep + "error_uri=%2Foauth2%2Fauthorize&error=access_denied"
					+ "&error_description=user%20denied%20your%20request.&error_code=21330");
			return;
		}
		String code = Long.toHexString(System.nanoTime()) + Integer.toHexString(++seq);
		codes.put(code, new String[] { loginUid, redirect });
		req.redirect(redirect + sep + "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8));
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
		String token = issueToken(grant[0]);
		req.json(200, new JSONObject().put("access_token", token).put("remind_in", "157679999")
				.put("expires_in", 157679999L).put("uid", grant[0]).toString());
	}

	/** The uid of the request's access_token, or null after answering 401. */
	private String owner(StubServer.Request req) throws IOException, JSONException {
		String token = req.param("access_token", "");
		String auth = req.ex.getRequestHeaders().getFirst("Authorization");
		if (token.isEmpty() && auth != null && auth.startsWith("OAuth2 "))
			token = auth.substring(7).trim();
		String uid = tokens.get(token);
		if (uid != null)
			return uid;
		if (token.isEmpty())
			error(req, 401, 21301, "auth faild!");
		else if (expired.containsKey(token))
			error(req, 401, 21327, "expired_token");
		else
			error(req, 401, 21332, "invalid_access_token");
		return null;
	}

	// ---- REST

	/** The uid named by the request (by uid or by screen name), or null after answering 400. */
	private String target(StubServer.Request req, String uidParam, String nameParam) throws IOException, JSONException {
		String uid = req.param(uidParam, null);
		if (uid == null && req.param(nameParam, null) != null)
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

	/** A status in API form: ids as number and string, picture URLs, counts, author, repost. */
	private JSONObject status(JSONObject raw) throws JSONException {
		long id = raw.getLong("id");
		JSONObject s = new JSONObject().put("created_at", raw.getString("created_at")).put("id", id)
				.put("idstr", String.valueOf(id)).put("mid", String.valueOf(id)).put("text", raw.getString("text"))
				.put("source", "<a href=\"http://www.reader-app.example/\">web</a>");
		String pic = raw.optString("pic", "");
		if (!pic.isEmpty()) {
			String base = "http://" + PICTURE_HOST + "/";
			s.put("thumbnail_pic", base + "thumbnail/" + pic + ".png").put("bmiddle_pic", base + "bmiddle/" + pic + ".png")
					.put("original_pic", base + "large/" + pic + ".png");
		}
		List<JSONObject> cs = comments.get(id);
		s.put("reposts_count", raw.optInt("reposts_count")).put("comments_count", cs == null ? 0 : cs.size())
				.put("attitudes_count", 0).put("user", user(raw.getString("uid")));
		JSONObject rt = statusById.get(raw.optLong("retweeted_id"));
		if (rt != null)
			s.put("retweeted_status", status(rt));
		return s;
	}

	private void timeline(StubServer.Request req, String uid) throws IOException, JSONException {
		long since = parseLong(req.param("since_id", "0"));
		long max = parseLong(req.param("max_id", "0"));
		int count = Math.min(Math.max(req.intParam("count", 20), 1), 100);
		int page = Math.max(req.intParam("page", 1), 1);
		List<JSONObject> all = timelines.getOrDefault(uid, new ArrayList<>());
		JSONArray out = new JSONArray();
		int skip = (page - 1) * count;
		for (JSONObject raw : all) {
			long id = raw.getLong("id");
			if ((since > 0 && id <= since) || (max > 0 && id > max))
				continue;
			if (skip > 0) {
				skip--;
				continue;
			}
			if (out.length() == count)
				break;
			out.put(status(raw));
		}
		req.json(200, new JSONObject().put("statuses", out).put("total_number", all.size()).toString());
	}

	private void comments(StubServer.Request req) throws IOException, JSONException {
		long id = parseLong(req.param("id", "0"));
		JSONObject raw = statusById.get(id);
		if (raw == null) {
			error(req, 400, 20101, "target weibo does not exist!");
			return;
		}
		List<JSONObject> list = comments.getOrDefault(id, new ArrayList<>());
		int count = Math.min(Math.max(req.intParam("count", 50), 1), 200);
		int page = Math.max(req.intParam("page", 1), 1);
		JSONObject st = status(raw);
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * count; i < list.size() && out.length() < count; i++) {
			JSONObject c = list.get(i);
			out.put(new JSONObject().put("created_at", c.getString("created_at")).put("id", c.getLong("id"))
					.put("idstr", String.valueOf(c.getLong("id"))).put("text", c.getString("text"))
					.put("user", user(c.getString("uid"))).put("status", st));
		}
		req.json(200, new JSONObject().put("comments", out).put("total_number", list.size()).toString());
	}

	private void friendship(StubServer.Request req, String owner) throws IOException, JSONException {
		String source = req.param("source_id", owner);
		String target = target(req, "target_id", "target_screen_name");
		if (target == null)
			return;
		if (!users.containsKey(source)) {
			error(req, 400, 20003, "User does not exists!");
			return;
		}
		req.json(200, new JSONObject().put("source", side(source, target)).put("target", side(target, source)).toString());
	}

	private JSONObject side(String uid, String other) throws JSONException {
		return new JSONObject().put("id", Long.parseLong(uid)).put("screen_name", users.get(uid).getString("screen_name"))
				.put("following", follows(uid).contains(other)).put("followed_by", follows(other).contains(uid));
	}

	private void follow(StubServer.Request req, String owner, boolean create) throws IOException, JSONException {
		if (!"POST".equals(req.ex.getRequestMethod())) {
			error(req, 400, 10021, "HTTP method is not suported for this request!");
			return;
		}
		String target = target(req, "uid", "screen_name");
		if (target == null)
			return;
		if (target.equals(owner)) {
			error(req, 400, 20504, "Can not follow yourself!");
			return;
		}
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
		JSONObject o = users.get(owner);
		if (o != null)
			o.put("friends_count", o.optInt("friends_count") + d);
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

	private static void putAll(Map<String, String> into, JSONObject from) throws JSONException {
		for (Iterator<String> it = from.keys(); it.hasNext();) {
			String k = it.next();
			into.put(k, from.getString(k));
		}
	}
}
