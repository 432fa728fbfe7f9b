/*
 * Wraps one shared gson instance for writing and reading JSON. toJson and the two fromJson
 * overloads use it directly, and every parse exception is caught so that callers get null.
 * fromSimpleJson flattens the top level of an object into a string map and re-serialises nested
 * values with the same instance.
 */
package com.telvonix.sdk.pluginmgr.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvonix.sdk.util.TPFLog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * JSON helpers on gson; parsing answers null instead of throwing on bad input.
 */
public final class JsonUtils {

    private static final String TAG = "TPFJsonUtils";

    /**
     * HTML escaping is off, so characters such as <, >, & and = are written as themselves instead
     * of as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private JsonUtils() {
    }

    public static String toJson(Object obj) {
        return GSON.toJson(obj);
    }

    /**
     * Null for null, empty or malformed json.
     */
    public static <T> T fromJson(String json, Type type) {
        try {
            // The catch covers syntax errors and type mismatches as well, such as an object where
            // an array was expected.
            return GSON.fromJson(json, type);
        } catch (Exception e) {
            TPFLog.e(TAG, "fromJson error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Null for null, empty or malformed json.
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            TPFLog.e(TAG, "fromJson error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads the top level of a JSON object into a map: strings and numbers as their text, nested
     * objects and arrays as their JSON, null values as null. Null when json is not a JSON object.
     */
    public static Map<String, String> fromSimpleJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            // parseString throws on malformed text, which the catch turns into null. A bare value
            // such as 5 parses but is not an object, so the check below returns null for it.
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                return null;
            }
            JsonObject object = element.getAsJsonObject();
            Map<String, String> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonNull()) {
                    map.put(entry.getKey(), null);
                } else if (value.isJsonPrimitive()) {
                    // getAsString keeps numbers in their parsed text form, so 1.50 stays "1.50",
                    // and booleans become "true" or "false".
                    map.put(entry.getKey(), value.getAsString());
                } else {
                    // Nested values become compact JSON; for example, {"a":[1, 2]} maps "a" to
                    // "[1,2]".
                    map.put(entry.getKey(), GSON.toJson(value));
                }
            }
            return map;
        } catch (Exception e) {
            TPFLog.e(TAG, "fromSimpleJson error: " + e.getMessage());
            return null;
        }
    }
}
