/*
 * Stand-in for the game-center SDK's sign-in callback, written from XiaoMiSDK's calls; not the
 * SDK's code.
 */
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener {

    void finishLoginProcess(int code, MiAccountInfo info);
}
