/*
 * Handles the take-photo JS command by passing the callback sender and token to the shared
 * TPFPluginPhoto singleton, which reports the photo to the page; the parameter string is not read.
 */
package com.telvonix.sdk.pluginmgr.webview.js.handler;

import android.content.Context;

import com.telvonix.sdk.pluginmgr.core.TPFPluginPhoto;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandler;

public class CmdTakePhotoHandler extends JsCmdHandler {

    public CmdTakePhotoHandler(Context context, ITPFWebView webView, JsCallbackSender jsCallbackSender) {
        super(context, webView, jsCallbackSender);
    }

    @Override
    public boolean handler(final String paramsStr, String callbackToken) {
        // The boolean from commonCall is this handler's own result.
        return TPFPluginPhoto.getInstance().commonCall(TPFPluginPhoto.CMD_TAKE_PHOTO, mJsCallbackSender, callbackToken);
    }
}
