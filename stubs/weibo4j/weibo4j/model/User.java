// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.model;

import java.net.MalformedURLException;
import java.net.URL;

import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;

/** A Weibo account, read from the API's user JSON; toJson() writes the same form back. */
public class User {
	private final String id;
	private final String screenName;
	private final String name;
	private final URL profileImageURL;
	private final int followersCount;
	private final int statusesCount;

	public User(JSONObject json) throws WeiboException {
		if (json == null || !json.has("id"))
			throw new WeiboException("user JSON without id: " + json);
		id = json.has("idstr") ? json.optString("idstr") : json.optString("id");
		screenName = json.optString("screen_name");
		name = json.has("name") ? json.optString("name") : screenName;
		String url = json.optString("profile_image_url");
		try {
			profileImageURL = url.isEmpty() ? null : new URL(url);
		} catch (MalformedURLException e) {
			throw new WeiboException("bad profile_image_url " + url, e);
		}
		followersCount = json.optInt("followers_count");
		statusesCount = json.optInt("statuses_count");
	}

	public String getId() {
		return id;
	}

	public String getScreenName() {
		return screenName;
	}

	public String getName() {
		return name;
	}

	/** The avatar's address; its toString() is the URL. Null when the user has none. */
	public URL getProfileImageURL() {
		return profileImageURL;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public int getStatusesCount() {
		return statusesCount;
	}

	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("id", Long.parseLong(id));
			json.put("idstr", id);
			json.put("screen_name", screenName);
			json.put("name", name);
			if (profileImageURL != null)
				json.put("profile_image_url", profileImageURL.toString());
			json.put("followers_count", followersCount);
			json.put("statuses_count", statusesCount);
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} catch (NumberFormatException e) {
			throw new IllegalStateException("non-numeric user id " + id, e);
		}
	}
}
