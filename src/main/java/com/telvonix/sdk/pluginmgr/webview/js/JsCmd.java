package com.telvonix.sdk.pluginmgr.webview.js;

/**
 * 约定的Js cmd字符串列表
 *
 */
final class JsCmd {
   
	
	/**显示弹出消息*/
	final static String SHOW_TOAST = "showToast";
	
	/**关闭当前webview*/
	final static String CLOSE_WEBVIEW = "closeWebView";
	
	/**隐藏当前webview*/
	final static String HIDE_WEBVIEW = "hideWebView";
	
	/**通知游戏*/
	final static String NOTIFY_GAME = "notifyGame";
	
	/**获取环境参数*/
	final static String ENVIRON_CONFIG = "environmentConfig";
	
	/**上传图片*/
	final static String UPLOAD_IMAGE = "uploadImage";

	/**设置Config值*/
	final static String SET_CONFIG = "setConfig";

	/**读取bin文件内容(base64)*/
	final static String READ_BIN_FILE_BASE64 = "readBinFileBase64";

	/**调用摄像拍照*/
	final static String TAKE_PHOTO = "takePhoto";

	/**调用相册选择图片*/
	final static String PICK_IMAGE = "pickImage";

	//以下为GPK模式webview的js指令
	/**读取一个文本文件(沙盒续路径)*/
	final static String GPK_READ_TEXT_FILE = "readTextFile";

	/**写入一个文本文件(沙盒续路径)*/
	final static String GPK_WRITE_TEXT_FILE = "writeTextFile";

	/**下载GPK子包(指定续路径)*/
	final static String GPK_DOWNLOAD_SUBPKG = "downloadGPKSubPkg";

}
