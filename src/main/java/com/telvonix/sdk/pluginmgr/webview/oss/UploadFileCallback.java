/*
 * Receives an upload's result code and payload, and its percentage progress.
 */
package com.telvonix.sdk.pluginmgr.webview.oss;

public interface UploadFileCallback {
    void onResult(int code, String result);

    void onProgress(int progress);
}
