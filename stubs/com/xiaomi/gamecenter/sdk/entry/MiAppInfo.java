/*
 * Stand-in for the game-center SDK's app info, written from XiaoMiSDK's calls; not the SDK's code.
 * The getters let a test read what Init was given.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAppInfo {

    private String appId;
    private String appKey;
    private MiAppType appType;
    private ScreenOrientation orientation;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppType(MiAppType appType) {
        this.appType = appType;
    }

    public void setOrientation(ScreenOrientation orientation) {
        this.orientation = orientation;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public MiAppType getAppType() {
        return appType;
    }

    public ScreenOrientation getOrientation() {
        return orientation;
    }
}
