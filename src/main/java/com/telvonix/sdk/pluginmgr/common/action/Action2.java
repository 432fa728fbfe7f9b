/*
 * Two-argument callback; HttpsUtils.post reports status code and response body through it.
 */
package com.telvonix.sdk.pluginmgr.common.action;

public interface Action2<T1, T2> {

    void doAction(T1 t1, T2 t2);
}
