/*
 * Turns okdownload's callbacks for one task into calls on one DownloadUtils. taskStart and
 * progress pass straight through, and taskEnd picks one of DownloadUtils' end calls by the
 * EndCause. retry and connected are left empty, so a resumed or newly connected run is heard of
 * only through progress.
 */
package com.telvonix.sdk;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist;
import com.telvonix.sdk.util.TPFLog;

/**
 * okdownload listener for one enqueue of a task; passes the task's progress and end on to
 * DownloadUtils.
 */
class DownloadListener extends DownloadListener1 {
    private static final String TAG = "TPF_Download";
    /**
     * This class keeps no state of its own; every callback it reports goes to this one object.
     */
    private final DownloadUtils downloadUtils;

    DownloadListener(DownloadUtils downloadUtils) {
        this.downloadUtils = downloadUtils;
    }

    @Override
    public void taskStart(DownloadTask task, Listener1Assist.Listener1Model model) {
        downloadUtils.onTaskStart(task);
    }

    @Override
    public void retry(DownloadTask task, ResumeFailedCause cause) {
    }

    @Override
    public void connected(DownloadTask task, int blockCount, long currentOffset,
                          long totalLength) {
    }

    @Override
    public void progress(DownloadTask task, long currentOffset, long totalLength) {
        // Called repeatedly while the task runs; both offsets are passed on unchanged, along with
        // the task.
        downloadUtils.onTaskRunning(task, currentOffset, totalLength);
    }

    /**
     * COMPLETED, CANCELED (pause) and ERROR/PRE_ALLOCATE_FAILED (retried by DownloadUtils) each
     * have their own call. FILE_BUSY and SAME_TASK_BUSY mean another run of the task is still
     * going and will report itself, so this run only stops.
     */
    @Override
    public void taskEnd(DownloadTask task, EndCause cause, Exception realCause,
                        Listener1Assist.Listener1Model model) {
        switch (cause) {
            case COMPLETED:
                downloadUtils.onTaskComplete(task);
                break;
            case CANCELED:
                downloadUtils.onTaskCancel(task);
                break;
            case FILE_BUSY:
            case SAME_TASK_BUSY:
                downloadUtils.onTaskStop(task);
                break;
            // Catches every remaining EndCause, ERROR and PRE_ALLOCATE_FAILED included; realCause
            // reaches only the log, and DownloadUtils gets just the task.
            default:
                TPFLog.w(TAG, "taskEnd " + cause + ": " + realCause);
                downloadUtils.onTaskFail(task);
                break;
        }
    }
}
