// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.org.json;

/** A JSON text or value that is not what was asked for. Checked, like the SDK's. */
public class JSONException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
