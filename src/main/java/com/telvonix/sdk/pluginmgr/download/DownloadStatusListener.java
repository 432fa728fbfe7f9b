/*
 * Download callbacks that each carry the plugin's TPFPluginInfo; Downloader defines its own
 * DownloaderListener, which carries untyped userData instead.
 */
package com.telvonix.sdk.pluginmgr.download;

import com.telvonix.sdk.pluginmgr.model.TPFPluginInfo;

public interface DownloadStatusListener {

    /**
     * 下载完成
     *
     * @param pluginInfo 当前下载的插件信息
     */
    void onComplete(TPFPluginInfo pluginInfo);

    /**
     * 下载异常
     *
     * @param pluginInfo   当前下载的插件信息
     * @param errorMessage 下载的异常信息
     */
    void onError(TPFPluginInfo pluginInfo, String errorMessage);

    /**
     * 下载进度
     *
     * @param pluginInfo       当前下载的插件信息
     * @param downloadProgress 当前下载的进度
     */
    void onProgress(TPFPluginInfo pluginInfo, Integer downloadProgress);
}
