/*
 * Gson-mapped, serializable holder for one read-only key taken from the JSON field configKey.
 */
package com.telvonix.sdk.pluginmgr.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Config implements Serializable {

    @SerializedName("configKey")
    private String configKey;

    public String getConfigKey() {
        return configKey;
    }
}
