/*
 * Uploads a local file to OSS storage with temporary credentials and reports through an
 * UploadFileCallback. uploadFile parses the parameters, then init loads the stored config and
 * creates or refreshes the shared client. The file is then checked and named by its MD5, and an
 * asynchronous put is started whose outcome arrives through OSSCallback. The client and config are
 * static and shared by every upload, so each call's credentials replace the previous ones.
 */
package com.telvonix.sdk.pluginmgr.webview.oss;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.pluginmgr.common.JsCallbackCode;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.dispatcher.CmdDispatcherWeb;
import com.telvonix.sdk.util.TPFLog;

import java.io.File;
import java.io.IOException;

public class OssWrapper {

    /**
     * Created on the first successful init and reused afterwards; later inits only swap its
     * credentials.
     */
    private static OSS sOss;
    private static OssConfig sOssConfig;

    private static final String TAG = OssWrapper.class.getSimpleName();


    private static boolean init(OssToken stsToken) {
        // Reads the config registered under oss_config; without it init fails and uploadFile
        // reports CONFIG_ERROR.
        sOssConfig = (OssConfig) CmdDispatcherWeb.configMap.get("oss_config");
        if (sOssConfig == null) {
            return false;
        }
        // Must run before either provider is built, since the token arrives Base64-encoded and the
        // provider is given the decoded value.
        stsToken.setToken(BinaryUtil.fromBase64String(stsToken.getToken()));
        TPFLog.d(TAG, "stsToken:" + stsToken.toString());

        if (sOss == null) {
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时
            conf.setSocketTimeout(15 * 1000); // socket超时
            conf.setMaxConcurrentRequest(5); // 最大并发请求数
            conf.setMaxErrorRetry(1); // 失败后最大重试次数

            OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(stsToken.getAccessId(), stsToken.getSecretId(), stsToken.getToken());
            sOss = new OSSClient(TPFSdk.getInstance().getContext(), sOssConfig.getEndPoint(), credentialProvider);
        } else {
            sOss.updateCredentialProvider(new OSSStsTokenCredentialProvider(stsToken.getAccessId(), stsToken.getSecretId(), stsToken.getToken()));
        }

        return true;
    }


    public static void uploadFile(String jsonParams, UploadFileCallback callback) {

        // the raw params carry credentials, so they are not logged
        TPFLog.d(TAG, "param received");

        OssToken ossToken = JsonUtils.fromJson(jsonParams, OssToken.class);

        if (ossToken == null || ossToken.getPath() == null) {
            TPFLog.e(TAG, "param error");
            // Error paths before the upload starts report synchronously on the caller's thread,
            // unlike OSSCallback's main-thread results.
            callback.onResult(JsCallbackCode.PARAM_ERROR.getCode(), "");
            return;
        } else {
            if (!init(ossToken)) {
                TPFLog.e(TAG, "no init config");
                callback.onResult(JsCallbackCode.CONFIG_ERROR.getCode(), "");
                return;
            }
        }

        String filePath = ossToken.getPath();
        TPFLog.d(TAG, "startUpload filePath:" + filePath);
        File file = new File(filePath);
        if (!file.exists()) {
            TPFLog.e(TAG, "FileNotExist");
            callback.onResult(JsCallbackCode.FILE_ERROR.getCode(), "");
            return;
        }
        ObjectMetadata meta = new ObjectMetadata();
        String md5 = "";
        try {
            // The uppercase hex MD5 names the object, so identical content under the same dir maps
            // to the same key. The Base64 MD5 goes into Content-MD5 metadata.
            md5 = BinaryUtil.calculateMd5Str(filePath).toUpperCase();
            meta.setContentMD5(BinaryUtil.calculateBase64Md5(filePath));
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An IOException leaves md5 empty, which is reported as FILE_ERROR instead of uploading
        // under a bare directory key.
        if (md5.isEmpty()) {
            callback.onResult(JsCallbackCode.FILE_ERROR.getCode(), "");
            return;
        }

        int index = filePath.lastIndexOf(".");
        String fileType = index >= 0 ? filePath.substring(index) : "";
        // Example: dir img/, MD5 ABC and path /sdcard/a.png give img/ABC.png; a path with no dot
        // adds no extension.
        String objectKey = sOssConfig.getDir() + md5 + fileType;
        TPFLog.d(TAG, "objectKey:" + objectKey);

        // One object serves as both the progress and the completion listener.
        OSSCallback<PutObjectRequest, PutObjectResult> cb = new OSSCallback<>(callback, sOssConfig.getCdnHost() + objectKey);
        PutObjectRequest put = new PutObjectRequest(sOssConfig.getBucket(), objectKey, filePath, meta);
        put.setCRC64(OSSRequest.CRC64Config.YES);
        put.setProgressCallback(cb);
        // Returns at once; the result arrives later through cb.
        sOss.asyncPutObject(put, cb);
    }

    /**
     * Type 0 yields the URL with the resize,l_100 suffix from OssConfig.IMAGE_FORMAT; any other
     * type yields an empty string.
     */
    public static String handleImage(int type, String url) {
        switch (type) {
            case 0:
                url = String.format(OssConfig.IMAGE_FORMAT, url, "resize,l_100");
                break;
            default:
                url = "";
                break;
        }
        return url;
    }
}
