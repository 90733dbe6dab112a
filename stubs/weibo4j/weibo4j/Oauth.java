// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j;

import weibo4j.http.AccessToken;
import weibo4j.http.HttpClient;
import weibo4j.model.WeiboException;

/**
 * The OAuth 2 code flow: authorize() gives the page the user logs in on, which redirects to the
 * redirect URI with ?code=...; getAccessTokenByCode exchanges that code (once) for a token.
 */
public class Oauth {

	/** The authorize URL, with client_id, redirect_uri and response_type. */
	public String authorize(String responseType) throws WeiboException {
		String clientId = HttpClient.clientId();
		if (clientId == null || clientId.isEmpty())
			throw new WeiboException("weibo4j.oauth.consumerKey is not set");
		return HttpClient.oauthURL() + "authorize?" + HttpClient.encode(HttpClient.params(
				"client_id", clientId, "redirect_uri", HttpClient.redirectURI(), "response_type", responseType));
	}

	/** POSTs the code to access_token. A used, unknown or foreign code answers 400. */
	public AccessToken getAccessTokenByCode(String code) throws WeiboException {
		return new AccessToken(HttpClient.post(HttpClient.oauthURL() + "access_token", HttpClient.params(
				"client_id", HttpClient.clientId(), "client_secret", HttpClient.clientSecret(),
				"grant_type", "authorization_code", "code", code, "redirect_uri", HttpClient.redirectURI())));
	}
}
