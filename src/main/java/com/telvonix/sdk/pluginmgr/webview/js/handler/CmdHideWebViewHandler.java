/*
 * Handles hideWebView by asking the view to hide itself.
 */
package com.telvonix.sdk.pluginmgr.webview.js.handler;

import android.content.Context;

import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandler;

/**
 * 隐藏WebView
 */
public class CmdHideWebViewHandler extends JsCmdHandler {

	public CmdHideWebViewHandler(Context context, ITPFWebView webView, JsCallbackSender sender) {
		super(context, webView, sender);
	}

	/**
	 * Always returns true. Both param and callbackToken are ignored, so the page receives no
	 * callback.
	 */
	@Override
	public boolean handler(String param, String callbackToken) {
		mWebView.setVisible("hide");
		return true;
	}

}
