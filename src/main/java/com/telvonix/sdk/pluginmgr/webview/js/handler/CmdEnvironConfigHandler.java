/*
 * Answers the environmentConfig command with the SDK's environment configuration string.
 */
package com.telvonix.sdk.pluginmgr.webview.js.handler;

import android.content.Context;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.pluginmgr.common.JsCallbackCode;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandler;

/**
 * 获取环境参数
 */
public class CmdEnvironConfigHandler extends JsCmdHandler {

	public CmdEnvironConfigHandler(Context context, ITPFWebView webView, JsCallbackSender sender) {
		super(context, webView, sender);
	}
	

	/**
	 * The reply is sent synchronously on the calling thread with the SUCCESS code. The param is
	 * ignored, and the manager escapes the string before it reaches the page.
	 */
	@Override
	public boolean handler(String param, String callbackToken) {

		mJsCallbackSender.jsCallback(callbackToken, TPFSdk.getInstance().getEnvironmentConfig(), JsCallbackCode.SUCCESS.getCode());

		return true;
	}

}
