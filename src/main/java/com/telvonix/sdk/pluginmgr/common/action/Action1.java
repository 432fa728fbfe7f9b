package com.telvonix.sdk.pluginmgr.common.action;

/**
 * 一个参数的通用回调接口
 *
 * @param <T>
 */
public interface Action1<T> {

    /**
     * Called with one value; safeInvoke passes it on even when it is null.
     */
    void doAction(T t);
}
