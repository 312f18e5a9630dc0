// Plain stand-in for net.minidev.json.JSONValue of the json-smart library; only what the app
// calls. Parsing is handed on to Android's org.json and converted into JSONObject / JSONArray.
package net.minidev.json;

import org.json.JSONException;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

public class JSONValue {

    /**
     * Parses UTF-8 bytes. Gives null for null bytes, invalid JSON, or JSON that is not an object.
     */
    public static JSONObject optParseJSONObject(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        try {
            Object value = convert(new JSONTokener(text).nextValue());
            return value instanceof JSONObject ? (JSONObject) value : null;
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Turns org.json values into JSONObject / JSONArray, recursively; JSONObject.NULL becomes null.
     * Numbers and strings stay as org.json gives them.
     */
    static Object convert(Object value) throws JSONException {
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject source = (org.json.JSONObject) value;
            JSONObject target = new JSONObject();
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                target.put(key, convert(source.get(key)));
            }
            return target;
        }
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray source = (org.json.JSONArray) value;
            JSONArray target = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                target.add(convert(source.get(i)));
            }
            return target;
        }
        if (value == org.json.JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * Writes a value as JSON text: maps as objects, iterables as arrays, strings quoted.
     */
    static void write(Object value, StringBuilder out) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                out.append(org.json.JSONObject.quote(String.valueOf(entry.getKey())));
                out.append(':');
                write(entry.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof Iterable) {
            out.append('[');
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                write(item, out);
            }
            out.append(']');
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            out.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value.toString());
        } else {
            out.append(org.json.JSONObject.quote(value.toString()));
        }
    }

    /**
     * A Number as it is, a numeric String parsed, anything else null.
     */
    static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                // not a whole number, try a decimal below
            }
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
