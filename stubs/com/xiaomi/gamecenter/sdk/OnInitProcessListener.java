/*
 * Stand-in for the game-center SDK's init callback, written from XiaoMiSDK's calls; not the
 * SDK's code.
 */
package com.xiaomi.gamecenter.sdk;

import java.util.List;

public interface OnInitProcessListener {

    void onMiSplashEnd();

    void finishInitProcess(List<String> list, int code);
}
