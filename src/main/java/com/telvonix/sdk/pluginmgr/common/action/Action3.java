/*
 * Three-argument callback, run null-safely by the matching ActionUtils.safeInvoke overload.
 */
package com.telvonix.sdk.pluginmgr.common.action;

public interface Action3<T1, T2, T3> {

    void doAction(T1 t1, T2 t2, T3 t3);
}
