/*
 * Starts an image upload through OssWrapper with the page's raw parameter string and relays the
 * final code and result string unchanged to the JS callback.
 */
package com.telvonix.sdk.pluginmgr.webview.js.handler;

import android.content.Context;

import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandler;
import com.telvonix.sdk.pluginmgr.webview.oss.OssWrapper;
import com.telvonix.sdk.pluginmgr.webview.oss.UploadFileCallback;
import com.telvonix.sdk.util.TPFLog;

/**
 * 上传图片
 */
public class CmdUploadImgHandler extends JsCmdHandler {
    private static final String TAG = "TPF_UploadImg";

    public CmdUploadImgHandler(Context context, ITPFWebView webView, JsCallbackSender jsCallbackSender) {
        super(context, webView, jsCallbackSender);
    }

    @Override
    public boolean handler(final String paramsStr, final String callbackToken) {
        OssWrapper.uploadFile(paramsStr, new UploadFileCallback() {
            @Override
            public void onResult(int code, String result) {
                TPFLog.d(TAG, "code: " + code + "param: " + result);
                mJsCallbackSender.jsCallback(callbackToken, result, code);
            }

            @Override
            public void onProgress(int progress) {

            }
        });
        // Returns true as soon as the upload is started; the outcome arrives later through
        // onResult.
        return true;
    }
}
