// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.model;

import java.util.Date;

import weibo4j.org.json.JSONObject;

/** A comment on a status, read from the API's comment JSON. */
public class Comment {
	private final String text;
	private final Date createdAt;
	private final User user;

	public Comment(JSONObject json) throws WeiboException {
		JSONObject u = json == null ? null : json.optJSONObject("user");
		if (u == null)
			throw new WeiboException("comment without user: " + json);
		text = json.optString("text");
		createdAt = Status.parseDate(json.optString("created_at"));
		user = new User(u);
	}

	public String getText() {
		return text;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public User getUser() {
		return user;
	}
}
