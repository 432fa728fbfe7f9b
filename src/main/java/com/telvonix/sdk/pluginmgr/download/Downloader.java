/*
 * Wraps an OkDownload DownloadTask and turns its listener callbacks into percent progress,
 * completion and error events for registered DownloaderListeners, each tagged with the caller's
 * userData. createDefaultDownloader builds the task into the plugin download directory, and start
 * enqueues it with this object as its listener. Listeners and userData should be in place before
 * start, because each event carries whatever is set at the moment it fires. The task is built to
 * deliver callbacks on the UI thread.
 */
package com.telvonix.sdk.pluginmgr.download;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.SpeedCalculator;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed;
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend;
import com.telvonix.sdk.util.TPFLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Downloader extends DownloadListener4WithSpeed {
    private static final String TAG = "TPF_Downloader";
    private final DownloadTask mDownloadTask;
    private int mDownloadProgress;
    private long mOffset = 0;
    /**
     * Starts at 1 and is replaced by the total length in infoReady.
     */
    private long mLength = 1;
    /**
     * Passed unchanged to every listener call.
     */
    public Object userData;
    /**
     * Holds the download directory, not the full file path.
     */
    public String tempPath;

    private List<DownloaderListener> mDownloadStatusListenerList = new ArrayList<>();

    Downloader(DownloadTask downloadTask) {
        this.mDownloadTask = downloadTask;
    }

    public static Downloader createDefaultDownloader(String downloadUrl, String fileName) {

        String tempPath = PluginResPath.getDownloadPath();
        File tempFile = new File(tempPath);

        // Callbacks come at most every 64 ms. setPassIfAlreadyCompleted(false) makes an already
        // completed file download again instead of being skipped.
        DownloadTask task = new DownloadTask.Builder(downloadUrl, tempFile).setFilename(fileName)
                .setMinIntervalMillisCallbackProcess(64)
                .setPassIfAlreadyCompleted(false)
                .setAutoCallbackToUIThread(true)
                .build();
        task.setTag(fileName);

        Downloader ret = new Downloader(task);
        ret.tempPath = tempPath;

        return ret;
    }


    public void start() {
        mDownloadTask.enqueue(this);
    }

    @Override
    public void taskStart(DownloadTask task) {

        TPFLog.d(TAG, "task start");
    }

    @Override
    public void infoReady(DownloadTask task, BreakpointInfo info, boolean fromBreakpoint, Listener4SpeedAssistExtend.Listener4SpeedModel model) {
        mOffset = info.getTotalOffset();
        mLength = info.getTotalLength();
        TPFLog.d(TAG, "info ready:offset " + mOffset + " length:" + mLength);
        // The offset is clamped below the length so that progress from here never reads 100. For
        // example, offset 200 of 200 becomes 199, which reports 99. Only taskEnd signals
        // completion. A length of 0 skips the report.
        if (mOffset >= mLength) {
            mOffset = mLength - 1;
        }
        if (mLength != 0) {
            onDownloadProgress((int) (mOffset * 100 / mLength));
        }
    }

    @Override
    public void connectStart(DownloadTask task, int blockIndex, Map<String, List<String>> requestHeaderFields) {

    }

    @Override
    public void connectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaderFields) {

    }

    @Override
    public void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset, SpeedCalculator blockSpeed) {

    }

    // 这个函数会被定期调用
    @Override
    public void progress(DownloadTask task, long currentOffset, SpeedCalculator taskSpeed) {
        mOffset = currentOffset;
        TPFLog.d(TAG, "info progress:offset " + mOffset + " length:" + mLength);

        // The same clamp applies on each periodic call. For example, offset 50 of length 200
        // reports 25.
        if(mOffset >= mLength)
        {
            mOffset = mLength-1;
        }

        if(mLength != 0) {
            onDownloadProgress((int)(mOffset * 100 / mLength));
        }
    }

    @Override
    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info, SpeedCalculator blockSpeed) {

    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause, SpeedCalculator taskSpeed) {
        TPFLog.d(TAG, "taskEnd ");
        // Every cause other than COMPLETED, including cancellation, reaches listeners as onError
        // with the cause name, for example "CANCELED"; realCause is not passed on.
        if (cause ==  EndCause.COMPLETED) {
            onComplete();
        } else {
            onError(cause.name());
        }

    }


    public int getDownloadProgress() {
        return mDownloadProgress;
    }

    public void cancelDownload() {
        mDownloadTask.cancel();
    }

    /**
     * A null listener is logged and ignored. The same listener added twice is notified twice.
     */
    public void registerListener(DownloaderListener listener) {
        if (null != listener) {
            mDownloadStatusListenerList.add(listener);
        } else {
            TPFLog.e(TAG, "registerListener: listener is null");
        }
    }

    private void onComplete() {
        for (DownloaderListener listener : mDownloadStatusListenerList) {
            listener.onComplete(userData);
        }
    }

    private void onError(String error) {
        for (DownloaderListener listener : mDownloadStatusListenerList) {
            listener.onError(userData, error);
        }

    }

    private void onDownloadProgress(int progress) {
        // The last percent is stored before notifying, so getDownloadProgress matches what
        // listeners were just given.
        mDownloadProgress = progress;
        for (DownloaderListener listener : mDownloadStatusListenerList) {
            listener.onProgress(userData, progress);
        }
    }


    public interface DownloaderListener {
        /**
         * 下载完成
         *
         * @param userData 下载记录的附加数据
         */
        void onComplete(Object userData);

        /**
         * 下载异常
         *
         * @param userData     下载记录的附加数据
         * @param errorMessage 下载的异常信息
         */
        void onError(Object userData, String errorMessage);

        /**
         * 下载进度
         *
         * @param userData         下载记录的附加数据
         * @param downloadProgress 当前下载的进度
         */
        void onProgress(Object userData, int downloadProgress);
    }
}
