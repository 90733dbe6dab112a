// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weibo4j.http.HttpClient;
import weibo4j.model.Comment;
import weibo4j.model.Status;
import weibo4j.model.User;
import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONArray;
import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;

/**
 * The REST calls the app makes, on behalf of the owner of one access token. Each sends the token
 * as the access_token parameter to the API under weibo4j.baseURL.
 */
public class Weibo {
	private final String accessToken;

	public Weibo(String accessToken) {
		this.accessToken = accessToken;
	}

	private JSONObject get(String path, Object... nameValues) throws WeiboException {
		return HttpClient.get(HttpClient.baseURL() + path, withToken(nameValues));
	}

	private JSONObject post(String path, Object... nameValues) throws WeiboException {
		return HttpClient.post(HttpClient.baseURL() + path, withToken(nameValues));
	}

	private Map<String, String> withToken(Object[] nameValues) {
		Map<String, String> p = HttpClient.params(nameValues);
		p.put("access_token", accessToken == null ? "" : accessToken);
		return p;
	}

	/** account/get_uid.json: the uid of the token's owner. */
	public String getUid() throws WeiboException {
		JSONObject json = get("account/get_uid.json");
		String uid = json.optString("uid");
		if (uid.isEmpty())
			throw new WeiboException("no uid in " + json);
		return uid;
	}

	/** users/show.json by uid. */
	public User showUserById(String uid) throws WeiboException {
		return new User(get("users/show.json", "uid", uid));
	}

	/** users/show.json by screen name. */
	public User showUserByScreenName(String screenName) throws WeiboException {
		return new User(get("users/show.json", "screen_name", screenName));
	}

	/**
	 * statuses/user_timeline.json, newest first. A sinceId, maxId or count of 0 or less is not sent.
	 */
	public List<Status> getUserTimelineByName(String screenName, long sinceId, long maxId, int count)
			throws WeiboException {
		JSONObject json = get("statuses/user_timeline.json", "screen_name", screenName,
				"since_id", sinceId > 0 ? sinceId : null, "max_id", maxId > 0 ? maxId : null,
				"count", count > 0 ? count : null);
		List<Status> list = new ArrayList<Status>();
		for (JSONObject o : objects(json, "statuses"))
			list.add(new Status(o));
		return list;
	}

	/** comments/show.json: the comments on one status, newest first. */
	public List<Comment> getCommentsById(long id) throws WeiboException {
		JSONObject json = get("comments/show.json", "id", id);
		List<Comment> list = new ArrayList<Comment>();
		for (JSONObject o : objects(json, "comments"))
			list.add(new Comment(o));
		return list;
	}

	/** friendships/show.json: does the token's owner follow targetUid? */
	public boolean isFollowing(String targetUid) throws WeiboException {
		JSONObject json = get("friendships/show.json", "target_id", targetUid);
		JSONObject source = json.optJSONObject("source");
		if (source == null || !source.has("following"))
			throw new WeiboException("no source.following in " + json);
		return source.optBoolean("following");
	}

	/** friendships/create.json: follow uid; answers 403 when already following. */
	public User createFriendship(String uid) throws WeiboException {
		return new User(post("friendships/create.json", "uid", uid));
	}

	/** friendships/destroy.json: stop following uid; answers 403 when not following. */
	public User destroyFriendship(String uid) throws WeiboException {
		return new User(post("friendships/destroy.json", "uid", uid));
	}

	private static List<JSONObject> objects(JSONObject json, String name) throws WeiboException {
		try {
			JSONArray a = json.getJSONArray(name);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (int i = 0; i < a.length(); i++)
				list.add(a.getJSONObject(i));
			return list;
		} catch (JSONException e) {
			throw new WeiboException("no " + name + " array in answer", e);
		}
	}
}
