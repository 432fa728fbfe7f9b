/*
 * Downloads a zip for a subpackage, checks it against the given md5 and unpacks it inside the
 * sandbox of the GPK that is currently open. handler validates the parameters and target paths on
 * the calling thread, then starts the download on a worker thread. The listener checks, replaces
 * and unzips the package, and each result is posted back to the main thread as a JavaScript
 * callback under the caller's token. DownloadInfo carries the per-request state through the
 * downloader's userData to the listener.
 */
package com.telvonix.sdk.pluginmgr.webview.js.handler;

import android.content.Context;

import com.telvonix.sdk.pluginmgr.common.JsCallbackCode;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.core.TPFPluginManager;
import com.telvonix.sdk.pluginmgr.dispatcher.CmdDispatcherWeb;
import com.telvonix.sdk.pluginmgr.download.Downloader;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandler;
import com.telvonix.sdk.util.FileIOUtils;
import com.telvonix.sdk.util.TPFLog;
import com.telvonix.sdk.util.ThreadUtils;
import com.telvonix.sdk.util.UnzipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 下载一个GPK子包,仅在GPK中加载的Webview才有此
 * param:
 * {
 * "url":"https://xxxx.zip",     子包的下载路径
 * "md5":"FDSDJKEUISFDYUSFDOD",  子包的md5，下载完成后用来校验文件，同时下载到本地时的文件名也是它
 * "path":"up_res",              下载到本地时要放到的路径
 * "subpkg":"map_td"             下载的子包的名字
 * }
 */
public class CmdGpkDownloadSubPkgHandler extends JsCmdHandler {

	private static final String TAG = "TPF_GpkDownloadSubPkg";

	public CmdGpkDownloadSubPkgHandler(Context context, ITPFWebView webView, JsCallbackSender sender) {
		super(context, webView, sender);
	}

	@Override
	public boolean handler(String param, String callbackToken) {
		//解析参数
		Map<String, String> map = JsonUtils.fromSimpleJson(param);
		// All four keys are required. A missing one gets an empty FAIL reply and a return of
		// false, while every later failure returns true.
		if(map == null || !map.containsKey("url") || !map.containsKey("md5") || !map.containsKey("path") || !map.containsKey("subpkg")){
			//无可操作参数
			TPFLog.e(TAG, "missing key: url,md5,path or subpkg");
			mJsCallbackSender.jsCallback(callbackToken, "", JsCallbackCode.FAIL.getCode());
			return false;
		}

		final String url = map.get("url");
		final String md5 = map.get("md5");

		String openedGpk = CmdDispatcherWeb.getInstance().getOpenedGpk();
		String sandbox = TPFPluginManager.getInstance().getSandboxPath(openedGpk);
		// A null or missing sandbox directory means no usable GPK is open.
		if(sandbox == null || !FileIOUtils.isDirExists(sandbox)){
			//打开的GPK为null,或者沙盒路径不存在
			mJsCallbackSender.jsCallback(callbackToken, "sandbox_path_error", JsCallbackCode.FAIL.getCode());
			return true;
		}
		// The paths are joined as text and resolved afterwards by isInSandbox. Example: path
		// up_res and subpkg map_td give <sandbox>/up_res/map_td.
		final String desDir = sandbox + "/" + map.get("path");
		final String desPath = desDir + "/" + map.get("subpkg");
		//子包目录须在沙盒之内,不能是沙盒本身(解压前会删除它)
		if(!isInSandbox(sandbox, new File(desDir)) || !isInSandbox(sandbox, new File(desPath)) || isInSandbox(desPath, new File(sandbox))){
			// Rejected examples: path ../x leaves the sandbox, and path a with subpkg .. resolves
			// to the sandbox itself, which the later deleteDir would wipe.
			mJsCallbackSender.jsCallback(callbackToken, "sandbox_path_error", JsCallbackCode.FAIL.getCode());
			return true;
		}
		// Only the parent folder is created here. desPath itself is deleted and then refilled by
		// the unzip in onComplete.
		if(!FileIOUtils.isDirExists(desDir)){
			FileIOUtils.createDir(desDir);
		}
		// DownloadInfo is filled before the worker starts. tempPath is added once the downloader
		// exists.
		final DownloadInfo info = new DownloadInfo();
		info.md5 = md5;
		info.desPath = desPath;
		info.callbackToken = callbackToken;
		info.jscallbackSender = mJsCallbackSender;

		ThreadUtils.doInWorkThread(new Runnable() {
			@Override
			public void run() {

				// Only exceptions thrown while this block runs, such as when creating or starting
				// the downloader, are caught below and reported as exception with FAIL.
				try {
					//以md5作为下载的临时文件名
					Downloader dl = Downloader.createDefaultDownloader(url, md5);
					//记录下载的信息
					info.tempPath = dl.tempPath;
					// The listener reads its state back from userData rather than from the
					// enclosing handler.
					dl.userData = info;
					//注册回调
					dl.registerListener(new Downloader.DownloaderListener() {

						@Override
						public void onProgress(Object userData, int progress) {
							// nothing now
						}

						@Override
						public void onError(Object userData, final String msg) {
							// Any downloader error is forwarded to the page on the main thread,
							// with its message as the data and the FAIL code.
							final DownloadInfo info = (DownloadInfo)userData;
							ThreadUtils.doInMainThread(new Runnable(){
								@Override
								public void run() {
									TPFLog.e(TAG, "download err="+msg);
									info.jscallbackSender.jsCallback(info.callbackToken, msg, JsCallbackCode.FAIL.getCode());
								}
							});
						}

						@Override
						public void onComplete(Object userData) {
							final DownloadInfo info = (DownloadInfo)userData;
							TPFLog.i(TAG, "download ok,name:" + info.md5);
							//检查md5
							String filePath = info.tempPath + "/" + md5;
							String fmd5 = FileIOUtils.getFileMd5(filePath);
							// Case is ignored, so an uppercase md5 in param matches a lowercase
							// digest.
							if(!fmd5.equalsIgnoreCase(info.md5)){
								//md5 error!
								ThreadUtils.doInMainThread(new Runnable(){
									@Override
									public void run() {
										TPFLog.e(TAG, "md5_error");
										info.jscallbackSender.jsCallback(info.callbackToken, "md5_error", JsCallbackCode.FAIL.getCode());
									}
								});

							}else{
								//删除旧的文件夹
								FileIOUtils.deleteDir(info.desPath);
								//解压到子包指定的位置
								boolean bUnzipOk = UnzipUtils.unZipFileTo(filePath, info.desPath);
								// The zip is deleted whether or not unzipping worked. The old
								// subpackage folder was cleared just before unzipping so that
								// earlier files do not mix with new ones, which means a failed
								// unzip leaves neither the old nor the new contents.
								FileIOUtils.deleteFile(filePath);
								if(!bUnzipOk){
									//unzip err
									ThreadUtils.doInMainThread(new Runnable(){
										@Override
										public void run() {
											TPFLog.e(TAG, "unzip_error");
											info.jscallbackSender.jsCallback(info.callbackToken, "unzip_error", JsCallbackCode.FAIL.getCode());
										}
									});
								}else{
									//完成!
									ThreadUtils.doInMainThread(new Runnable(){
										@Override
										public void run() {
											TPFLog.i(TAG, "ok");
											// Success is reported with the data ok and a literal
											// code of 0.
											info.jscallbackSender.jsCallback(info.callbackToken, "ok", 0);
										}
									});
								}
							}
						}
					});
					//启动下载
					dl.start();
				} catch (Exception e) {
					//下载初始化出错
					ThreadUtils.doInMainThread(new Runnable(){
						@Override
						public void run() {
							TPFLog.e(TAG, "exception");
							info.jscallbackSender.jsCallback(info.callbackToken, "exception", JsCallbackCode.FAIL.getCode());
						}
					});
				}

			}
		});

		return true;
	}

	/**
	 * Canonical paths resolve .. and symbolic links before the comparison. The file counts as
	 * inside when it equals the base or starts with the base plus a separator, so /data/sb2/x is
	 * outside /data/sb. Unlike in the read and write handlers, the base itself counts as inside.
	 * An IOException counts as outside.
	 */
	private static boolean isInSandbox(String sandbox, File file) {
		try {
			String base = new File(sandbox).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			String target = file.getCanonicalPath();
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Per-download state handed to the downloader as userData. The listener casts it back to send
	 * its reply.
	 */
	public class DownloadInfo{
		public String md5;
		public String desPath;
		public String tempPath;
		public String callbackToken;
		public JsCallbackSender jscallbackSender;
	}

}
