package com.telvonix.sdk.pluginmgr.webview.oss;

public interface UploadFileCallback {
    void onResult(int code, String startUploadResult);

    void onProgress(int progress);
}
