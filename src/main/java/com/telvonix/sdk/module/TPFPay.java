/*
 * Lazily made singleton that asks TPFFacade for a pay facade on init and forwards every pay call
 * to it, so callers never touch the channel classes.
 */
package com.telvonix.sdk.module;

import com.telvonix.sdk.TPFFacade;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.facade.IPay;

/**
 * Single shared entry point that forwards pay calls to the IPay facade set up by init.
 */
public class TPFPay {
    private static TPFPay instance;
    /**
     * Null until init runs.
     */
    private IPay facadePay;

    public static TPFPay getInstance() {
        if (instance == null) {
            synchronized (TPFPay.class) {
                if (instance == null) {
                    instance = new TPFPay();
                }
            }
        }
        return instance;
    }

    private TPFPay() {

    }

    /**
     * Must run before pay and getPayInfo, which use facadePay without a null check.
     */
    public void init() {
        // Each call replaces the facade with a new one made with the activity that TPFSdk holds
        // now; TPFSdk.onCreate(Activity) calls this.
        facadePay = (IPay) TPFFacade.getInstance().initFacade(TPFFacade.TYPE_PAY);
    }

    public boolean pay(TPFSdkInfo info) {
        // The facade's return value comes back unchanged; TPFDefaultPay, for one, also reports its
        // failure to the game itself.
        return facadePay.pay(info);
    }

    /**
     * The facade's pay info as a JSON object string.
     */
    public String getPayInfo() {
        return facadePay.getPayInfo();
    }
}
