/*
 * Builds a channel facade on demand from a numeric type, giving each constructor the Activity that
 * TPFSdk holds at the time of the call. Each call makes a new object. Only the plugin-log facade
 * is also kept here, and getPluginLog returns it.
 */
package com.telvonix.sdk;

import android.app.Activity;

import com.telvonix.sdk.facade.IPluginLog;
import com.telvonix.sdk.log.PluginLog;
import com.telvonix.sdk.util.TPFLog;

/**
 * Makes the channel's facades, each with the current Activity.
 */
public class TPFFacade {
    private static final String TAG = "TPF_Facade";

    public static final int TYPE_USER = 1;
    public static final int TYPE_PAY = 2;
    public static final int TYPE_PLUGIN_DOWNLOAD = 3;
    public static final int TYPE_PLUGIN_LOG = 4;

    private static TPFFacade instance;

    /**
     * Null until the plugin-log facade (type 4) was made.
     */
    private IPluginLog pluginLog;

    public static TPFFacade getInstance() {
        if (instance == null) {
            synchronized (TPFFacade.class) {
                if (instance == null) {
                    instance = new TPFFacade();
                }
            }
        }
        return instance;
    }

    private TPFFacade() {
    }

    /**
     * 1 = user (XiaoMiUser), 2 = pay (XiaoMiPay), 3 = plugin download (PluginDownload),
     * 4 = plugin log (PluginLog). Any other type gives null.
     */
    public Object initFacade(int type) {
        // Read at each call, so a facade made before onLaunchCreate or onCreate(Activity) gets a
        // null activity.
        Activity activity = TPFSdk.getInstance().getContext();
        TPFLog.d(TAG, "initFacade type:" + type);
        switch (type) {
            case TYPE_USER:
                return new XiaoMiUser(activity);
            case TYPE_PAY:
                return new XiaoMiPay(activity);
            case TYPE_PLUGIN_DOWNLOAD:
                return new PluginDownload(activity);
            case TYPE_PLUGIN_LOG:
                // Replaces any earlier log facade; getPluginLog returns this new one from now on.
                pluginLog = new PluginLog(activity);
                return pluginLog;
            default:
                TPFLog.e(TAG, "unknown facade type:" + type);
                return null;
        }
    }

    public IPluginLog getPluginLog() {
        return pluginLog;
    }
}
