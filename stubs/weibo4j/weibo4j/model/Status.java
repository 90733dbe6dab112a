// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;

/**
 * One weibo (status), read from the API's status JSON; toJson() writes the same form back. The id
 * is kept as a String. Picture URLs are "" when the status has no picture.
 */
public class Status {
	/** Weibo's created_at form, e.g. "Sat Mar 14 20:30:00 +0800 2015". */
	private static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

	private final String id;
	private final String text;
	private final String createdAtText;
	private final Date createdAt;
	private final String thumbnailPic;
	private final String bmiddlePic;
	private final String originalPic;
	private final int repostsCount;
	private final int commentsCount;
	private final Status retweetedStatus;

	/**
	 * No author is read, unlike the real SDK's Status, which carries a User.
	 */
	public Status(JSONObject json) throws WeiboException {
		if (json == null || !json.has("id"))
			throw new WeiboException("status JSON without id: " + json);
		id = json.has("idstr") ? json.optString("idstr") : json.optString("id");
		text = json.optString("text");
		createdAtText = json.optString("created_at");
		createdAt = parseDate(createdAtText);
		thumbnailPic = json.optString("thumbnail_pic");
		bmiddlePic = json.optString("bmiddle_pic");
		originalPic = json.optString("original_pic");
		repostsCount = json.optInt("reposts_count");
		commentsCount = json.optInt("comments_count");
		JSONObject rt = json.optJSONObject("retweeted_status");
		retweetedStatus = rt == null ? null : new Status(rt);
	}

	static Date parseDate(String text) throws WeiboException {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
		} catch (ParseException e) {
			throw new WeiboException("bad created_at '" + text + "'", e);
		}
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public String getThumbnailPic() {
		return thumbnailPic;
	}

	public String getBmiddlePic() {
		return bmiddlePic;
	}

	public String getOriginalPic() {
		return originalPic;
	}

	public int getRepostsCount() {
		return repostsCount;
	}

	public int getCommentsCount() {
		return commentsCount;
	}

	/** The status this one reposts, or null. */
	public Status getRetweetedStatus() {
		return retweetedStatus;
	}

	public JSONObject toJson() {
		try {
			JSONObject json = new JSONObject();
			json.put("id", Long.parseLong(id));
			json.put("idstr", id);
			json.put("text", text);
			json.put("created_at", createdAtText);
			if (!thumbnailPic.isEmpty())
				json.put("thumbnail_pic", thumbnailPic);
			if (!bmiddlePic.isEmpty())
				json.put("bmiddle_pic", bmiddlePic);
			if (!originalPic.isEmpty())
				json.put("original_pic", originalPic);
			json.put("reposts_count", repostsCount);
			json.put("comments_count", commentsCount);
			if (retweetedStatus != null)
				json.put("retweeted_status", retweetedStatus.toJson());
			return json;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		} catch (NumberFormatException e) {
			throw new IllegalStateException("non-numeric status id " + id, e);
		}
	}
}
