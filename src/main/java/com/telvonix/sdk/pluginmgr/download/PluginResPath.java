/*
 * Holds the SDK's download, plugin and config directories as static state and builds file paths
 * from them. initPath must run before any getter, or the concatenations start with "null".
 */
package com.telvonix.sdk.pluginmgr.download;

import com.telvonix.sdk.pluginmgr.common.PluginPathUtils;
import com.telvonix.sdk.pluginmgr.core.ModuleProvider;
import com.telvonix.sdk.pluginmgr.core.PluginInventoryMgr;
import com.telvonix.sdk.pluginmgr.model.TPFPluginInfo;
import com.telvonix.sdk.util.FileIOUtils;

import java.util.Map;

public class PluginResPath {
    public static final String CONFIG_INSTALLED_PLUGIN = "config_installed_plugin.json";
    public static final String CONFIG_PLUGIN = "config_plugin.json";

    private static String downloadPath;
    private static String pluginPath;
    private static String configPath;

    /**
     * Creates the three directories so later writes into them have a parent.
     */
    public static void initPath() {
        downloadPath = PluginPathUtils.getDownloadPath();
        pluginPath = PluginPathUtils.getPluginPath();
        configPath = PluginPathUtils.getConfigPath();
        FileIOUtils.createDir(downloadPath);
        FileIOUtils.createDir(pluginPath);
        FileIOUtils.createDir(configPath);
    }

    public static String getDownloadPath() {
        return downloadPath;
    }

    /**
     * Plain concatenation with no separator, so it names the file the download task writes only if
     * downloadPath ends with one.
     */
    public static String getDownloadPluginFile(String name) {
        return downloadPath + name;
    }

    public static String getUnzipPluginTempPath(String name) {
        return getPluginPath(name) + "_temp";
    }

    /**
     * Uses the version the inventory holds for name, so name must be known there; for name "chat"
     * with versionCode 3 the result is pluginPath + "chat/3".
     */
    public static String getPluginPath(String name) {
        PluginInventoryMgr pluginInventoryMgr = ModuleProvider.getModule(PluginInventoryMgr.class);
        TPFPluginInfo pluginInfo = pluginInventoryMgr.getTPFPluginInfo(name);
        return pluginPath + name + "/" + pluginInfo.getVersionCode();
    }

    /**
     * Uses the installed version instead, which can differ from getPluginPath's; returns null when
     * name is not installed.
     */
    public static String getInstalledPluginPath(String name) {
        PluginInventoryMgr pluginInventoryMgr = ModuleProvider.getModule(PluginInventoryMgr.class);
        Map<String, TPFPluginInfo> map = pluginInventoryMgr.getInstalledTPFPluginInfoList();
        if (map.containsKey(name)) {
            TPFPluginInfo pluginInfo = map.get(name);
            return pluginPath + name + "/" + pluginInfo.getVersionCode();
        }

        return null;
    }

    public static String getConfigPath(String name) {
        return configPath + name;
    }

    /**
     * These return suffixes with a leading slash, meant to be appended to a plugin directory.
     */
    public static String getPluginStartPage() {
        return "/index.html";
    }

    public static String getManifest() {
        return "/manifest.json";
    }

    public static String getPreload() {
        return "/preload.html";
    }
}
