/*
 * Stand-in for the game-center SDK's app info, written from XiaoMiSDK's calls; not the SDK's code.
 * Only the app id is kept, for a test to read what Init was given; nothing reads the other settings.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {

    private String appId;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
    }

    public void setAppType(MiAppType appType) {
    }

    public void setOrientation(ScreenOrientation orientation) {
    }

    public String getAppId() {
        return appId;
    }
}
