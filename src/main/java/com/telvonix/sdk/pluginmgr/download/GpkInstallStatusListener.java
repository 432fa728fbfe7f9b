/*
 * Receives the outcome of a GpkInstallHandler run on the main thread: onComplete for RES_OK,
 * otherwise onError with the failing code.
 */
package com.telvonix.sdk.pluginmgr.download;

import com.telvonix.sdk.pluginmgr.model.TPFPluginInfo;

public interface GpkInstallStatusListener {

    /**
     * 安装完成
     *
     * @param pluginInfo 当前安装的插件信息
     */
    void onComplete(TPFPluginInfo pluginInfo);

    /**
     * 安装异常
     *
     * @param pluginInfo 当前安装的插件信息
     * @param errorCode  安装完成处理结果,值
     */
    void onError(TPFPluginInfo pluginInfo, int errorCode);

}
