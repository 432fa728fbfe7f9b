/*
 * Stores a configuration object sent by the page under its configKey in the shared static
 * CmdDispatcherWeb.configMap, where other code can look it up. Only the oss_config key is
 * recognised, and its object is parsed from the same JSON that carries configKey.
 */
package com.telvonix.sdk.pluginmgr.webview.js.handler;

import android.content.Context;

import com.telvonix.sdk.pluginmgr.common.JsCallbackCode;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.dispatcher.CmdDispatcherWeb;
import com.telvonix.sdk.pluginmgr.model.Config;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandler;
import com.telvonix.sdk.pluginmgr.webview.oss.OssConfig;
import com.telvonix.sdk.util.TPFLog;

import java.util.Map;

/**
 * 配置信息
 */
public class CmdSetConfigHandler extends JsCmdHandler {
    private static final String TAG = CmdSetConfigHandler.class.getSimpleName();

    public CmdSetConfigHandler(Context context, ITPFWebView webView, JsCallbackSender jsCallbackSender) {
        super(context, webView, jsCallbackSender);
    }

    @Override
    public boolean handler(final String paramsStr, String callbackToken) {
        TPFLog.d(TAG, "setConfig: " + paramsStr);
        Map<String, String> paramsMap = JsonUtils.fromSimpleJson(paramsStr);
        if (paramsMap != null && paramsMap.containsKey("configKey")) {
            String configKey = paramsMap.get("configKey");

            Config config = null;
            // Any other configKey leaves config null, which is answered with FAIL.
            switch (configKey) {
                case "oss_config":
                    config = JsonUtils.fromJson(paramsStr, OssConfig.class);
                    break;
            }

            if (config == null) {
                mJsCallbackSender.jsCallback(callbackToken, "", JsCallbackCode.FAIL.getCode());
            } else {
                TPFLog.d(TAG, config.toString());
                // A second call with the same key replaces the earlier object.
                CmdDispatcherWeb.configMap.put(configKey, config);
                mJsCallbackSender.jsCallback(callbackToken, "", JsCallbackCode.SUCCESS.getCode());
            }
        } else {
            TPFLog.e(TAG, "Config missing key: configKey");
            mJsCallbackSender.jsCallback(callbackToken, "", JsCallbackCode.FAIL.getCode());
        }

        // Returns true in every branch; success or failure reaches the page only through the
        // callback code.
        return true;
    }
}
