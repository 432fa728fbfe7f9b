/*
 * Fallback log facade: writeLog drops every entry, and the facade claims support for no method.
 */
package com.telvonix.sdk.facade;

import android.app.Activity;

/**
 * Plugin-log facade that keeps nothing: TPFLog has already written the entry to android.util.Log.
 */
public class TPFDefaultPluginLog implements IPluginLog {

    /**
     * Nothing here needs the activity that a subclass passes.
     */
    public TPFDefaultPluginLog(Activity activity) {
    }

    @Override
    public void writeLog(int priority, String tag, Object msg) {
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        // Returns false for every name, null included.
        return false;
    }
}
