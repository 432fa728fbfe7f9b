/*
 * Static registry of Handler callbacks keyed by string; the map is created on the first put, a
 * repeated key replaces the earlier callback, and get removes the entry, so each callback is
 * returned once.
 */
package com.telvonix.sdk.pluginmgr.photo;

import android.os.Handler;

import java.util.HashMap;

public class CallbackManager {

    private static HashMap<String, Handler.Callback> cbMap;

    public static void put(String key, Handler.Callback cb) {

        if (cbMap == null) {
            cbMap = new HashMap<String, Handler.Callback>();
        }

        cbMap.put(key, cb);
    }

    public static Handler.Callback get(String key) {

        return cbMap != null ? cbMap.remove(key) : null;
    }

}
