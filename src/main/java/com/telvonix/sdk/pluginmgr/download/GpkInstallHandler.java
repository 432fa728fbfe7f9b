/*
 * Installs a downloaded plugin package on a single background thread and reports the result on the
 * main thread. doDecompression checks the zip's MD5 against the expected value, verifies its
 * signature, unzips it to a temporary directory, confirms the start page and manifest exist,
 * replaces the installed directory by renaming, and finally checks the manifest's version.
 * mStatusCode is RES_UNKNOWN_ERROR before start, RES_DECOMPRESSION while the work runs, and the
 * final code once listeners are notified. Listeners are notified once, on completion, each in
 * turn.
 */
package com.telvonix.sdk.pluginmgr.download;

import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.model.TPFPluginInfo;
import com.telvonix.sdk.util.FileIOUtils;
import com.telvonix.sdk.util.JarUtils;
import com.telvonix.sdk.util.TPFLog;
import com.telvonix.sdk.util.ThreadUtils;
import com.telvonix.sdk.util.UnzipUtils;

import java.util.ArrayList;
import java.util.List;

public class GpkInstallHandler {
    private static final String TAG = "TPF_GpkInstall";

    private final List<GpkInstallStatusListener> mListenerList = new ArrayList<>();
    private TPFPluginInfo mPluginInfo;
    private int mStatusCode = PluginResErrorCode.RES_UNKNOWN_ERROR;
    private String mMd5;
    private String mPluginName;

    public GpkInstallHandler(TPFPluginInfo pluginInfo) {
        mPluginInfo = pluginInfo;
        mPluginName = pluginInfo.getPluginName();
        mMd5 = pluginInfo.getFileMd5();
    }


    public int getStatusCode() {
        return mStatusCode;
    }


    public void start() {
        // Set synchronously, so a caller polling getStatusCode sees the install as in progress
        // right after start.
        mStatusCode = PluginResErrorCode.RES_DECOMPRESSION;
        ThreadUtils.getSinglePool().execute(new Runnable() {
            @Override
            public void run() {
                install();
            }
        });
    }

    public void registerListener(GpkInstallStatusListener listener) {
        mListenerList.add(listener);
    }


    private void install() {
        final int code = doDecompression();
        TPFLog.d(TAG, "installGPK code: " + code);
        // The code is worked out off the main thread, but it is stored and listeners are called on
        // the main thread. RES_OK calls onComplete on each listener; any other code calls onError
        // with that code.
        ThreadUtils.doInMainThread(new Runnable() {
            @Override
            public void run() {
                mStatusCode = code;
                if (code == PluginResErrorCode.RES_OK) {
                    for (GpkInstallStatusListener listener : mListenerList) {
                        listener.onComplete(mPluginInfo);
                    }
                } else {
                    for (GpkInstallStatusListener listener : mListenerList) {
                        listener.onError(mPluginInfo, mStatusCode);
                    }
                }
            }
        });
    }


    /**
     * Both the start page and the manifest must exist under path; a missing directory or file
     * gives RES_INCOMPLETE.
     */
    private int checkGpk(String path) {
        if (FileIOUtils.isDirExists(path)) {
            String indexFile = path + PluginResPath.getPluginStartPage();
            String manifestFile = path + PluginResPath.getManifest();
            if (FileIOUtils.isFileExists(indexFile) && FileIOUtils.isFileExists(manifestFile)) {
                return PluginResErrorCode.RES_OK;
            }
        }
        return PluginResErrorCode.RES_INCOMPLETE;
    }

    /**
     * Order matters. The zip is deleted on an MD5 or verify failure and after any unzip attempt,
     * so a retry needs a fresh download. The temporary directory is cleared first so that files
     * left by an earlier attempt do not mix in. The installed directory is deleted only after the
     * unpacked files pass checkGpk, so a bad package leaves the old install in place. After the
     * rename the old install is gone, so a manifest failure leaves the new files installed while
     * still reporting an error.
     */
    private int doDecompression() {
        boolean ret;
        //检查文件的md5
        String zipfile = PluginResPath.getDownloadPluginFile(mPluginName);
        TPFLog.d(TAG, "zipfile:" + zipfile);
        String md5 = FileIOUtils.getFileMd5(zipfile);
        // The comparison ignores case, so hex digests in upper and lower case both match.
        if (!md5.equalsIgnoreCase(mMd5)) {
            TPFLog.e(TAG, "plugin download: errMd5:protocol:" + mMd5 + ", calc=" + md5);
            FileIOUtils.deleteFile(zipfile);
            return PluginResErrorCode.RES_MD5_ERROR;
        }

        ret = JarUtils.verify(zipfile);
        if(!ret){
            FileIOUtils.deleteFile(zipfile);
            return PluginResErrorCode.RES_VERIFY_ERROR;
        }

        //解压缩到临时文件
        String pluginTempPath = PluginResPath.getUnzipPluginTempPath(mPluginName);
        if (!FileIOUtils.deleteDir(pluginTempPath)) {
            return PluginResErrorCode.RES_DELETE_DIR_ERROR;
        }

        ret = UnzipUtils.unZipFileTo(zipfile, pluginTempPath);
        FileIOUtils.deleteFile(zipfile);

        if (!ret) {
            return PluginResErrorCode.RES_UNZIP_ERROR;
        }

        //检查解压缩的文件
        int checkCode = checkGpk(pluginTempPath);
        if (checkCode != PluginResErrorCode.RES_OK) {
            return checkCode;
        }

        //删除已经安装的文件
        String installPath = PluginResPath.getPluginPath(mPluginName);
        if (!FileIOUtils.deleteDir(installPath)) {
            return PluginResErrorCode.RES_DELETE_DIR_ERROR;
        }

        //解压缩的文件重命名为安装文件
        if (!FileIOUtils.renameFile(pluginTempPath, installPath)) {
            return PluginResErrorCode.RES_RENAME_ERROR;
        }

        //获取插件信息
        return checkManifest(mPluginInfo);
    }


    /**
     * Returns null when the directory or the manifest is missing, or when reading or parsing
     * throws; such exceptions are logged.
     */
    private PluginResMgr.TPFManifestInfo getPluginManifestInfo(String gpkId) {
        PluginResMgr.TPFManifestInfo tpfManifestInfo = null;
        try {
            String fullPath = PluginResPath.getPluginPath(gpkId);
            String fullFile = fullPath + PluginResPath.getManifest();
            if (!FileIOUtils.isDirExists(fullPath) || !FileIOUtils.isFileExists(fullFile)) {
                return null;
            }
            String json = FileIOUtils.readFile2String(fullFile);
            tpfManifestInfo = JsonUtils.fromJson(json, PluginResMgr.TPFManifestInfo.class);
        } catch (Exception ex) {
            TPFLog.e(TAG, "[RES_MANIFEST_ERROR] " + ex.toString());
        }

        return tpfManifestInfo;
    }

    private int checkManifest(TPFPluginInfo pluginInfo) {
        PluginResMgr.TPFManifestInfo manifestInfo = getPluginManifestInfo(pluginInfo.getPluginName());
        if (null == manifestInfo) {
            return PluginResErrorCode.RES_MANIFEST_ERROR;
        }

        // The version must equal the expected one exactly. For example, a manifest with 3 against
        // an expected 4 gives RES_PLUGIN_VERSION_NOT_MATCH. A negative minPlatformVersion is the
        // only platform check; no upper bound is compared.
        if (manifestInfo.versionCode < 0 || manifestInfo.versionCode != pluginInfo.getVersionCode()) {
            return PluginResErrorCode.RES_PLUGIN_VERSION_NOT_MATCH;
        }

        if (manifestInfo.minPlatformVersion < 0) {
            return PluginResErrorCode.RES_JSLIB_NOT_SUPPORT;
        }

        return PluginResErrorCode.RES_OK;
    }
}
