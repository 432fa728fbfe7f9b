/*
 * Resolves the plugin-resource service URL from the SDK's environment config, falling back to a
 * fixed default when the config does not supply one.
 */
package com.telvonix.sdk.pluginmgr.common;

import android.text.TextUtils;

import com.telvonix.sdk.TPFSdk;

import java.util.Map;

/**
 * Addresses of the plugin services.
 */
public final class PluginConfig {

    /**
     * Key of the plugin-resource service URL in the SDK's environment config (tpfSdk_Env.cfg).
     */
    public static final String KEY_PLUGIN_RES_URL = "pluginResUrl";

    /**
     * Used when the environment config names no plugin-resource service.
     */
    private static final String DEFAULT_PLUGIN_RES_URL = "https://plugin-res.invalid/plugin/list";

    private PluginConfig() {
    }

    /**
     * The plugin-resource service URL, read from the environment config at each call so a config
     * set at run time takes effect; the default otherwise.
     */
    public static String getWebPluginResUrl() {
        Object env = TPFSdk.getInstance().getEnvironmentConfig();
        if (env != null) {
            // The environment object is read through toString as a JSON object. If it is not one,
            // or its pluginResUrl is missing, null or empty, the method falls through to the
            // default.
            Map<String, String> map = JsonUtils.fromSimpleJson(env.toString());
            if (map != null && !TextUtils.isEmpty(map.get(KEY_PLUGIN_RES_URL))) {
                return map.get(KEY_PLUGIN_RES_URL);
            }
        }
        return DEFAULT_PLUGIN_RES_URL;
    }
}
