/*
 * The public face of the plugin manager, built as a lazily created singleton. Its constructor
 * registers one PluginResMgr and one PluginInventoryMgr with ModuleProvider, and the methods fetch
 * those modules from there. init loads the installed list, prunes old files of type-1 plugins and
 * fetches the latest list; until that list is non-empty, the query and action methods treat the
 * manager as not initialised. download and installGpk hand the work to PluginResMgr and report
 * through Handler.Callback messages. init, download, installGpk and checkUpdate always return
 * true, and their real outcome arrives only through the callback.
 */
package com.telvonix.sdk.pluginmgr.core;

import android.os.Handler;
import android.text.TextUtils;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.pluginmgr.common.GlobalConfiguration;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.common.MessageHelper;
import com.telvonix.sdk.pluginmgr.common.PluginPathUtils;
import com.telvonix.sdk.pluginmgr.common.action.Action1;
import com.telvonix.sdk.pluginmgr.dispatcher.CmdDispatcherWeb;
import com.telvonix.sdk.pluginmgr.download.DownloadHandler;
import com.telvonix.sdk.pluginmgr.download.DownloadStatusListener;
import com.telvonix.sdk.pluginmgr.download.GpkInstallStatusListener;
import com.telvonix.sdk.pluginmgr.download.PluginResMgr;
import com.telvonix.sdk.pluginmgr.download.PluginResPath;
import com.telvonix.sdk.pluginmgr.model.ErrorCode;
import com.telvonix.sdk.pluginmgr.model.TPFMessageKey;
import com.telvonix.sdk.pluginmgr.model.TPFPluginInfo;
import com.telvonix.sdk.util.FileIOUtils;
import com.telvonix.sdk.util.TPFLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TPFPluginManager {

    private static final String TAG = TPFPluginManager.class.getSimpleName();
    /**
     * volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile TPFPluginManager sInstance;
    /**
     * Read from TPFSdk when the singleton is built, so TPFSdk must already answer getAppIDEx by
     * then. init and checkUpdate fall back to it when GlobalConfiguration gives an empty app id.
     */
    private String mAppId = TPFSdk.getInstance().getAppIDEx();

    public static TPFPluginManager getInstance() {
        if (sInstance == null) {
            synchronized (TPFPluginManager.class) {
                if (sInstance == null) {
                    sInstance = new TPFPluginManager();
                }
            }
        }
        return sInstance;
    }

    private TPFPluginManager() {
        initModule();
    }

    /**
     * ModuleProvider.init must come first, since addModule throws until the locator exists. Both
     * instances are added ready-made, so later getModule calls return them and never ask
     * BusinessFactory for new ones; PluginResMgr gets the SDK context here.
     */
    private void initModule() {
        ModuleProvider.init(new BusinessFactory());
        ModuleProvider.addModule(PluginResMgr.class, new PluginResMgr(TPFSdk.getInstance().getContext()));
        ModuleProvider.addModule(PluginInventoryMgr.class, new PluginInventoryMgr());
    }

    /**
     * init接口: 主要初始化插件管理器，包括读取config的信息等等
     */
    public boolean init(final Handler.Callback callback) {

        PluginInventoryMgr pluginInventoryMgr = ModuleProvider.getModule(PluginInventoryMgr.class);
        // The installed list loads first because deleteOldGpk walks it. A parse failure stops init
        // with FAIL through the callback, before any network fetch.
        boolean inited = pluginInventoryMgr.initInstalledPluginConfig();
        if (inited) {
            deleteOldGpk(pluginInventoryMgr);

            String appid = GlobalConfiguration.getAppId();
            if (TextUtils.isEmpty(appid)) {
                appid = mAppId;
            }
            // No action is passed, so only the callback hears the outcome: SUCCESS when the latest
            // list ends up non-empty, whether it came from the server or from the cached reply.
            pluginInventoryMgr.fetchPluginResource(appid, null, callback);
        } else {
            callback.handleMessage(MessageHelper.generateMsg(ErrorCode.FAIL.getCode()));
        }

        return true;
    }


    /**
     * 配置插件,各项SDK接口可以通过json进行配置
     */
    public boolean setConfig(String configJson) {
        return GlobalConfiguration.setConfig(configJson);
    }



    /**
     * 获取插件信息，当前提供的信息包括：插件名称、版本号等
     *
     * @param pluginName 插件标识
     */
    public String getPluginInfo(String pluginName) {
        PluginInventoryMgr pluginInventoryMgr = ModuleProvider.getModule(PluginInventoryMgr.class);

        // checkInit returns true while the latest list is empty, so before init this answers with
        // an empty string.
        if (checkInit(pluginInventoryMgr)) {
            return "";
        }

        Map<String, TPFPluginInfo> installedInfo = pluginInventoryMgr.getInstalledTPFPluginInfoList();
        TPFPluginInfo info = pluginInventoryMgr.getTPFPluginInfo(pluginName);
        // info is the shared entry in the latest map, so the installed version set here stays on
        // it and shows up in later getPluginList output too.
        if (info != null && installedInfo.containsKey(pluginName)) {
            info.setInstalledVersionCode(installedInfo.get(pluginName).getVersionCode());
        }
        return JsonUtils.toJson(info);
    }


    /**
     * 获取插件沙盒路径
     *
     * @param gpkName 插件标识
     */

    public String getSandboxPath(String gpkName) {
        PluginInventoryMgr pluginInventoryMgr = ModuleProvider.getModule(PluginInventoryMgr.class);
        // Null before init; after that, the path comes from PluginResPath alone, with no check
        // that gpkName is known or installed.
        if (checkInit(pluginInventoryMgr)) {
            return null;
        }
        return PluginResPath.getInstalledPluginPath(gpkName);
    }

    /**
     * 获取插件列表
     */
    public String getPluginList() {
        PluginInventoryMgr pluginInventoryMgr = ModuleProvider.getModule(PluginInventoryMgr.class);

        if (checkInit(pluginInventoryMgr)) {
            return null;
        }

        Map<String, TPFPluginInfo> pluginInfoMap = pluginInventoryMgr.getTPFPluginInfoList();
        Map<String, TPFPluginInfo> installedInfo = pluginInventoryMgr.getInstalledTPFPluginInfoList();
        // Stamps each latest entry that is also installed with its installed version before
        // serialising; entries missing from the installed map are left as they are.
        for (Map.Entry<String, TPFPluginInfo> entry : pluginInfoMap.entrySet()) {
            if (installedInfo.containsKey(entry.getKey())) {
                entry.getValue().setInstalledVersionCode(installedInfo.get(entry.getKey()).getVersionCode());
            }
        }

        return JsonUtils.toJson(new ArrayList<>(pluginInfoMap.values()));
    }

    /**
     * 下载插件，下载后SDK会回调callback
     *
     * @param pluginName 插件标识
     * @param callback   下载回调函数，成功时回调参数包括错误码和下载路径
     */
    public boolean download(final String pluginName, final Handler.Callback callback) {
        PluginResMgr pluginResMgr = ModuleProvider.getModule(PluginResMgr.class);
        PluginInventoryMgr pluginInventoryMgr = ModuleProvider.getModule(PluginInventoryMgr.class);

        // Each early exit answers through the callback right away and still returns true.
        if (checkInit(pluginInventoryMgr)) {
            callback.handleMessage(MessageHelper.generateMsg(ErrorCode.UNINIT.getCode()));
            return true;
        }

        TPFPluginInfo tpfPluginInfo = pluginInventoryMgr.getTPFPluginInfo(pluginName);
        if (tpfPluginInfo == null) {
            callback.handleMessage(MessageHelper.generateMsg(ErrorCode.PLUGIN_INFO_NOT_FOUND.getCode()));
            return true;
        }
        DownloadHandler downloadHandler = pluginResMgr.downloadPlugin(tpfPluginInfo);
        if (downloadHandler == null) {
            // the download task could not be made
            callback.handleMessage(MessageHelper.generateMsg(ErrorCode.FAIL.getCode()));
            return true;
        }
        // A finished download does not touch the installed list; only installGpk records a plugin.
        // onError sends FAIL, onComplete sends SUCCESS with the file path, and progress is only
        // logged.
        downloadHandler.registerListener(new DownloadStatusListener() {

            @Override
            public void onError(TPFPluginInfo pluginInfo, String err) {
                TPFLog.e(TAG, "download err=" + err);
                callback.handleMessage(MessageHelper.generateMsg(ErrorCode.FAIL.getCode()));

            }

            @Override
            public void onComplete(TPFPluginInfo pluginInfo) {
                Map<String, Object> msg = new HashMap<>();
                msg.put(TPFMessageKey.ERR_CODE.getKey(), ErrorCode.SUCCESS.getCodeString());
                // The path comes from the pluginName argument rather than from pluginInfo. The
                // message is a map with the code as a string, unlike the bare codes sent
                // elsewhere.
                msg.put(TPFMessageKey.DOWNLOAD_PATH.getKey(), PluginResPath.getDownloadPluginFile(pluginName));
                callback.handleMessage(MessageHelper.generateMsg(msg));

            }

            @Override
            public void onProgress(TPFPluginInfo pluginInfo, Integer progress) {
                TPFLog.d(TAG, pluginInfo.getPluginName() + " download progress:" + progress);
            }
        });

        return true;
    }


    /**
     * 安装插件
     *
     * @param pluginName 插件标识
     * @param callback   安装回调函数
     */
    public boolean installGpk(final String pluginName, final Handler.Callback callback) {
        PluginResMgr pluginResMgr = ModuleProvider.getModule(PluginResMgr.class);
        final PluginInventoryMgr pluginInventoryMgr = ModuleProvider.getModule(PluginInventoryMgr.class);

        if (checkInit(pluginInventoryMgr)) {
            callback.handleMessage(MessageHelper.generateMsg(ErrorCode.UNINIT.getCode()));
            return true;
        }

        TPFPluginInfo tpfPluginInfo = pluginInventoryMgr.getTPFPluginInfo(pluginName);
        if (tpfPluginInfo == null) {
            callback.handleMessage(MessageHelper.generateMsg(ErrorCode.PLUGIN_INFO_NOT_FOUND.getCode()));
            return true;
        }
        // onError ignores installVersionCode and reports only INSTALL_GPK_FAIL; nothing is written
        // to the installed list on failure.
        pluginResMgr.installGpk(tpfPluginInfo).registerListener(new GpkInstallStatusListener() {

            @Override
            public void onError(TPFPluginInfo pluginInfo, int installVersionCode) {
                callback.handleMessage(MessageHelper.generateMsg(ErrorCode.INSTALL_GPK_FAIL.getCode()));
            }

            @Override
            public void onComplete(TPFPluginInfo pluginInfo) {
                // The installed list is saved first, so isInstall called from the callback sees it.
                pluginInventoryMgr.updateInstalledInfoList(pluginInfo, false);
                callback.handleMessage(MessageHelper.generateMsg(ErrorCode.SUCCESS.getCode()));
                // The preload starts only after the caller has been told of the success.
                notifyPreload(pluginInfo);
            }

        });

        return true;
    }

    private void notifyPreload(TPFPluginInfo gpkInfo) {
        TPFLog.d(TAG, "notifyPreload");
        // Preloads only when the preload field is exactly the string "1"; putting the constant on
        // the left keeps a null field from throwing.
        if ("1".equals(gpkInfo.getPreload())) {
            String url = getGpkPreloadUrl(gpkInfo.getPluginName());
            CmdDispatcherWeb.getInstance().preload(url);
        }
    }

    /**
     * Joins the plugin directory and the preload path by plain concatenation and puts no separator
     * between them.
     */
    private String getGpkPreloadUrl(String pluginName) {
        return "file://" + PluginResPath.getPluginPath(pluginName) + PluginResPath.getPreload();
    }

    /**
     * 删除插件
     *
     * @param gpkName GPK name
     */
    public boolean deleteGpk(String gpkName) {

        PluginInventoryMgr pluginInventoryMgr = ModuleProvider.getModule(PluginInventoryMgr.class);
        // Before init this returns false, the same answer as a failed delete.
        if (checkInit(pluginInventoryMgr)) {
            return false;
        }
        // The installed record is dropped only if the directory was removed and the plugin is in
        // the latest list; the directory's path comes from that list, so a plugin not in it
        // answers false.
        TPFPluginInfo pluginInfo = pluginInventoryMgr.getTPFPluginInfo(gpkName);
        boolean result = pluginInfo != null && FileIOUtils.deleteDir(PluginResPath.getPluginPath(gpkName));
        if (result && pluginInfo != null) {
            pluginInventoryMgr.updateInstalledInfoList(pluginInfo, true);
        }
        return result;
    }


    /**
     * 检查更新插件
     *
     * @param callback 检查更新回调
     */
    public boolean checkUpdate(final Handler.Callback callback) {

        final PluginInventoryMgr pluginInventoryMgr = ModuleProvider.getModule(PluginInventoryMgr.class);

        if (checkInit(pluginInventoryMgr)) {
            callback.handleMessage(MessageHelper.generateMsg(ErrorCode.UNINIT.getCode()));
            return true;
        }


        String appid = GlobalConfiguration.getAppId();
        if (TextUtils.isEmpty(appid)) {
            appid = mAppId;
        }
        // Refetches the latest list with no callback, so only this action runs. It runs after a
        // fresh fetch and after a cache fallback alike, and receives the live latest map.
        pluginInventoryMgr.fetchPluginResource(appid, new Action1<Map<String, TPFPluginInfo>>() {
            @Override
            public void doAction(Map<String, TPFPluginInfo> infoMap) {
                Map<String, TPFPluginInfo> installedInfo = pluginInventoryMgr.getInstalledTPFPluginInfoList();
                List<String> updatableNames = new ArrayList<>();
                for (String s : infoMap.keySet()) {
                    // A plugin counts as updatable when it is not installed or its latest version
                    // code is greater. For example, latest A 3, B 1, C 2 against installed A 2, C
                    // 2 gives A and B. Installed plugins absent from the latest list are never
                    // reported.
                    if (!installedInfo.containsKey(s) || infoMap.get(s).getVersionCode() > installedInfo.get(s).getVersionCode()) {
                        updatableNames.add(s);
                    }
                }

                // 回调参数
                Map<String, Object> msg = new HashMap<>();
                // The name list goes into the message in both cases and is empty when the code is
                // PLUGIN_CONFIG_NONE_UPDATE.
                msg.put(TPFMessageKey.ERR_CODE.getKey(), updatableNames.isEmpty() ? ErrorCode.PLUGIN_CONFIG_NONE_UPDATE.getCodeString() : ErrorCode.SUCCESS.getCodeString());
                msg.put(TPFMessageKey.PLUGIN_INFO.getKey(), updatableNames);
                callback.handleMessage(MessageHelper.generateMsg(msg));
            }
        }, null);
        return true;
    }

    /**
     * 判断插件是否已安装
     *
     * @param pluginName 插件包名或者标识
     */
    public boolean isInstall(String pluginName) {
        // Skips checkInit and answers from the installed list alone, which stays empty before
        // init; it can therefore be true before the latest list arrives.
        PluginInventoryMgr pluginInventoryMgr = ModuleProvider.getModule(PluginInventoryMgr.class);
        Map<String, TPFPluginInfo> installedInfo = pluginInventoryMgr.getInstalledTPFPluginInfoList();
        return installedInfo != null && installedInfo.containsKey(pluginName);
    }

    /**
     * 检查是否已经调用了init
     *
     * @param pluginInventoryMgr
     */
    private boolean checkInit(PluginInventoryMgr pluginInventoryMgr) {
        // True means not ready: the latest list is null or empty. That holds before init, when
        // neither the fetch nor the cache gave a list, and after a fetch that returned an empty
        // list.
        Map<String, TPFPluginInfo> pluginInfoMap = pluginInventoryMgr.getTPFPluginInfoList();
        boolean bRet = pluginInfoMap == null || pluginInfoMap.isEmpty();
        if (bRet) {
            TPFLog.w(TAG, "not init");
        }
        return bRet;
    }

    /**
     * Runs in init right after the installed list loads. For each type-1 plugin it passes the
     * installed version code as a decimal string, so 12 becomes "12", as the filter for its
     * directory. That directory is built from PluginPathUtils, while the other methods take paths
     * from PluginResPath.
     */
    private void deleteOldGpk(PluginInventoryMgr pluginInventoryMgr) {
        Map<String, TPFPluginInfo> installedInfo = pluginInventoryMgr.getInstalledTPFPluginInfoList();
        for (Map.Entry<String, TPFPluginInfo> entry : installedInfo.entrySet()) {
            TPFPluginInfo tpfPluginInfo = entry.getValue();
            // 仅清理类型为1的插件目录中不属于当前版本的文件
            if (1 == tpfPluginInfo.getPluginType()) {
                int version = tpfPluginInfo.getVersionCode();
                String dirPath = PluginPathUtils.getPluginPath() + tpfPluginInfo.getPluginName();
                FileIOUtils.deleteFilesInDirWithFilter(dirPath, Integer.toString(version));
            }
        }
    }
}
