/*
 * Base for command handlers: the constructor stores the context, view and callback sender, and
 * handler(param, callbackToken) runs one command and answers through the sender under that token.
 */
package com.telvonix.sdk.pluginmgr.webview.js;

import android.content.Context;

import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;

public abstract class JsCmdHandler {

	protected Context mContext;
	protected ITPFWebView mWebView;
	protected JsCallbackSender mJsCallbackSender;
	
	public JsCmdHandler(Context context, ITPFWebView webView, JsCallbackSender sender){
		mContext = context;
		mWebView = webView;
		mJsCallbackSender = sender;
	}
	
	public abstract boolean handler(String param, String callbackToken);
}
