// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;

/** A Weibo account, read from the API's user JSON; toJson() writes the same form back. */
public class User {
	private final String id;
	private final String screenName;
	private final String name;
	private final String location;
	private final String description;
	private final URL profileImageURL;
	private final int followersCount;
	private final int friendsCount;
	private final int statusesCount;
	private final String createdAtText;
	private final Date createdAt;

	public User(JSONObject json) throws WeiboException {
		if (json == null || !json.has("id"))
			throw new WeiboException("user JSON without id: " + json);
		id = json.has("idstr") ? json.optString("idstr") : json.optString("id");
		screenName = json.optString("screen_name");
		name = json.has("name") ? json.optString("name") : screenName;
		location = json.optString("location");
		description = json.optString("description");
		String url = json.optString("profile_image_url");
		try {
			profileImageURL = url.isEmpty() ? null : new URL(url);
		} catch (MalformedURLException e) {
			throw new WeiboException("bad profile_image_url " + url, e);
		}
		followersCount = json.optInt("followers_count");
		friendsCount = json.optInt("friends_count");
		statusesCount = json.optInt("statuses_count");
		createdAtText = json.has("created_at") ? json.optString("created_at") : null;
		createdAt = createdAtText == null ? null : Status.parseDate(createdAtText);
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

	public String getLocation() {
		return location;
	}

	public String getDescription() {
		return description;
	}

	/** The avatar's address; its toString() is the URL. Null when the user has none. */
	public URL getProfileImageURL() {
		return profileImageURL;
	}

	public int getFollowersCount() {
		return followersCount;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public int getStatusesCount() {
		return statusesCount;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("id", Long.parseLong(id));
			json.put("idstr", id);
			json.put("screen_name", screenName);
			json.put("name", name);
			json.put("location", location);
			json.put("description", description);
			if (profileImageURL != null)
				json.put("profile_image_url", profileImageURL.toString());
			json.put("followers_count", followersCount);
			json.put("friends_count", friendsCount);
			json.put("statuses_count", statusesCount);
			if (createdAtText != null)
				json.put("created_at", createdAtText);
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} catch (NumberFormatException e) {
			throw new IllegalStateException("non-numeric user id " + id, e);
		}
	}

	@Override
	public String toString() {
		return "User[" + id + " " + screenName + "]";
	}
}
