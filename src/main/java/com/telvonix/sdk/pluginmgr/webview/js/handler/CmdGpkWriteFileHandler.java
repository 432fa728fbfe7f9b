/*
 * Takes Base64 text from the page, decodes it to bytes and writes them into a file inside the open
 * GPK's sandbox, creating the file if needed. handler checks the path and creates the file on the
 * calling thread, so those failures are answered at once. Decoding and writing run on a worker
 * thread, and the result is posted to the main thread under the caller's token.
 */
package com.telvonix.sdk.pluginmgr.webview.js.handler;

import android.content.Context;
import android.util.Base64;

import com.telvonix.sdk.pluginmgr.common.JsCallbackCode;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.core.TPFPluginManager;
import com.telvonix.sdk.pluginmgr.dispatcher.CmdDispatcherWeb;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandler;
import com.telvonix.sdk.util.TPFLog;
import com.telvonix.sdk.util.ThreadUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * 写本地文件(沙盒路径)
 * param:
 * {
 * "file":"a/b.txt",//沙盒路径，起始位置为沙盒根路径
 * "text":"xxxxxxxxxx"//文件内容(base64)
 * }
 * callback:"ok"/"exception"
 */
public class CmdGpkWriteFileHandler extends JsCmdHandler {

	private static final String TAG = "TPF_GpkWriteFile";


	public CmdGpkWriteFileHandler(Context context, ITPFWebView webView, JsCallbackSender sender) {
		super(context, webView, sender);
	}

	@Override
	public boolean handler(String param, String callbackToken) {
		//解析参数
		Map<String, String> map = JsonUtils.fromSimpleJson(param);
		// Both file and text are required. A missing one replies with empty data and FAIL and
		// returns false, while later failures return true.
		if(map == null || !map.containsKey("file") || !map.containsKey("text")){
			//无可操作参数
			TPFLog.e(TAG, "missing key: file or text");
			mJsCallbackSender.jsCallback(callbackToken, "", JsCallbackCode.FAIL.getCode());
			return false;
		}

		String openedGpk = CmdDispatcherWeb.getInstance().getOpenedGpk();
		String sandbox = TPFPluginManager.getInstance().getSandboxPath(openedGpk);
		if(sandbox == null){
			//沙盒路径不存在
			mJsCallbackSender.jsCallback(callbackToken, "file_is_null", JsCallbackCode.FILE_NOT_EXIST.getCode());
			return true;
		}
		String path = sandbox + "/" + map.get("file");
		String text = map.get("text");
		final File file = new File(path);
		// A path outside the sandbox, such as ../x, is answered with empty data and
		// FILE_NOT_EXIST.
		if(!isInSandbox(sandbox, file)){
			mJsCallbackSender.jsCallback(callbackToken, "", JsCallbackCode.FILE_NOT_EXIST.getCode());
			return true;
		}
		if(!file.exists()){
			//文件不存在，创建之
			try {
				// createNewFile makes no parent folders, so a path like a/b.txt fails here with
				// FILE_NOT_EXIST when a does not exist yet.
				file.createNewFile();
			} catch (Exception e) {
				mJsCallbackSender.jsCallback(callbackToken, "", JsCallbackCode.FILE_NOT_EXIST.getCode());
				return true;
			}  
		}

		ThreadUtils.doInWorkThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Invalid Base64 makes decode throw, which is caught below and answered with
					// exception.
					byte[] buffer = Base64.decode(text, Base64.NO_WRAP);
					// The stream is opened without append, which truncates the file, so any
					// existing content is fully replaced.
					try (FileOutputStream fos = new FileOutputStream (file);
						 DataOutputStream dos = new DataOutputStream(fos)) {
						dos.write(buffer);
						dos.flush();
						fos.flush();
					}

					//回到主线程处理
					ThreadUtils.doInMainThread(new Runnable(){
						@Override
						public void run() {
							mJsCallbackSender.jsCallback(callbackToken, "ok", JsCallbackCode.SUCCESS.getCode());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					//文件写入异常
					TPFLog.e(TAG, "write file error");
					ThreadUtils.doInMainThread(new Runnable(){
						@Override
						public void run() {
							mJsCallbackSender.jsCallback(callbackToken, "exception", JsCallbackCode.FAIL.getCode());
						}
					});
				}
			}
		});

		return true;
	}

	/**
	 * The same strict rule as in the read handler: the canonical path must start with the sandbox
	 * plus a separator. So the sandbox folder itself is refused, and an IOException counts as
	 * outside.
	 */
	private static boolean isInSandbox(String sandbox, File file) {
		try {
			String base = new File(sandbox).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return file.getCanonicalPath().startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

}
