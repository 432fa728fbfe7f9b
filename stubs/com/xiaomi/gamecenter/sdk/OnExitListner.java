/*
 * Stand-in for the game-center SDK's exit callback (the name is spelled as XiaoMiSDK calls it),
 * written from XiaoMiSDK's calls; not the SDK's code.
 */
package com.xiaomi.gamecenter.sdk;

public interface OnExitListner {

    void onExit(int code);
}
