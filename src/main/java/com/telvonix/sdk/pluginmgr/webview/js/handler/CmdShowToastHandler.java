/*
 * Shows an Android toast with the page's message and duration; no JS callback is sent, and the
 * boolean result alone reports whether the toast was shown.
 */
package com.telvonix.sdk.pluginmgr.webview.js.handler;

import android.content.Context;
import android.widget.Toast;

import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandler;

import java.util.Map;

/**
 * 展示 Toast 提示框
 */
public class CmdShowToastHandler extends JsCmdHandler {
    public CmdShowToastHandler(Context context, ITPFWebView webView, JsCallbackSender jsCallbackSender) {
        super(context, webView, jsCallbackSender);
    }

    @Override
    public boolean handler(final String paramsStr, String callbackToken) {
        boolean result = false;
        Map<String, String> paramsMap = JsonUtils.fromSimpleJson(paramsStr);
        if (paramsMap != null) {
            try {
                String msg = paramsMap.get("message");
                String dur = paramsMap.get("duration");
                // The duration string is parsed and passed straight through as the Toast duration,
                // so 0 and 1 match LENGTH_SHORT and LENGTH_LONG; a missing or non-numeric duration
                // throws, is caught below, and leaves the result false.
                Toast.makeText(mContext, msg, Integer.parseInt(dur)).show();
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
