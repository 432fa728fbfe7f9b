/*
 * Process-wide log controller: a lazily created singleton holds the level threshold, the write and
 * upload switches, the upload time window and the retention span. PluginLog calls init, which
 * fixes the log directory, prepares LogToFileSaver and an OssUpload, and posts a LogConfigRequest.
 * That request's callback pushes server settings through the chained setters, then calls delete
 * and then upload. writeLog forwards entries to the file saver, while upload and delete pick files
 * in the log directory by lastModified.
 */
package com.telvonix.sdk.log;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.telvonix.sdk.log.request.LogConfigRequest;
import com.telvonix.sdk.log.save.LogToFileSaver;
import com.telvonix.sdk.log.upload.OssUpload;
import com.telvonix.sdk.util.FileIOUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

public class Logger {

    private static final String TAG = "TPF_Logger";

    private static final String LOG_PATH = "tpfLogs";

    private static Logger sLogger;

    private boolean mEnableUpload;

    private boolean mEnableWrite;

    private int mLogLevel;

    private long mStartUploadMills;

    private long mEndUploadMills;

    private long mDeleteMills;

    private String mLogDir;

    private OssUpload mUpload;

    private Application mApp;

    /**
     * Defaults before any server config: wifi-only, writing on, DEBUG threshold, an upload window
     * of 0 to Long.MAX_VALUE, and a retention of 1000*60*60*24*7 = 604800000 ms, seven days.
     * Upload stays off until enabled.
     */
    private Logger() {
        mWifiOnly = true;
        mEnableWrite = true;
        mLogLevel = Log.DEBUG;
        mStartUploadMills = 0;
        mEndUploadMills = Long.MAX_VALUE;
        mDeleteMills = 1000*60*60*24*7;
    }

    /**
     * Creates the instance on first call under the class lock, rechecking inside so a second
     * racing caller reuses it.
     */
    public static Logger getInstance() {
        if (sLogger == null) {
            synchronized (Logger.class) {
                if (sLogger == null) {
                    sLogger = new Logger();
                }
            }
        }
        return sLogger;
    }

    public Logger setCacheSize(long cacheSize) {
        LogToFileSaver.getInstance().setLogMaxSize(cacheSize);
        return this;
    }

    public Logger setWifiOnly(boolean wifiOnly) {
        this.mWifiOnly = wifiOnly;
        return this;
    }

    public Logger setLogLevel(int logLevel) {
        mLogLevel = logLevel;
        return this;
    }

    public Logger setEnableUpload(boolean enableUpload) {
        mEnableUpload = enableUpload;
        return this;
    }

    public Logger setEnableWrite(boolean enableWrite) {
        mEnableWrite = enableWrite;
        return this;
    }

    public Logger setUploadStartTime(long startTime) {
        mStartUploadMills = startTime;
        return this;
    }

    public Logger setUploadEndTime(long endTime) {
        mEndUploadMills = endTime;
        return this;
    }

    public Logger setDeleteTime(long deleteTime) {
        mDeleteMills = deleteTime;
        return this;
    }

    public Logger setOssConfig(String accessKey, String secretKey, String securityToken,
        String endPoint, String bucket) {
        mUpload.accessKey(accessKey).secretKey(secretKey).securityToken(securityToken)
            .endPoint(endPoint).bucket(bucket);
        return this;
    }

    /**
     * mLogDir and mUpload are set before the config request is posted, because its callback calls
     * setOssConfig, delete and upload, which use them.
     */
    void init(Application app) {
        mApp = app;
        mLogDir = app.getApplicationInfo().dataDir + File.separator + LOG_PATH;
        LogToFileSaver.init(app, mLogDir);
        mUpload = new OssUpload();
        new LogConfigRequest().post();
    }


    /**
     * Entries below the threshold are dropped. With the default DEBUG (3) a VERBOSE (2) entry is
     * skipped, and after a config default of ERROR (6) only ERROR and ASSERT pass.
     */
    void writeLog(String tag, Object content, int logLevel) {
        if (mEnableWrite && logLevel >= mLogLevel) {
            LogToFileSaver.getInstance().write(tag, content, logLevel);
        }
    }

    private boolean mWifiOnly;

    /**
     * Uploads every file whose lastModified lies in [start, end], both ends inclusive, in epoch
     * milliseconds. Does nothing unless upload was enabled, nor off wifi while wifi-only is set.
     */
    public void upload() {
        if (!mEnableUpload || (mWifiOnly && !isWifi())) {
            return;
        }
        //上传符合时间范围内的文件
        List<File> files = FileIOUtils.listFilesInDirWithFilter(mLogDir, new FileFilter() {
            @Override public boolean accept(File pathname) {
                // The window is read when upload runs, so setters called before it decide which
                // files are picked.
                return pathname != null && mStartUploadMills<=pathname.lastModified()
                    && mEndUploadMills>=pathname.lastModified();
            }
        });
        for (File f : files) {
            mUpload.uploadFile(f);
        }
    }

    /**
     * False when there is no active network, when it is not connected, or when it is not
     * TYPE_WIFI.
     */
    private boolean isWifi() {
        ConnectivityManager manager = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    //删除超过保留时长且早于上传起始时间的文件
    public void delete() {
        try {
            final long mills = System.currentTimeMillis();
            List<File> files = FileIOUtils.listFilesInDirWithFilter(mLogDir, new FileFilter() {
                @Override public boolean accept(File pathname) {
                    // A file is removed only if it is older than the retention span and also older
                    // than the upload start, so files inside the upload window are kept. With a
                    // start of 0, no file with a non-negative lastModified qualifies.
                    return pathname != null && mills - pathname.lastModified() > mDeleteMills
                        && mStartUploadMills>pathname.lastModified();
                }
            });
            for (File f:files) {
                FileIOUtils.deleteFile(f);
            }
        } catch (Exception e) {
            // Any failure ends the loop and is only printed, so files already deleted stay gone
            // and the rest remain.
            e.printStackTrace();
        }
    }

}
