/*
 * Stand-in for the game-center SDK's app type, written from XiaoMiSDK's calls; not the SDK's code.
 */
package com.xiaomi.gamecenter.sdk.entry;

public enum MiAppType {
    online
}
