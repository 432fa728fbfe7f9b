/*
 * Appends log entries to text files in a directory given to init, doing the file work off the
 * caller's thread. write queues a WriteCall on the shared LogThreadPoolManager. When each task
 * runs, it picks or rotates the current file, held in the static sLogFile, then appends one
 * formatted line or a Throwable's stack trace. A new file is named by the current time in
 * milliseconds and starts with a header line of package name, version code, version name, brand,
 * model and OS release. init must run before write, because write and each task do nothing while
 * sContext or instance is null; reset clears both.
 */
package com.telvonix.sdk.log.save;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.telvonix.sdk.util.FileIOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 写日志文件
 */
public class LogToFileSaver {
    private static final String TAG = "TPF_LogSave";
    private static LogToFileSaver instance;
    private static Context sContext;
    private static String sLogDirName;
    private static File sLogFile;

    /**
     * Shared by every WriteCall to stamp each line with a millisecond timestamp.
     */
    private static final SimpleDateFormat sLogSDF =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Executor for WriteCall tasks; write only queues onto it, so entries reach disk later.
     */
    private static LogThreadPoolManager logService = LogThreadPoolManager.newInstance();
    /**
     * Byte size beyond which the current file is replaced: 3 * 1048576 = 3145728 bytes. getLogFile
     * also compares it, divided by 1024 (3072), with free space in KB.
     */
    private static long LOG_MAX_SIZE = 3 * (1024 * 1024);//3M

    private LogToFileSaver() {
    }

    public static void init(Context context, String dirName) {
        sLogDirName = dirName;
        // Keeps the application context rather than the passed one, so a passed Activity is not
        // retained.
        sContext = context.getApplicationContext();
        instance = getInstance();
    }

    public static LogToFileSaver getInstance() {
        if (instance == null) {
            synchronized (LogToFileSaver.class) {
                if (instance == null) {
                    instance = new LogToFileSaver();
                }
            }
        }
        return instance;
    }

    /**
     * Clears the state, so write stops queueing and already queued tasks return early; after a
     * later init the first task starts a new file because sLogFile is null.
     */
    public static void reset() {
        sContext = null;
        instance = null;
        sLogFile = null;
    }

    private static long getLogFileSize(File logFile) {
        // A null or missing file reports 0, so it never counts as oversized.
        long size = 0;
        if (logFile != null && logFile.exists()) {
            size = logFile.length();
        }
        return size;
    }

    /*读取日志所在数据分区剩余的空间 KB*/
    private long readSystemSpace() {
        File root = Environment.getDataDirectory();
        StatFs sf = new StatFs(root.getPath());
        long blockSize = sf.getBlockSize();
        long availCount = sf.getAvailableBlocks();
        // Free blocks times block size gives bytes, divided by 1024 for KB; for example 1000
        // blocks of 4096 bytes give 4000 KB.
        return availCount * blockSize / 1024;
    }

    public void setLogMaxSize(long maxSize) {
        // Replaces the static limit shared by all tasks; it takes effect at the next task's size
        // check.
        LOG_MAX_SIZE = maxSize;
    }

    /**
     * 新建日志文件
     */
    private File getLogFile() {
        boolean isEnableWriteLog;
        long spaceSystem = readSystemSpace();
        // With the default limit, the branch that keeps existing logs is taken only while more
        // than 3072 KB are free.
        if (spaceSystem > LOG_MAX_SIZE / 1024) {
            isEnableWriteLog = true;
        } else {
            isEnableWriteLog = false;
        }
        File file = new File(sLogDirName, String.valueOf(System.currentTimeMillis()));
        if (isEnableWriteLog) {
            createNewFile(file);
        } else {
            // When free space is at or below the limit, the whole log directory is removed before
            // the new file is created.
            FileIOUtils.deleteDir(sLogDirName);
            createNewFile(file);
        }
        return file;
    }

    /**
     * Writes the header; if the package lookup fails, the package fields are left out and the
     * brand, model and release part is still written.
     */
    private void createNewFile(File file) {
        StringBuilder sb = new StringBuilder();
        sb.append("AppInfo:");
        PackageManager packageManager = sContext.getPackageManager();
        ApplicationInfo applicationInfo = sContext.getApplicationInfo();
        try {
            PackageInfo packInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
            sb.append(packInfo.packageName)
                    .append("|")
                    .append(packInfo.versionCode)
                    .append('|')
                    .append(packInfo.versionName)
                    .append('|');
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sb.append(android.os.Build.BRAND).append('|')
                .append(Build.MODEL).append('|')
                .append(Build.VERSION.RELEASE).append('\n');
        try {
            FileIOUtils.createOrExistsFile(file);
            // Opened without append, so the header replaces any existing content;
            // try-with-resources closes the stream even when write throws.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(sb.toString().getBytes());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the queueing is synchronized; the file I/O happens later on the pool thread, and the
     * entry is silently dropped when not initialized.
     */
    public synchronized void write(String tag, Object str, int level) {
        if (sContext != null && instance != null) {
            logService.addExecuteTask(new WriteCall(tag, str, level));
        }
    }

    /**
     * One pending entry: a Throwable in mStr is written as a stack trace, any other object through
     * toString.
     */
    private static class WriteCall implements Runnable {
        private Object mStr;
        private String tag;
        private int level;

        WriteCall(String tag, Object str, int level) {
            this.tag = tag;
            this.mStr = str;
            this.level = level;
        }

        @Override
        public void run() {
            // An entry queued before reset is dropped, as write drops it after reset.
            if (sContext == null || instance == null) {
                return;
            }
            // A new file is chosen when none is set yet or when the chosen one no longer exists on
            // disk.
            if (sLogFile == null || !sLogFile.exists()) {
                sLogFile = instance.getLogFile();
            }
            long fileSize = getLogFileSize(sLogFile);
            // Rotation: once the file exceeds the limit (for example 3145729 bytes with the
            // default), later entries go to a fresh file while the old one stays in the directory.
            if (fileSize > LOG_MAX_SIZE) {
                sLogFile = instance.getLogFile();
            }

            try {
                // FileWriter in append mode keeps the header and earlier lines; the writer is
                // opened and closed for every entry.
                PrintWriter printWriter = new PrintWriter(new FileWriter(
                        sLogFile, true), true);
                if (mStr instanceof Throwable) {
                    printEx(printWriter, tag);
                } else {
                    printWriter.println(formatLogMsg(tag, mStr.toString(), level));
                }
                printWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        private void printEx(PrintWriter pw, String tag) {
            // The header line is always marked E, whatever level was passed, and the stack trace
            // lines follow it.
            pw.println(sLogSDF.format(new Date()) + "|"
                    + "E" + "|" + tag + "|");
            ((Throwable) mStr).printStackTrace(pw);
        }

        private String formatLogMsg(String tag, String msg, int logLevel) {
            String time;
            String logLevelStr;
            time = sLogSDF.format(Calendar.getInstance().getTime());
            logLevelStr = getLogLevelStr(logLevel);
            // For example, tag "Net", message "ok" and Log.INFO give the timestamp followed by
            // "|I|Net|ok".
            return time + "|" + logLevelStr + "|" + tag + "|" + msg;
        }

        private String getLogLevelStr(int logLevel) {
            String logLevelStr;
            switch (logLevel) {
                case Log.ASSERT:
                    logLevelStr = "A";
                    break;
                case Log.DEBUG:
                    logLevelStr = "D";
                    break;
                case Log.VERBOSE:
                    logLevelStr = "V";
                    break;
                case Log.ERROR:
                    logLevelStr = "E";
                    break;
                case Log.INFO:
                    logLevelStr = "I";
                    break;
                case Log.WARN:
                    logLevelStr = "W";
                    break;
                default:
                    // Level values not listed above fall back to V, the same as VERBOSE.
                    logLevelStr = "V";
                    break;
            }
            return logLevelStr;
        }
    }
}
