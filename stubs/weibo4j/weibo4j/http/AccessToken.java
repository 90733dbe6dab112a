// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.http;

import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONObject;

/** The answer of oauth2/access_token: the token. */
public class AccessToken {
	private final String accessToken;

	public AccessToken(JSONObject json) throws WeiboException {
		// Only access_token is kept; the real SDK's AccessToken also reads uid and expires_in.
		accessToken = json.optString("access_token");
		if (accessToken.isEmpty())
			throw new WeiboException("no access_token in " + json);
	}

	public String getAccessToken() {
		return accessToken;
	}
}
