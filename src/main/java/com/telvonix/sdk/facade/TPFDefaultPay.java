/*
 * Fallback pay facade: it reports failure code 11 to the game at once and gives an empty JSON
 * object as pay info.
 */
package com.telvonix.sdk.facade;

import android.app.Activity;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.define.TPFSdkInfo;

/**
 * Pay facade of a channel without pay: pay fails (11) and there is no pay info.
 */
public class TPFDefaultPay implements IPay {

    /**
     * Nothing here needs the activity that a subclass passes.
     */
    public TPFDefaultPay(Activity activity) {
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        return false;
    }

    @Override
    public boolean pay(TPFSdkInfo info) {
        // The failure is sent before returning false, so the game hears of it even if the caller
        // ignores the return value.
        TPFSdk.getInstance().onPayResult(11, "pay not support", null);
        return false;
    }

    @Override
    public String getPayInfo() {
        return "{}";
    }
}
