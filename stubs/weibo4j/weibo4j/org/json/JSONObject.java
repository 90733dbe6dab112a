// Stand-in for the Weibo SDK (weibo4j): only what this app calls. Not the real library.
package weibo4j.org.json;

import java.util.Iterator;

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

	/** The Android object underneath (shared, not a copy). */
	public org.json.JSONObject unwrap() {
		return o;
	}

	static Object wrap(Object v) {
		if (v instanceof org.json.JSONObject)
			return new JSONObject((org.json.JSONObject) v);
		if (v instanceof org.json.JSONArray)
			return new JSONArray((org.json.JSONArray) v);
		return v;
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

	public JSONObject put(String name, long value) throws JSONException {
		return put(name, (Object) value);
	}

	public JSONObject put(String name, int value) throws JSONException {
		return put(name, (Object) value);
	}

	public JSONObject put(String name, boolean value) throws JSONException {
		return put(name, (Object) value);
	}

	public boolean has(String name) {
		return o.has(name);
	}

	public boolean isNull(String name) {
		return o.isNull(name);
	}

	public int length() {
		return o.length();
	}

	public Iterator<String> keys() {
		return o.keys();
	}

	public Object get(String name) throws JSONException {
		try {
			return wrap(o.get(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public Object opt(String name) {
		return wrap(o.opt(name));
	}

	public String getString(String name) throws JSONException {
		try {
			return o.getString(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public long getLong(String name) throws JSONException {
		try {
			return o.getLong(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public int getInt(String name) throws JSONException {
		try {
			return o.getInt(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e);
		}
	}

	public boolean getBoolean(String name) throws JSONException {
		try {
			return o.getBoolean(name);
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
		return isNull(name) ? "" : o.optString(name);
	}

	public long optLong(String name) {
		return o.optLong(name);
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

	public JSONArray optJSONArray(String name) {
		org.json.JSONArray v = o.optJSONArray(name);
		return v == null ? null : new JSONArray(v);
	}

	@Override
	public String toString() {
		return o.toString();
	}
}
