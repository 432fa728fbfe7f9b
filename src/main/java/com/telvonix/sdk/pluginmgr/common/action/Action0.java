/*
 * Callback with no arguments, run by ActionUtils.safeInvoke when non-null.
 */
package com.telvonix.sdk.pluginmgr.common.action;

public interface Action0 {

    void doAction();

}
