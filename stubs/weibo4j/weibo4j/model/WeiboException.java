// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.model;

/**
 * A failed Weibo call. getStatusCode() is the HTTP status of the answer, or -1 when there was no
 * answer (network failure) or the answer could not be read. getErrorCode() and getError() come
 * from the error JSON the API sends, when there is one.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int statusCode;
	private final int errorCode;
	private final String error;

	public WeiboException(String message) {
		this(message, null, -1, -1, null);
	}

	public WeiboException(String message, Throwable cause) {
		this(message, cause, -1, -1, null);
	}

	public WeiboException(Throwable cause) {
		this(String.valueOf(cause), cause, -1, -1, null);
	}

	public WeiboException(String message, int statusCode, int errorCode, String error) {
		this(message, null, statusCode, errorCode, error);
	}

	private WeiboException(String message, Throwable cause, int statusCode, int errorCode, String error) {
		super(message, cause);
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.error = error;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getError() {
		return error;
	}
}
