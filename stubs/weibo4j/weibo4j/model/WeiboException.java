// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.model;

/**
 * A failed Weibo call. getStatusCode() is the HTTP status of the answer, or -1 when there was no
 * answer (network failure) or the answer could not be read.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public WeiboException(String message) {
		this(message, null, -1);
	}

	public WeiboException(String message, Throwable cause) {
		this(message, cause, -1);
	}

	public WeiboException(String message, int statusCode) {
		this(message, null, statusCode);
	}

	private WeiboException(String message, Throwable cause, int statusCode) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
