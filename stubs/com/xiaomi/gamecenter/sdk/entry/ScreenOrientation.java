/*
 * Stand-in for the game-center SDK's screen orientation, written from XiaoMiSDK's calls; not the
 * SDK's code.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum ScreenOrientation {
    horizontal
}
