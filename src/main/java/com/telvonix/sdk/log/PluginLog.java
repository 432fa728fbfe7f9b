/*
 * Plugin entry point for logging. Its constructor initialises the Logger singleton with the SDK's
 * application, writeLog forwards to it with the arguments reordered to tag, message, priority, and
 * only "writeLog" is reported as supported.
 */
package com.telvonix.sdk.log;

import android.app.Activity;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.facade.TPFDefaultPluginLog;
import com.telvonix.sdk.util.TPFArray;

public class PluginLog extends TPFDefaultPluginLog {

    private final static String[] SUPPORT_METHODS = { "writeLog" };

    public PluginLog(Activity activity) {
        super(activity);
        Logger.getInstance().init(TPFSdk.getInstance().getApplication());
    }

    @Override
    public void writeLog(int priority, String tag, Object msg) {
        Logger.getInstance().writeLog(tag, msg, priority);
    }

    @Override
    public boolean isSupportMethod(String method) {
        return TPFArray.contain(SUPPORT_METHODS, method);
    }


}
