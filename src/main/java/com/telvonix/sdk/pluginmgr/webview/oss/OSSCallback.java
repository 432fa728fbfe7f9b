/*
 * Bridges the OSS SDK's upload callbacks to an UploadFileCallback. Progress becomes a whole
 * percentage and is forwarded on whichever thread the SDK calls it. Success and failure are posted
 * to the main thread as a result code plus payload. On success the payload is JSON holding the
 * final URL and a thumbnail URL built by OssWrapper.handleImage.
 */
package com.telvonix.sdk.pluginmgr.webview.oss;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;
import com.telvonix.sdk.pluginmgr.common.JsCallbackCode;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.util.TPFLog;
import com.telvonix.sdk.util.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

public class OSSCallback<T1 extends OSSRequest, T2 extends OSSResult> implements OSSProgressCallback<T1>, OSSCompletedCallback<T1, T2> {

    private static final String TAG = "OSS";

    /**
     * May be null; every use is guarded, so a null callback only suppresses reporting.
     */
    private UploadFileCallback mCallback;
    /**
     * Public URL of the uploaded object, the CDN host plus object key fixed by OssWrapper when the
     * upload starts.
     */
    private final String mUrl;

    OSSCallback(UploadFileCallback callback, String url) {
        mCallback = callback;
        mUrl = url;
    }


    @Override
    public void onProgress(T1 request, long currentSize, long totalSize) {
        TPFLog.d(TAG, "currentSize:" + currentSize + "totalSize:" + totalSize);
        // Multiplying before dividing keeps the long arithmetic from truncating to 0. For example,
        // 512 of 2048 bytes gives 51200 / 2048 = 25, and a total of 0 reports 100 instead of
        // dividing by zero.
        int progress = totalSize == 0 ? 100 : (int) (100 * currentSize / totalSize);

        if (mCallback != null) {
            mCallback.onProgress(progress);
        }

    }

    @Override
    public void onSuccess(T1 request, T2 result) {
        if (mCallback != null) {
            ThreadUtils.doInMainThread(new Runnable() {
                @Override
                public void run() {
                    Map<String, String> map = new HashMap<>();
                    map.put("url", mUrl);
                    map.put("thumbnails", OssWrapper.handleImage(0, mUrl));
                    mCallback.onResult(JsCallbackCode.SUCCESS.getCode(), JsonUtils.toJson(map));
                }
            });
        }
        TPFLog.d(TAG, "UploadSuccess" + " result: " + result.toString() + " url:" + mUrl);

    }


    @Override
    public void onFailure(T1 request, ClientException clientException, ServiceException serviceException) {
        if (clientException != null) {
            clientException.printStackTrace();
            TPFLog.w(TAG, "clientException:" + clientException.toString());
        }

        if (serviceException != null) {
            TPFLog.w(TAG, "serviceException:" + serviceException.toString());
        }

        if (mCallback != null) {
            ThreadUtils.doInMainThread(new Runnable() {
                @Override
                public void run() {
                    // Failure carries an empty payload; the causes are only logged above.
                    mCallback.onResult(JsCallbackCode.FAIL.getCode(), "");
                }
            });
        }


    }
}
