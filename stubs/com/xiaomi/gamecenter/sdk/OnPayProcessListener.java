/*
 * Stand-in for the game-center SDK's pay callback, written from XiaoMiSDK's calls; not the SDK's
 * code.
 */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {

    void finishPayProcess(int code);
}
