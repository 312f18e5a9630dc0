// Plain stand-in for net.minidev.json.JSONArray of the json-smart library (a list of values);
// only the members the app calls. toString() gives JSON text.
package net.minidev.json;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {

    public JSONArray() {
        super();
    }

    /**
     * The element when it is a JSONObject; null when it is not or the index is out of range.
     */
    public JSONObject optJSONObject(int index) {
        Object value = index >= 0 && index < size() ? get(index) : null;
        return value instanceof JSONObject ? (JSONObject) value : null;
    }

    /**
     * The element as a Long when it is a Number or numeric String; null otherwise or when the
     * index is out of range.
     */
    public Long optLongValue(int index) {
        Object value = index >= 0 && index < size() ? get(index) : null;
        Number number = JSONValue.toNumber(value);
        return number == null ? null : number.longValue();
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        JSONValue.write(this, out);
        return out.toString();
    }
}
