/*
 * Logs each message to android.util.Log and then passes the same priority, tag and message to
 * whatever plugin log the TPFFacade singleton holds at that moment. The four level methods differ
 * only in the priority they pass.
 */
package com.telvonix.sdk.util;

import android.util.Log;

import com.telvonix.sdk.TPFFacade;
import com.telvonix.sdk.facade.IPluginLog;

/**
 * SDK 日志：写入 android.util.Log，插件日志存在时同时交给它（写文件）。
 */
public class TPFLog {

    public static void d(String tag, String msg) {
        // String.valueOf turns a null msg into "null" for Log, while the plugin log gets msg
        // unchanged.
        Log.d(tag, String.valueOf(msg));
        toPluginLog(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
        toPluginLog(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
        toPluginLog(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
        toPluginLog(Log.ERROR, tag, msg);
    }

    /**
     * Hands the entry to the plugin-log facade; before TPFFacade made it, only Log is written.
     */
    private static void toPluginLog(int priority, String tag, String msg) {
        // The facade is asked on every call, so the plugin log takes effect as soon as the facade
        // holds one.
        IPluginLog pluginLog = TPFFacade.getInstance().getPluginLog();
        if (pluginLog != null) {
            pluginLog.writeLog(priority, tag, msg);
        }
    }
}
