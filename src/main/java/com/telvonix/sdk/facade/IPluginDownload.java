/*
 * Contract that TPFPluginDownload forwards each call to; every method takes its parameters as one
 * TPFSdkInfo.
 */
package com.telvonix.sdk.facade;

import com.telvonix.sdk.define.TPFSdkInfo;

/**
 * Plugin-download facade: file download, pause and apk install.
 */
public interface IPluginDownload {

    boolean isSupportMethod(String methodName);

    boolean download(TPFSdkInfo info);

    boolean pause(TPFSdkInfo info);

    boolean installApk(TPFSdkInfo info);
}
