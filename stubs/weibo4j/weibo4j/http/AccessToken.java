// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.http;

import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONObject;

/** The answer of oauth2/access_token: the token, its owner's uid and its lifetime. */
public class AccessToken {
	private final String accessToken;
	private final String uid;
	private final long expiresIn;

	public AccessToken(JSONObject json) throws WeiboException {
		accessToken = json.optString("access_token");
		uid = json.optString("uid");
		expiresIn = json.optLong("expires_in");
		if (accessToken.isEmpty())
			throw new WeiboException("no access_token in " + json);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getUid() {
		return uid;
	}

	/** Seconds the token is said to stay valid. */
	public long getExpiresIn() {
		return expiresIn;
	}

	@Override
	public String toString() {
		return "AccessToken[uid=" + uid + ", expiresIn=" + expiresIn + "]";
	}
}
