// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import weibo4j.model.WeiboException;
import weibo4j.org.json.JSONException;
import weibo4j.org.json.JSONObject;

/**
 * Settings and plain-http transport of the stand-in. Every setting is a System property, read at
 * each call:
 * <ul>
 * <li>weibo4j.baseURL (default http://api.weibo.com/2/): the REST API;</li>
 * <li>weibo4j.oauthURL (default http://api.weibo.com/oauth2/): authorize and access_token;</li>
 * <li>weibo4j.oauth.consumerKey / weibo4j.oauth.consumerSecret: the app's client id and secret;</li>
 * <li>weibo4j.redirectURI (default http://www.reader-app.example/weibo/callback).</li>
 * </ul>
 * Connections go through HttpURLConnection, so the JVM's http proxy settings apply.
 */
public class HttpClient {
	public static final String DEFAULT_BASE_URL = "http://api.weibo.com/2/";
	public static final String DEFAULT_OAUTH_URL = "http://api.weibo.com/oauth2/";
	public static final String DEFAULT_REDIRECT_URI = "http://www.reader-app.example/weibo/callback";
	private static final int TIMEOUT_MS = 20000;

	public static String baseURL() {
		return System.getProperty("weibo4j.baseURL", DEFAULT_BASE_URL);
	}

	public static String oauthURL() {
		return System.getProperty("weibo4j.oauthURL", DEFAULT_OAUTH_URL);
	}

	public static String redirectURI() {
		return System.getProperty("weibo4j.redirectURI", DEFAULT_REDIRECT_URI);
	}

	public static String clientId() {
		return System.getProperty("weibo4j.oauth.consumerKey");
	}

	public static String clientSecret() {
		return System.getProperty("weibo4j.oauth.consumerSecret");
	}

	/** Builds a parameter map from name, value pairs; null values are left out. */
	public static Map<String, String> params(Object... nameValues) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			if (nameValues[i + 1] != null)
				m.put(String.valueOf(nameValues[i]), String.valueOf(nameValues[i + 1]));
		}
		return m;
	}

	public static String encode(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public static JSONObject get(String url, Map<String, String> params) throws WeiboException {
		String q = encode(params);
		return request("GET", q.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + q, null);
	}

	public static JSONObject post(String url, Map<String, String> params) throws WeiboException {
		return request("POST", url, encode(params));
	}

	/**
	 * One exchange. A 2xx answer must be a JSON object, which is returned; any other status throws
	 * a WeiboException carrying that status.
	 */
	private static JSONObject request(String method, String url, String form) throws WeiboException {
		// Messages name the address without its query, which holds the access token.
		String where = method + " " + (url.indexOf('?') < 0 ? url : url.substring(0, url.indexOf('?')));
		HttpURLConnection conn = null;
		int status;
		String body;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method);
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setInstanceFollowRedirects(false);
			if (form != null) {
				byte[] bytes = form.getBytes(StandardCharsets.UTF_8);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setFixedLengthStreamingMode(bytes.length);
				OutputStream os = conn.getOutputStream();
				try {
					os.write(bytes);
				} finally {
					os.close();
				}
			}
			status = conn.getResponseCode();
			InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			body = in == null ? "" : read(in);
		} catch (IOException e) {
			throw new WeiboException(where + " failed: " + e, e);
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		if (status < 200 || status >= 300)
			throw new WeiboException(where + " answered " + status + ": " + body, status);
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			throw new WeiboException("not a JSON object from " + where + ": " + body, e);
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
