/*
 * Reads a file named by the page's path parameter and returns its whole content to the JS callback
 * as Base64. The path is checked on the calling thread, the bytes are read and encoded on a worker
 * thread, and each callback from that work is posted back on the main thread. A missing or refused
 * file gets FILE_NOT_EXIST, while a read failure or a missing key gets FAIL.
 */
package com.telvonix.sdk.pluginmgr.webview.js.handler;

import android.content.Context;
import android.util.Base64;

import com.telvonix.sdk.pluginmgr.common.JsCallbackCode;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.common.PluginPathUtils;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandler;
import com.telvonix.sdk.util.TPFLog;
import com.telvonix.sdk.util.ThreadUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * 读取文件
 */
public class CmdReadFileBase64Handler extends JsCmdHandler {
    private static final String TAG = "TPF_ReadFileBase64";

    public CmdReadFileBase64Handler(Context context, ITPFWebView webView, JsCallbackSender jsCallbackSender) {
        super(context, webView, jsCallbackSender);
        PluginPathUtils.initPath(context); // the plugin folders that isReadable allows, also before the plugin manager starts
    }

    @Override
    public boolean handler(final String paramsStr, final String callbackToken) {
        // Stays true whenever the path key is present, even if the file is later refused or
        // unreadable; only a missing key makes it false.
        boolean result = true;
        Map<String, String> paramsMap = JsonUtils.fromSimpleJson(paramsStr);
        if (paramsMap != null && paramsMap.containsKey("path")) {

            String path = paramsMap.get("path");

            final File file = new File(path);
            // A file that exists but fails isReadable gets the same FILE_NOT_EXIST code, so the
            // page cannot tell a refused path from an absent one.
            if (!file.exists() || !isReadable(file)) {
                mJsCallbackSender.jsCallback(callbackToken, "", JsCallbackCode.FILE_NOT_EXIST.getCode());
            } else {
                ThreadUtils.doInWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        try (FileInputStream in = new FileInputStream(file);
                             DataInputStream dis = new DataInputStream(in)) {
                            byte[] bytes = new byte[(int)file.length()];
                            dis.read(bytes);
                            // NO_WRAP keeps the Base64 text on one line with no line breaks, so it
                            // goes out as a single callback string.
                            final String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);

                            ThreadUtils.doInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    mJsCallbackSender.jsCallback(callbackToken, base64, JsCallbackCode.SUCCESS.getCode());
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            TPFLog.e(TAG, "Read file error");
                            ThreadUtils.doInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    mJsCallbackSender.jsCallback(callbackToken, "", JsCallbackCode.FAIL.getCode());
                                }
                            });
                        }
                    }
                });
            }
        } else {
            TPFLog.e(TAG, "missing key: path");
            mJsCallbackSender.jsCallback(callbackToken, "", JsCallbackCode.FAIL.getCode());
            result = false;
        }

        return result;
    }

    /** The app's private data stays out of reach: in it only the photo cache and the plugin folders are read. */
    private boolean isReadable(File file) {
        try {
            // Canonical paths resolve .. segments and symbolic links before the prefix test, and
            // the added separator stops a sibling folder such as cache2 from matching cache; for
            // example, dataDir/cache/../shared_prefs/x resolves inside the data dir but outside
            // the cache, so it is refused.
            String target = file.getCanonicalPath() + File.separator;
            return !target.startsWith(new File(mContext.getApplicationInfo().dataDir).getCanonicalPath() + File.separator)
                    || target.startsWith(mContext.getCacheDir().getCanonicalPath() + File.separator)
                    || target.startsWith(new File(PluginPathUtils.getPluginPath()).getCanonicalPath() + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as unreadable.
            return false;
        }
    }
}
