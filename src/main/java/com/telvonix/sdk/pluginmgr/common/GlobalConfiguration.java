/*
 * Holds the game's app id in a static field: setConfig fills it from a JSON object, and getAppId
 * reads it back.
 */
package com.telvonix.sdk.pluginmgr.common;

import com.telvonix.sdk.util.TPFLog;

import java.util.Map;

/**
 * Settings the game gives the plugin manager through setConfig, a JSON object such as
 * {"appId":"123"}.
 */
public final class GlobalConfiguration {

    private static final String TAG = "TPFGlobalConfiguration";
    private static final String KEY_APP_ID = "appId";

    private static String sAppId;

    private GlobalConfiguration() {
    }

    /**
     * False when json is not a JSON object; otherwise the values it names replace the old ones.
     */
    public static boolean setConfig(String json) {
        Map<String, String> map = JsonUtils.fromSimpleJson(json);
        if (map == null) {
            TPFLog.w(TAG, "setConfig: not a json object");
            return false;
        }
        // A config without appId keeps the earlier value, while "appId":null sets it back to null,
        // because fromSimpleJson maps JSON null to a null value.
        if (map.containsKey(KEY_APP_ID)) {
            sAppId = map.get(KEY_APP_ID);
        }
        return true;
    }

    /**
     * Null until setConfig has given an app id.
     */
    public static String getAppId() {
        return sAppId;
    }
}
