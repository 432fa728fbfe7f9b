/*
 * Contract for one running download: query its progress, cancel it, and register a status
 * listener.
 */
package com.telvonix.sdk.pluginmgr.download;

public interface DownloadHandler {

    int getDownloadProgress();

    void cancelDownload();

    void registerListener(DownloadStatusListener listener);

}
