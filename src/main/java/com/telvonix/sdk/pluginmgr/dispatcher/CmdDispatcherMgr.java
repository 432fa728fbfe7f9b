/*
 * Routes a JavaScript command by plugin name. Commands for "tpfpluginmgr" map onto
 * TPFPluginManager methods: a boolean result becomes "" for success or null for failure, while a
 * string result is passed through as it is. Any other plugin name is forwarded to
 * CmdDispatcherWeb, which is fetched once in the constructor.
 */
package com.telvonix.sdk.pluginmgr.dispatcher;

import android.app.Activity;
import android.os.Handler;

import com.telvonix.sdk.pluginmgr.core.TPFPluginManager;
import com.telvonix.sdk.util.TPFLog;

public class CmdDispatcherMgr {


    private static final String LOG_TAG = CmdDispatcherMgr.class.getName();

    /**
     * Fetching CmdDispatcherWeb here builds its web view on the SDK's current context activity the
     * first time a dispatcher is made.
     */
    public CmdDispatcherMgr() {
        mWebDispatcher = CmdDispatcherWeb.getInstance();
    }


    /*
     * 这里处理与插件管理器相关的js命令，如果不是，就交给web插件处理
     * @param callback 回调方法
     * @return 返回空字符串表示执行成功（异步调用需要异步处理），返回null表示执行失败或未知命令，其它返回值为js命令直接处理的结果。
     */
    public String dispatch(Activity activity, String pluginName,String cmd, String param, Handler.Callback callback) {
        TPFLog.d(LOG_TAG, "dispatch: pluginName: " + pluginName + ", cmd: " + cmd + ", param: " + param);

        // pluginName must not be null, since equals is called on it. A cmd not listed below falls
        // out of the switch and returns null.
        if (pluginName.equals("tpfpluginmgr")) {
            TPFPluginManager pluginMgr = TPFPluginManager.getInstance();

            switch (cmd) {
                case "checkUpdate":
                    return pluginMgr.checkUpdate(callback) ? "" : null;
                case "download":
                    return pluginMgr.download(param, callback) ? "" : null;
                case "getPluginInfo":
                    return pluginMgr.getPluginInfo(param);
                case "getPluginList":
                    return pluginMgr.getPluginList();
                case "installGpk":
                    return pluginMgr.installGpk(param, callback) ? "" : null;
                case "isInstalled":
                    // isInstalled gives its answer through the "" or null convention, not as a
                    // string value.
                    return pluginMgr.isInstall(param) ? "" : null;
                case "init":
                    return pluginMgr.init(callback) ? "" : null;
                case "setConfig":
                    return pluginMgr.setConfig(param) ? "" : null;    
                default:
            }
        } else {
            // Web commands always report "" here; any result they have comes through callback.
            mWebDispatcher.dispatch(activity,cmd, param, callback);
            return "";
        }

        return null;
    }


    private CmdDispatcherWeb mWebDispatcher;
}
