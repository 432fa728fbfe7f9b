/*
 * Binds each message key constant to a fixed string name, returned by getKey.
 */
package com.telvonix.sdk.pluginmgr.model;

public enum TPFMessageKey {

    ERR_CODE("ErrorCode"),

    DOWNLOAD_PATH("DownloadPath"),

    PLUGIN_INFO("PluginInfo");

    private final String mKey;


    TPFMessageKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }
}
