/*
 * Keeps one download handler and one GPK install handler per plugin name, so repeated requests for
 * the same plugin get the running handler instead of starting a second job. The constructor
 * prepares the plugin directories and installs an OkDownload instance whose connections use the
 * shared OkHttp builder. Downloads write into the download directory under the plugin name and
 * report through a ResDownloadHandler. Each manager listener removes its map entry on completion
 * or error, so a later request starts fresh and progress for that name reads 0 again.
 */
package com.telvonix.sdk.pluginmgr.download;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.core.connection.DownloadOkHttp3Connection;
import com.telvonix.sdk.pluginmgr.common.PluginPathUtils;
import com.telvonix.sdk.pluginmgr.model.TPFPluginInfo;
import com.telvonix.sdk.util.OkHttpUtil;
import com.telvonix.sdk.util.TPFLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PluginResMgr {
    private static final String TAG = "TPF_PluginResMgr";

    /**
     * Both maps are keyed by plugin name and hold only jobs still running; entries leave through
     * the listeners registered in startDownload and startInstallGpk.
     */
    private final Map<String, GpkInstallHandler> mGpkInstallHandlers = new HashMap<>();
    private final Map<String, DownloadHandler> mDownloadHandlers = new HashMap<>();

    public PluginResMgr(final Context context) {
        // PluginPathUtils must be set up first, because PluginResPath.initPath reads its download,
        // plugin and config directories.
        PluginPathUtils.initPath(context);
        PluginResPath.initPath();
        DownloadOkHttp3Connection.Factory factory = new DownloadOkHttp3Connection.Factory();
        factory.setBuilder(OkHttpUtil.getOkHttpClientBuilder());
        OkDownload okDownload = new OkDownload.Builder(context)
                .connectionFactory(factory)
                .build();
        try {
            OkDownload.setSingletonInstance(okDownload);
        } catch (IllegalArgumentException e) {
            // a download through PluginDownload made OkDownload first; that one is kept
            TPFLog.w(TAG, "OkDownload already set: " + e.getMessage());
        }
    }

    /**
     * Returns null when startDownload fails; nothing is cached then, so the next call for the same
     * name tries again.
     */
    public DownloadHandler downloadPlugin(TPFPluginInfo pluginInfo) {
        DownloadHandler handler;
        if (mDownloadHandlers.containsKey(pluginInfo.getPluginName())) {
            handler = mDownloadHandlers.get(pluginInfo.getPluginName());
        } else {
            ResDownloadHandler downloadHandler = startDownload(pluginInfo);
            if (downloadHandler != null) {
                mDownloadHandlers.put(pluginInfo.getPluginName(), downloadHandler);
            }
            handler = downloadHandler;
        }
        return handler;
    }

    public GpkInstallHandler installGpk(TPFPluginInfo pluginInfo) {
        GpkInstallHandler gpkInstallHandler;
        if (mGpkInstallHandlers.containsKey(pluginInfo.getPluginName())) {
            gpkInstallHandler = mGpkInstallHandlers.get(pluginInfo.getPluginName());
        } else {
            // Unlike downloads, the install handler is always stored, since startInstallGpk never
            // returns null.
            gpkInstallHandler = startInstallGpk(pluginInfo);
            mGpkInstallHandlers.put(pluginInfo.getPluginName(), gpkInstallHandler);
        }
        return gpkInstallHandler;
    }

    /**
     * Yields 0 both for names never requested and for finished or failed downloads, since those
     * handlers have already been removed.
     */
    public int getDownloadProgress(String pluginName) {
        return mDownloadHandlers.containsKey(pluginName) ? mDownloadHandlers.get(pluginName).getDownloadProgress() : 0;
    }

    /**
     * Names without a running download are skipped; cancelling only asks the task to stop, and the
     * map entry goes away when the task's end reaches the listener's onError.
     */
    public void cancelDownload(List<String> pluginNameList) {
        for (String pluginName : pluginNameList) {
            if (mDownloadHandlers.containsKey(pluginName)) {
                mDownloadHandlers.get(pluginName).cancelDownload();
            }
        }
    }

    private void removeGpkInstallHandler(String pluginName) {
        mGpkInstallHandlers.remove(pluginName);
    }

    private void removeDownloadHandler(String pluginName) {
        mDownloadHandlers.remove(pluginName);
    }

    private ResDownloadHandler startDownload(final TPFPluginInfo pluginInfo) {
        ResDownloadHandler handler = null;

        try {
            String path = PluginResPath.getDownloadPath();
            File temp = new File(path);
            TPFLog.d(TAG, "download plug res " + pluginInfo.getUrl());
            // The file lands in the download directory, named after the plugin. Progress is
            // reported at most every 64 ms, a completed file is downloaded again rather than
            // passed, and callbacks arrive on the main thread, which is where the removal
            // listeners below run.
            DownloadTask downloadTask = new DownloadTask.Builder(pluginInfo.getUrl(), temp)
                    .setFilename(pluginInfo.getPluginName())
                    .setMinIntervalMillisCallbackProcess(64)
                    .setPassIfAlreadyCompleted(false)
                    .setAutoCallbackToUIThread(true)
                    .build();

            downloadTask.setTag(pluginInfo.getPluginName());

            handler = new ResDownloadHandler(pluginInfo, downloadTask);
            // This listener only keeps the map current: any end result, success or failure, drops
            // the entry.
            handler.registerListener(new DownloadStatusListener() {
                @Override
                public void onError(TPFPluginInfo pluginInfo, String errorDesc) {
                    removeDownloadHandler(pluginInfo.getPluginName());
                }

                @Override
                public void onComplete(TPFPluginInfo pluginInfo) {
                    removeDownloadHandler(pluginInfo.getPluginName());
                }

                @Override
                public void onProgress(TPFPluginInfo pluginInfo, Integer progress) {

                }
            });

            downloadTask.enqueue(handler);

        } catch (Exception e) {
            e.printStackTrace();
            handler = null;
        }
        return handler;
    }

    private GpkInstallHandler startInstallGpk(final TPFPluginInfo pluginInfo) {
        GpkInstallHandler gpkInstallHandler = new GpkInstallHandler(pluginInfo);

        gpkInstallHandler.registerListener(new GpkInstallStatusListener() {
            @Override
            public void onError(TPFPluginInfo pluginInfo, int errorCode) {
                removeGpkInstallHandler(pluginInfo.getPluginName());
            }

            @Override
            public void onComplete(TPFPluginInfo pluginInfo) {

                removeGpkInstallHandler(pluginInfo.getPluginName());
            }
        });

        gpkInstallHandler.start();

        return gpkInstallHandler;
    }

    /**
     * Maps the manifest's JSON keys through Gson's SerializedName; "package" is a Java keyword,
     * hence the field pkg.
     */
    class TPFManifestInfo {
        @SerializedName("name")
        public String name;

        @SerializedName("package")
        public String pkg;

        @SerializedName("versionName")
        public String versionName;

        @SerializedName("versionCode")
        public int versionCode = -1;

        @SerializedName("minPlatformVersion")
        public int minPlatformVersion = 0;
    }
}
