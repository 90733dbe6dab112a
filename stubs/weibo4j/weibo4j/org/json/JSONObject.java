// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.org.json;

/** Thin wrapper over Android's org.json.JSONObject that throws the checked weibo4j JSONException. */
public class JSONObject {
	final org.json.JSONObject o;

	public JSONObject() {
		o = new org.json.JSONObject();
	}

	public JSONObject(String json) throws JSONException {
		try {
			o = new org.json.JSONObject(json);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject(org.json.JSONObject wrapped) {
		o = wrapped;
	}

	static Object unwrapValue(Object v) {
		if (v instanceof JSONObject)
			return ((JSONObject) v).o;
		if (v instanceof JSONArray)
			return ((JSONArray) v).a;
		return v;
	}

	public JSONObject put(String name, Object value) throws JSONException {
		try {
			o.put(name, unwrapValue(value));
			return this;
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean has(String name) {
		return o.has(name);
	}

	public String getString(String name) throws JSONException {
		try {
			return o.getString(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		try {
			return new JSONObject(o.getJSONObject(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public JSONArray getJSONArray(String name) throws JSONException {
		try {
			return new JSONArray(o.getJSONArray(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	/** The string value, or "" when absent or null. */
	public String optString(String name) {
		return o.isNull(name) ? "" : o.optString(name);
	}

	public int optInt(String name) {
		return o.optInt(name);
	}

	public boolean optBoolean(String name) {
		return o.optBoolean(name);
	}

	public JSONObject optJSONObject(String name) {
		org.json.JSONObject v = o.optJSONObject(name);
		return v == null ? null : new JSONObject(v);
	}

	@Override
	public String toString() {
		return o.toString();
	}
}
