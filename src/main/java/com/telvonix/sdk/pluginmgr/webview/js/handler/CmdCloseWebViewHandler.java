/*
 * Handles the closeWebView command by dispatching a close request for the tpfpluginwebview plugin,
 * passing the page's param unchanged.
 */
package com.telvonix.sdk.pluginmgr.webview.js.handler;

import android.content.Context;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.pluginmgr.dispatcher.CmdDispatcherMgr;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandler;

/**
 * 关闭WebView
 */
public class CmdCloseWebViewHandler extends JsCmdHandler {

	public CmdCloseWebViewHandler(Context context, ITPFWebView webView, JsCallbackSender sender) {
		super(context, webView, sender);
	}

	/**
	 * Always returns true and sends no JavaScript callback, so the callbackToken is ignored. The
	 * dispatch uses the SDK context rather than mContext.
	 */
	@Override
	public boolean handler(String param, String callbackToken) {
		// closed through the dispatcher, which then drops the view it holds
		new CmdDispatcherMgr().dispatch(TPFSdk.getInstance().getContext(), "tpfpluginwebview", "tpf_plugin_webview_close", param, null);
		return true;
	}

}
