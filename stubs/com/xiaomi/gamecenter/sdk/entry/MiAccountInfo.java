/*
 * Stand-in for the game-center SDK's signed-in account, written from XiaoMiSDK's calls; not the
 * SDK's code.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {

    private final String uid;
    private final String sessionId;

    public MiAccountInfo(String uid, String sessionId) {
        this.uid = uid;
        this.sessionId = sessionId;
    }

    public String getUid() {
        return uid;
    }

    /** Null when the sign-in gave no session. */
    public String getSessionId() {
        return sessionId;
    }
}
