package com.telvonix.sdk.pluginmgr.webview.js;

import android.net.Uri;
import android.text.TextUtils;

import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdCloseWebViewHandler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdEnvironConfigHandler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdGpkDownloadSubPkgHandler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdGpkReadFileHandler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdGpkWriteFileHandler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdHideWebViewHandler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdNotifyGameHandler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdPickImageHandler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdReadFileBase64Handler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdSetConfigHandler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdShowToastHandler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdTakePhotoHandler;
import com.telvonix.sdk.pluginmgr.webview.js.handler.CmdUploadImgHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class JsCmdHandlerMgr implements JsCallbackSender{

	private ITPFWebView mWebView;
	/**
	 * Filled once by registerHandlers from the constructor. Keys are JsCmd names, and a later put
	 * with the same key would replace the earlier handler.
	 */
	private Map<String, JsCmdHandler> mJsCmdHandlerMap;
	/**cmd url，类似 js://tpfCmd?cmd=xxx&param=yyy&callbackToken=zzz*/
	private static final String CMD_URL_SCHEME = "js";
	private static final String CMD_URL_AUTHORITY = "tpfCmd";
	private static final String CMD_URL_KEY_CMD = "cmd";
	private static final String CMD_URL_KEY_PARAM = "param";
	private static final String CMD_URL_KEY_CALLBACK_TOKEN = "callbackToken";

	
	public JsCmdHandlerMgr(ITPFWebView webView){
		mWebView = webView;
		// mWebView must be set before this call, because each handler is built with the view's
		// context.
		registerHandlers();
	}
	
	
	public boolean handlerJs(String url){
		//解析出参数
		Uri uri = Uri.parse(url);
		if((uri.getScheme() == null) || (!uri.getScheme().equals(CMD_URL_SCHEME))){
			//not js
			return false;
		}
		if((uri.getAuthority() == null) || (!uri.getAuthority().equals(CMD_URL_AUTHORITY))){
			//not cmd
			return false;
		}
		
		Map<String, String> queryParams = new HashMap<String, String>();
		Set<String> keys = uri.getQueryParameterNames();
		// getQueryParameter yields the decoded value of the first occurrence, so a repeated key
		// keeps its first value. A missing param or callbackToken stays null.
		for(String key : keys){
			String content = uri.getQueryParameter(key);
			queryParams.put(key, content);
		}
		
		String cmd = queryParams.get(CMD_URL_KEY_CMD);
		String param = queryParams.get(CMD_URL_KEY_PARAM);
		String callbackToken = queryParams.get(CMD_URL_KEY_CALLBACK_TOKEN);

		if(cmd == null){
			return false;
		}
		
		//只要是cmd url就视为已处理
		handleCmd(cmd, param, callbackToken);
		return true;
	}
	

	/**
	 * Builds a call such as javascript:__nativeJsCallback('7', 'it\'s ok', 0): the token and data
	 * are quoted strings and the code is a bare number. A null token or data comes back from
	 * escape as null, and String.format writes the text null inside the quotes.
	 */
	@Override
	public void jsCallback(String callbackToken, String strData, int code){
		//转义token和数据,避免破坏js字符串字面量
		String script = String.format("javascript:__nativeJsCallback('%s', '%s', %s)", escape(callbackToken), escape(strData), code);
		mWebView.callJs(script);
	}

	/**
	 * Backslashes are doubled first, because doing it later would double the backslashes that the
	 * quote and newline escapes have just added. Example: a'b becomes a\'b, and a line break
	 * becomes the two characters \n.
	 */
	private static String escape(String str){
		return str == null ? null : str.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}

	/** Only the page the view shows sends commands: a frame of another origin is not handled. */
	public static boolean isPageOrigin(String frameUrl, String pageUrl){
		// A null URL on either side never matches.
		if(frameUrl == null || pageUrl == null){
			return false;
		}
		Uri frame = Uri.parse(frameUrl);
		Uri page = Uri.parse(pageUrl);
		return TextUtils.equals(frame.getScheme(), page.getScheme()) && TextUtils.equals(frame.getAuthority(), page.getAuthority());
	}
	
	
	/**
	 * Each handler is created once here and reused for every matching command, and all of them
	 * share this manager as their JsCallbackSender.
	 */
	private void registerHandlers(){
		mJsCmdHandlerMap = new HashMap<String, JsCmdHandler>();
		JsCmdHandler handler = null;
		
		handler = new CmdShowToastHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.SHOW_TOAST, handler);
		
		handler = new CmdCloseWebViewHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.CLOSE_WEBVIEW, handler);

		handler = new CmdHideWebViewHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.HIDE_WEBVIEW, handler);
		
		handler = new CmdNotifyGameHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.NOTIFY_GAME, handler);
		
		handler = new CmdEnvironConfigHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.ENVIRON_CONFIG, handler);

		handler = new CmdUploadImgHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.UPLOAD_IMAGE, handler);
		
		handler = new CmdSetConfigHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.SET_CONFIG, handler);

		handler = new CmdReadFileBase64Handler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.READ_BIN_FILE_BASE64, handler);

		handler = new CmdTakePhotoHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.TAKE_PHOTO, handler);

		handler = new CmdPickImageHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.PICK_IMAGE, handler);

		//以下为GPK模式webview的js指令
		handler = new CmdGpkReadFileHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.GPK_READ_TEXT_FILE, handler);

		handler = new CmdGpkWriteFileHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.GPK_WRITE_TEXT_FILE, handler);

		handler = new CmdGpkDownloadSubPkgHandler(mWebView.getContext(), mWebView, this);
		mJsCmdHandlerMap.put(JsCmd.GPK_DOWNLOAD_SUBPKG, handler);
	}
	
	
	/**
	 * An unknown cmd returns false without sending any callback, so the page's callbackToken gets
	 * no reply. handlerJs discards this result.
	 */
	private boolean handleCmd(String cmd, String param, String callbackToken){
		
		boolean bResult = false;
		if(mJsCmdHandlerMap.containsKey(cmd)){
			bResult = mJsCmdHandlerMap.get(cmd).handler(param, callbackToken);
		}
		
		return bResult;
	}
	
}
