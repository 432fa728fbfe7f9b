package com.telvonix.sdk.facade;

import android.app.Activity;

/**
 * Plugin-log facade that keeps nothing: TPFLog has already written the entry to android.util.Log.
 */
public class TPFDefaultPluginLog implements IPluginLog {

    protected Activity activity;

    public TPFDefaultPluginLog(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void writeLog(int priority, String tag, Object msg) {
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        return false;
    }
}
