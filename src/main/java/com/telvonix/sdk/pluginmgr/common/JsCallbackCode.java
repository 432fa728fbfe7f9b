/*
 * Gives each outcome a fixed int that getCode returns: 0 for success, -1 for a general failure,
 * and small positive numbers for the specific cases.
 */
package com.telvonix.sdk.pluginmgr.common;

/**
 * Result codes handed to a page's callback as the third argument of __nativeJsCallback.
 */
public enum JsCallbackCode {

    /**
     * 成功
     */
    SUCCESS(0),

    /**
     * 失败
     */
    FAIL(-1),

    /**
     * 用户取消
     */
    CANCEL(1),

    /**
     * 参数错误
     */
    PARAM_ERROR(2),

    /**
     * 缺少配置
     */
    CONFIG_ERROR(3),

    /**
     * 文件错误
     */
    FILE_ERROR(4),

    /**
     * 文件不存在
     */
    FILE_NOT_EXIST(5),

    /**
     * 插件功能出错
     */
    SUPPORT_PLUGIN_ERROR(6);

    private final int mCode;

    JsCallbackCode(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
