/*
 * Sends a handler's reply, with its data and result code, to the page's callback token.
 */
package com.telvonix.sdk.pluginmgr.webview.js;

public interface JsCallbackSender {

	void jsCallback(String callbackToken, String strData, int code);
	
}
