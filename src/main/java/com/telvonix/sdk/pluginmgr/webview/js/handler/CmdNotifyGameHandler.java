/*
 * Forwards a notifyGame command from the page to the SDK's plugin notification, tagged with the
 * webview plugin name.
 */
package com.telvonix.sdk.pluginmgr.webview.js.handler;

import android.content.Context;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知游戏
 */
public class CmdNotifyGameHandler extends JsCmdHandler {

	public CmdNotifyGameHandler(Context context, ITPFWebView webView, JsCallbackSender sender) {
		super(context, webView, sender);
	}
	

	/**
	 * The page's param is passed unparsed as the extra value of a two-entry JSON object. No
	 * JavaScript callback is sent, and the token is ignored.
	 */
	@Override
	public boolean handler(String param, String callbackToken) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("pluginName", "tpfpluginwebview");
		params.put("extra", param);
		String strParam = JsonUtils.toJson(params);
		TPFSdk.getInstance().onPluginNotify(strParam);
		return true;
	}

}
