/*
 * Derives three working folders under one root in the app's files dir and keeps them in static
 * fields. initPath must run before any getter is useful; the getters only return the stored
 * strings and create no folder on disk.
 */
package com.telvonix.sdk.pluginmgr.common;

import android.content.Context;

import java.io.File;

/**
 * Folders of the plugin manager under the app's files dir; each path ends with a separator.
 */
public final class PluginPathUtils {

    private static final String ROOT_DIR = "tpfplugin";

    private static String sDownloadPath;
    private static String sPluginPath;
    private static String sConfigPath;

    private PluginPathUtils() {
    }

    /**
     * Sets the paths from context's files dir.
     */
    public static void initPath(Context context) {
        // For example, a files dir of /data/user/0/pkg/files gives the root
        // /data/user/0/pkg/files/tpfplugin/ and the download path .../tpfplugin/download/. Calling
        // initPath again replaces all three paths.
        String root = context.getFilesDir().getAbsolutePath() + File.separator + ROOT_DIR + File.separator;
        sDownloadPath = root + "download" + File.separator;
        sPluginPath = root + "plugins" + File.separator;
        sConfigPath = root + "config" + File.separator;
    }

    /**
     * Where plugin packages are downloaded to; null before initPath.
     */
    public static String getDownloadPath() {
        return sDownloadPath;
    }

    /**
     * Where plugins are installed, one folder per plugin; null before initPath.
     */
    public static String getPluginPath() {
        return sPluginPath;
    }

    /**
     * Where the plugin lists are kept; null before initPath.
     */
    public static String getConfigPath() {
        return sConfigPath;
    }
}
