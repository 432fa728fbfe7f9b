/*
 * Completion handler for one OSS upload. It carries the remote URL, the local file path, the
 * uploaded object name and a ts value. On success it deletes the local file and posts a
 * LogUploadRequest with the name, URL and ts. On failure it only logs the exceptions, leaving the
 * local file in place.
 */
package com.telvonix.sdk.log.upload;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.telvonix.sdk.log.request.LogUploadRequest;
import com.telvonix.sdk.util.FileIOUtils;
import com.telvonix.sdk.util.TPFLog;

/**
 * 上传日志回调
 */
public class OSSCallback<T1 extends OSSRequest, T2 extends OSSResult> implements
        OSSCompletedCallback<T1, T2> {
    private static final String TAG = "TPF_OssCallback";
    private final String mUrl;
    private final String mFilePath;
    private final String mFileName;
    private final String mTs;

    /**
     * Package-private; OssUpload.uploadFile builds one per upload.
     */
    OSSCallback(String url, String filePath, String fileName, String ts) {
        mUrl = url;
        mFilePath = filePath;
        mFileName = fileName;
        mTs = ts;
    }

    @Override
    public void onSuccess(T1 request, T2 result) {
        TPFLog.d(TAG, "upload suc: " + mUrl);
        FileIOUtils.deleteFile(mFilePath);
        // Sent after the local copy is deleted, reporting where the object now lives.
        new LogUploadRequest(mFileName, mUrl, mTs).post();
    }

    @Override
    public void onFailure(T1 request, ClientException clientException, ServiceException serviceException) {
        // Either exception may be null, and each one present is logged on its own.
        if (clientException != null) {
            // 本地异常如网络异常等
            clientException.printStackTrace();
            TPFLog.w(TAG, "clientException:" + clientException.toString());
        }
        if (serviceException != null) {
            // 服务异常
            TPFLog.w(TAG, "serviceException:" + serviceException.toString());
        }
    }

}
