/*
 * Lists result codes, each bound to a fixed integer that never changes after construction; several
 * values equal HTTP status numbers (200, 304, 400, 401, 404, 500), while the rest are local codes.
 */
package com.telvonix.sdk.pluginmgr.model;

public enum ErrorCode {

    /**
     * 操作成功
     */
    SUCCESS(0),

    /**
     * 操作失败
     */
    FAIL(-1),

    UNINIT(1001),

    /**
     * 安装文件不存在
     */
    INSTALL_FILE_NOT_EXIST(100),

    INSTALL_GPK_FAIL(101),

    INSTALL_APK_FAIL(102),

    /**
     * 未找到插件信息
     */
    PLUGIN_INFO_NOT_FOUND(104),

    /**
     * 插件配置没有更新
     */
    PLUGIN_CONFIG_NONE_UPDATE(105),

    /**
     * 网络请求成功
     */
    RESPONSE_CODE_SUCCESS(200),

    /**
     * 没有更新信息
     */
    RESPONSE_CODE_NONE_UPDATE(304),

    /**
     * 网络请求失败
     */
    RESPONSE_CODE_REQUEST_FAIL(400),

    RESPONSE_CODE_SIGNATURE_ERROR(401),

    STATUS_CODE_NONE_CONFIG(404),

    STATUS_CODE_SYSTEM_ERROR(500);

    private final int mCode;

    ErrorCode(int code) {
        this.mCode = code;
    }


    public int getCode() {
        return mCode;
    }

    /**
     * Returns the code as decimal text, for example "-1" for FAIL or "304" for
     * RESPONSE_CODE_NONE_UPDATE.
     */
    public String getCodeString() {
        return Integer.toString(mCode);
    }
}
