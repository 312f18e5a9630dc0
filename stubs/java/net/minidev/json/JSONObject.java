// Plain stand-in for net.minidev.json.JSONObject of the json-smart library (a String-keyed map);
// only the members the app calls. toString() gives JSON text.
package net.minidev.json;

import java.util.HashMap;

public class JSONObject extends HashMap<String, Object> {

    public JSONObject() {
        super();
    }

    /**
     * Puts the value only when it is not null; returns this object for chaining.
     */
    public JSONObject optPut(String key, Object value) {
        if (value != null) {
            put(key, value);
        }
        return this;
    }

    /**
     * The value as text (toString), or null when the key is missing or holds null.
     */
    public String getAsString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    /**
     * A Number as it is or a numeric String parsed; null otherwise.
     */
    public Number getAsNumber(String key) {
        return JSONValue.toNumber(get(key));
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    /**
     * A Number or numeric String as int; defaultValue when missing or not numeric.
     */
    public int optInt(String key, int defaultValue) {
        Number number = JSONValue.toNumber(get(key));
        return number == null ? defaultValue : number.intValue();
    }

    /**
     * A Number or numeric String as long; 0 when missing or not numeric.
     */
    public long optLong(String key) {
        Number number = JSONValue.toNumber(get(key));
        return number == null ? 0L : number.longValue();
    }

    /**
     * The value as text, or "" when the key is missing or holds null.
     */
    public String optString(String key) {
        Object value = get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * The value when it is a JSONArray, null otherwise.
     */
    public JSONArray optJSONArray(String key) {
        Object value = get(key);
        return value instanceof JSONArray ? (JSONArray) value : null;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        JSONValue.write(this, out);
        return out.toString();
    }
}
