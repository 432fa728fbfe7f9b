/*
 * Opens a photo picker or camera screen for a JavaScript caller and routes the outcome back to it.
 * call stores a Handler.Callback in CallbackManager under a key, then starts PhotoActivity with
 * the command and that key as intent extras. onCall, when given the same key, looks the callback
 * up and hands it the result string as Message.obj. commonCall wraps this for the JS bridge: it
 * parses the result JSON, maps its errCode to a JsCallbackCode and sends a small url payload
 * through JsCallbackSender. The singleton keeps no state of its own, since pending callbacks live
 * in CallbackManager.
 */
package com.telvonix.sdk.pluginmgr.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.pluginmgr.common.JsCallbackCode;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.photo.CallbackManager;
import com.telvonix.sdk.pluginmgr.photo.view.PhotoActivity;
import com.telvonix.sdk.pluginmgr.webview.js.JsCallbackSender;
import com.telvonix.sdk.util.TPFLog;

import java.util.Map;

public final class TPFPluginPhoto {

    public static final String CMD_PICK_IMAGE = "tpf_plugin_photo_album";
    public static final String CMD_TAKE_PHOTO = "tpf_plugin_photo_camera";

    private final static String TAG = TPFPluginPhoto.class.getName();

    /**
     * Creates the single instance on first use; the second null check inside the lock stops two
     * threads that both saw null from each building one.
     */
    public static TPFPluginPhoto getInstance() {
        if (null == mInstance) {
            synchronized (TPFPluginPhoto.class) {
                if (null == mInstance) {
                    mInstance = new TPFPluginPhoto();
                }
            }
        }
        return mInstance;
    }


    /**
     * Always returns true, whatever the outcome; the real result reaches JavaScript only later,
     * through sender, once onCall delivers the result for this request.
     */
    public boolean commonCall(String cmd, final JsCallbackSender sender, final String callback) {
        call(cmd, "", new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                TPFLog.d(TAG, "----------- callback: " + msg.obj);
                Map<String, String> map = JsonUtils.fromSimpleJson((String) msg.obj);
                // A result that does not parse as simple JSON is reported as SUPPORT_PLUGIN_ERROR
                // with empty data.
                if (null == map) {
                    sender.jsCallback(callback, "", JsCallbackCode.SUPPORT_PLUGIN_ERROR.getCode());
                    return true;
                }
                // errCode 0 gives SUCCESS and takes url from "path"; 1 gives CANCEL; any other
                // value, such as 2, gives SUPPORT_PLUGIN_ERROR. In the last two cases url stays
                // empty.
                int errCode = Integer.parseInt(map.get("errCode"));
                int retCode;
                String url = "";
                //0：成功 1：用户主动取消
                if (0 == errCode) {
                    retCode = JsCallbackCode.SUCCESS.getCode();
                    url = map.get("path");
                } else if (1 == errCode) {
                    retCode = JsCallbackCode.CANCEL.getCode();
                } else {
                    retCode = JsCallbackCode.SUPPORT_PLUGIN_ERROR.getCode();
                }
                // For example, a path of /sdcard/a.jpg yields { "url": "/sdcard/a.jpg" }, and a
                // cancel yields { "url": "" }.
                String data = String.format("{ \"url\": \"%s\" }", url);
                TPFLog.d(TAG, "data: " + data);
                sender.jsCallback(callback, data, retCode);

                return true;
            }
        });

        return true;
    }

    public void call(String cmd, String jsonParam, Handler.Callback callback) {
        TPFLog.d(TAG, "start pick photo cmd: " + cmd);

        // The key is the current time in milliseconds, and it is the only link between this
        // request and the later onCall.
        String key = String.valueOf(System.currentTimeMillis());
        CallbackManager.put(key, callback);
        Activity activity = TPFSdk.getInstance().getContext();
        Intent intent = new Intent(activity, PhotoActivity.class);
        intent.putExtra("cmd", cmd);
        intent.putExtra("cbkey", key);
        activity.startActivity(intent);
    }

    /**
     * When no callback is stored under key, only an error is logged and the result is dropped.
     */
    public void onCall(String key, String result) {
        Handler.Callback c = CallbackManager.get(key);
        if (null != c) {
            Message msg = new Message();
            msg.obj = result;
            c.handleMessage(msg);
            TPFLog.d(TAG, "key: " + key + "\nresult:" + result);
        } else {
            TPFLog.e(TAG, "callback is null");
        }
    }

    private static TPFPluginPhoto mInstance;

    private TPFPluginPhoto() {
    }
}
