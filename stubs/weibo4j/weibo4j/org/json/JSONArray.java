// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.org.json;

/** Thin wrapper over Android's org.json.JSONArray that throws the checked weibo4j JSONException. */
public class JSONArray {
	final org.json.JSONArray a;

	public JSONArray() {
		a = new org.json.JSONArray();
	}

	public JSONArray(String json) throws JSONException {
		try {
			a = new org.json.JSONArray(json);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray(org.json.JSONArray wrapped) {
		a = wrapped;
	}

	public int length() {
		return a.length();
	}

	/** Appends a value; a weibo4j JSONObject or JSONArray goes in as its Android form. */
	public JSONArray put(Object value) {
		a.put(JSONObject.unwrapValue(value));
		return this;
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(a.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	@Override
	public String toString() {
		return a.toString();
	}
}
