/*
 * Holds string parameters in insertion order and converts them to and from JSON text and Java
 * maps. Values are looked up by exact key, and getInt parses on each read rather than storing
 * numbers.
 */
package com.telvonix.sdk.define;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SDK 参数对象：字符串键值表，可由 JSON 或 Map 构造，并可转回 JSON。
 */
public class TPFSdkInfo {

    /**
     * Keeps keys in the order they were put. A value can be null through put; getString then looks
     * the same as for an absent key, but contains still reports the key.
     */
    private final Map<String, String> mData = new LinkedHashMap<>();

    public TPFSdkInfo() {
    }

    /**
     * Reads every top-level key of a JSON object; non-string values are kept as their text.
     * A null, empty or unparsable string gives an empty info.
     */
    public TPFSdkInfo(String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.opt(key);
                // JSON nulls are skipped, so {"a":null} leaves no key a. A nested object or array
                // is stored as its JSON text.
                if (value != null && value != JSONObject.NULL) {
                    mData.put(key, String.valueOf(value));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the map; a null map gives an empty info.
     */
    public TPFSdkInfo(Map<String, String> map) {
        if (map != null) {
            mData.putAll(map);
        }
    }

    /**
     * @return the value, or null if the key is absent
     */
    public String getString(String key) {
        return mData.get(key);
    }

    /**
     * @return the value parsed as an integer, or null if the key is absent
     */
    public Integer getInt(String key) {
        String value = mData.get(key);
        if (value == null) {
            return null;
        }
        // Trims before parsing, so " 7 " gives 7; non-numeric text such as "7a" makes
        // Integer.valueOf throw NumberFormatException to the caller.
        return Integer.valueOf(value.trim());
    }

    public void put(String key, String value) {
        mData.put(key, value);
    }

    public boolean contains(String key) {
        return mData.containsKey(key);
    }

    public String toJson() {
        JSONObject object = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : mData.entrySet()) {
                // A null value goes out as JSON null. If put throws, the remaining entries are
                // skipped and the object built so far is returned.
                object.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
