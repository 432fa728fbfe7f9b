/*
 * Lazily made singleton that gets an IPluginDownload from TPFFacade on init and passes download,
 * pause and installApk straight through, each with its TPFSdkInfo.
 */
package com.telvonix.sdk.module;

import com.telvonix.sdk.TPFFacade;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.facade.IPluginDownload;

/**
 * Single shared entry point that forwards download calls to the IPluginDownload facade set up by
 * init.
 */
public class TPFPluginDownload {
    private static TPFPluginDownload instance;
    /**
     * Null until init runs.
     */
    private IPluginDownload facadeDownload;

    /**
     * 暂停下载
     */
    public static final String METHOD_NAME_PAUSE = "pause";
    /**
     * 下载
     */
    public static final String METHOD_NAME_DOWNLOAD = "download";
    /**
     * 安装apk
     */
    public static final String METHOD_NAME_INSTALL_APK = "installApk";

    public static TPFPluginDownload getInstance() {
        if (instance == null) {
            synchronized (TPFPluginDownload.class) {
                if (instance == null) {
                    instance = new TPFPluginDownload();
                }
            }
        }
        return instance;
    }

    private TPFPluginDownload() {

    }

    /**
     * Must run before download, pause and installApk, which use the facade without a null check.
     */
    public void init() {
        // Called from TPFSdk.onCreate(Activity). Each call swaps in a new facade made with the
        // current activity, so a call to the methods below before the first init throws
        // NullPointerException.
        facadeDownload = (IPluginDownload) TPFFacade.getInstance().initFacade(TPFFacade.TYPE_PLUGIN_DOWNLOAD);
    }

    public boolean download(TPFSdkInfo info) {
        // Passes the info on as it is; the boolean is the facade's own answer.
        return facadeDownload.download(info);
    }

    public boolean pause(TPFSdkInfo info) {
        return facadeDownload.pause(info);
    }

    public boolean installApk(TPFSdkInfo info) {
        return facadeDownload.installApk(info);
    }
}
