/*
 * Runs file downloads through okdownload, keeping one DownloadTask per URL in map so that a
 * repeated request or a pause finds the same task. download builds the task, stores the request as
 * a JSON tag plus a type tag and a retry counter, and enqueues it with a DownloadListener that
 * calls back into the onTask methods. A failed task is retried through a Handler with a growing
 * delay until the retry limit is reached. A completed task is checked against an optional Md5
 * before its result is sent. Progress and results go to TPFSdk, and go to the Ex callbacks when
 * the type tag is TaskMicro.
 */
package com.telvonix.sdk;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.liulishuo.okdownload.DownloadTask;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.util.FileIOUtils;
import com.telvonix.sdk.util.TPFLog;

import java.util.HashMap;

class DownloadUtils {
    private static final String TAG = "TPF_Download";
    /**
     * Keyed by URL. Entries are removed on complete, cancel, final failure or onDestroy, so the
     * next download of that URL builds a fresh task.
     */
    private HashMap<String, DownloadTask> map = new HashMap<>();
    /**
     * A Task_Type with this value routes progress and result callbacks to the Ex variants of
     * TPFSdk.
     */
    private static final String TASK_MICRO = "TaskMicro";
    /**
     * These are keys for DownloadTask.addTag: one for the request's type string and one for the
     * number of retries already scheduled.
     */
    private static final int TASK_TYPE = 1;
    private static final int TASK_RETRY_TIME = 2;

    private static final int DEFAULT_RETRY_NUM = 3;
    private static final int DEFAULT_RETRY_INTERVAL = 1000;

    /**
     * These are static and are overwritten by every download call that passes RetryNum or
     * RetryInterval, so the latest values apply to later failures of every task.
     */
    private static int MAX_RETRY_NUM = DEFAULT_RETRY_NUM;
    private static int MAX_RETRY_INTERVAL = DEFAULT_RETRY_INTERVAL;


    private static RetryHandler handler;

    private static DownloadUtils sInstance;

    static DownloadUtils getInstance() {
        if (null == sInstance) {
            synchronized (DownloadUtils.class) {
                if (null == sInstance) {
                    sInstance = new DownloadUtils();
                }
            }
        }
        return sInstance;
    }

    private DownloadUtils() {
        handler = new RetryHandler();
    }

    /**
     * Re-enqueues a failed task after the delay set in onTaskFail. msg.obj is always the
     * DownloadTask, and the new listener reports to the singleton.
     */
    private static class RetryHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DownloadTask task = (DownloadTask) msg.obj;
            TPFLog.d(TAG, "taskRetry:" + task.getUrl());
            task.enqueue(new DownloadListener(sInstance));
        }
    }


    void download(TPFSdkInfo info) {

        Integer maxSpeed = info.getInt("MaxSpeed");
        String url = info.getString("Url");
        String path = info.getString("Path");
        String fileName = info.getString("Name");
        String type = info.getString("Task_Type");

        Integer retryNum = info.getInt("RetryNum");
        Integer retryInterval = info.getInt("RetryInterval");

        if (null != retryNum) {
            MAX_RETRY_NUM = retryNum;
        }

        if (null != retryInterval) {
            MAX_RETRY_INTERVAL = retryInterval;
        }

        TPFLog.d(TAG, "download_url:" + url);
        // If Url, Path or Name is missing, code 37 is reported at once with a null info, and no
        // task is created.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path) || TextUtils.isEmpty(fileName)) {
            sendResultCallback(type, 37, null);
        } else {
            DownloadTask task = map.get(url);
            // An existing task for the same URL is enqueued again rather than rebuilt, so it keeps
            // its tags and its retry count.
            if (task == null) {
                task = new DownloadTask
                        .Builder(url, path, fileName)
                        // the served okdownload 1.0.7 has no speed limit, so MaxSpeed is not applied
                        .setMinIntervalMillisCallbackProcess(1000)
                        .build();
                // The whole request is kept as the task tag, so each callback can rebuild a
                // TPFSdkInfo with the caller's fields, including Md5.
                task.setTag(info.toJson());
                task.addTag(TASK_TYPE, String.valueOf(type));
                task.addTag(TASK_RETRY_TIME, 0);
                map.put(url, task);
            }
            task.enqueue(new DownloadListener(this));
        }
    }


    boolean pauseDownload(String url) {
        boolean success = false;
        TPFLog.d(TAG, "pauseDownload url:" + url);
        DownloadTask task = map.get(url);
        if (null != task) {
            // a retry waiting for its turn would start the paused task again
            handler.removeMessages(0, task);
            task.cancel();
            success = true;
        }
        return success;
    }

    void onDestroy() {
        // map and handler stay for the callbacks of tasks still running; waiting retries are dropped
        if (null != map) {
            map.clear();
        }
        handler.removeCallbacksAndMessages(null);
    }

    void onTaskStart(DownloadTask task) {
        TPFLog.d(TAG, "onTaskStart url:" + task.getUrl());
    }

    void onTaskRunning(DownloadTask task, long offset, long totalSize) {
        TPFLog.d(TAG, "onTaskRunning url:" + task.getUrl());
        // Progress carries the original request fields plus Offset and Length as decimal strings.
        TPFSdkInfo tpfSdkInfo = new TPFSdkInfo(task.getTag().toString());
        tpfSdkInfo.put("Offset", Long.toString(offset));
        tpfSdkInfo.put("Length", Long.toString(totalSize));
        sendProgressCallback(task.getTag(TASK_TYPE).toString(), tpfSdkInfo);
    }

    void onTaskComplete(DownloadTask task) {
        TPFLog.d(TAG, "onTaskComplete url:" + task.getUrl());
        int errorCode = 0;
        TPFSdkInfo info = new TPFSdkInfo(task.getTag().toString());
        String md5 = info.getString("Md5");
        //md5为空时不校验，直接通知回调方法
        if (!TextUtils.isEmpty(md5)) {
            String path = task.getFile().getAbsolutePath();
            String realMd5 = FileIOUtils.getFileMd5(path);
            // equalsIgnoreCase accepts the given digest in either letter case. On a mismatch a
            // result is still sent, with code 38, after the file is deleted.
            if (!md5.equalsIgnoreCase(realMd5)) {
                //校验失败，删除文件
                errorCode = 38;
                FileIOUtils.deleteFile(path);
            }
        }
        sendResultCallback(task.getTag(TASK_TYPE).toString(), errorCode, info);
        // Dropping the entry lets a later download of this URL build a new task whose retry count
        // starts at zero.
        map.remove(task.getUrl());
    }

    void onTaskCancel(DownloadTask task) {
        // Cancel, as triggered by pauseDownload, drops the task, so resuming means calling
        // download again, which builds a new task.
        map.remove(task.getUrl());
    }

    void onTaskFail(DownloadTask task) {
        TPFLog.e(TAG, "onTaskFail url:" + task.getUrl());
        // The retry count lives on the task. With the defaults 3 and 1000, failures schedule
        // retries after 1000, 2000 and 3000 ms, and the fourth failure takes the else branch and
        // reports 37.
        int num = (int) task.getTag(TASK_RETRY_TIME);
        if (num < MAX_RETRY_NUM) {
            TPFLog.d(TAG, "retry:" + task.getUrl() + " num:" + num);
            num = num + 1;
            task.addTag(TASK_RETRY_TIME, num);

            // A new Message has what 0, which pauseDownload's removeMessages(0, task) matches in
            // order to drop a pending retry.
            Message msg = new Message();
            msg.obj = task;
            handler.sendMessageDelayed(msg, num * MAX_RETRY_INTERVAL);
        } else {
            TPFSdkInfo tpfSdkInfo = new TPFSdkInfo(task.getTag().toString());
            sendResultCallback(task.getTag(TASK_TYPE).toString(), 37, tpfSdkInfo);
            map.remove(task.getUrl());
        }
    }

    void onTaskStop(DownloadTask task) {
        TPFLog.d(TAG, "onTaskStop");
    }

    private void sendProgressCallback(String type, TPFSdkInfo info) {
        if (TASK_MICRO.equals(type)) {
            TPFSdk.getInstance().onDownloadProgressEx(info);
        } else {
            TPFSdk.getInstance().onDownloadProgress(info);
        }
    }

    private void sendResultCallback(String type, int code, TPFSdkInfo info) {
        if (TASK_MICRO.equals(type)) {
            TPFSdk.getInstance().onDownloadResultEx(code, info);
        } else {
            TPFSdk.getInstance().onDownloadResult(code, info);
        }
    }
}
