/*
 * Lets the pay module call any channel's pay code in one way; TPFPay forwards pay and getPayInfo
 * here.
 */
package com.telvonix.sdk.facade;

import com.telvonix.sdk.define.TPFSdkInfo;

/**
 * Pay facade of a channel.
 */
public interface IPay {

    boolean isSupportMethod(String methodName);

    boolean pay(TPFSdkInfo info);

    /**
     * Channel pay info as a JSON object string, sent along with a pre-buy request.
     */
    String getPayInfo();
}
