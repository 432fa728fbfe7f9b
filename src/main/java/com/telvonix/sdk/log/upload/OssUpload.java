/*
 * Uploads a local log file to an OSS bucket using STS token credentials. Chained setters supply
 * the bucket, endpoint, key prefix and credentials. All of them must be set before the first
 * uploadFile, because initOss builds the client once from them and then reuses it, so later
 * credential or endpoint changes don't reach an existing client. Each object key is the file's MD5
 * hex plus ".log" under ossDir, and an OSSCallback deletes the file and reports the URL on
 * success.
 */
package com.telvonix.sdk.log.upload;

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
import com.telvonix.sdk.util.TPFLog;

import java.io.File;
import java.io.IOException;

/**
 * 上传日志到第3方OSS
 */
public class OssUpload {
    private static final String TAG = "TPF_OSSUpload";

    private OSS mOss;

    private String bucket;
    /**
     * The key is ossDir concatenated directly with the hash, so any prefix set here needs its own
     * trailing slash.
     */
    private String ossDir = "TpfSDKLog/";
    private String endPoint;
    private String accessKey;
    private String secretKey;
    private String securityToken;

    public OssUpload() {
    }

    public OssUpload bucket(String bucket) {
        this.bucket = bucket;
        return this;
    }

    public OssUpload endPoint(String endPoint) {
        this.endPoint = endPoint;
        return this;
    }

    public OssUpload ossDir(String ossDir) {
        this.ossDir = ossDir;
        return this;
    }

    public OssUpload accessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public OssUpload secretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public OssUpload securityToken(String securityToken) {
        this.securityToken = securityToken;
        return this;
    }

    /**
     * Creates the client only on first use, with a 15000 ms connection timeout.
     */
    private void initOss() {
        if (mOss == null) {
            ClientConfiguration conf = new ClientConfiguration();
            conf.setConnectionTimeout(15 * 1000); // 连接超时15秒
            OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKey, secretKey, securityToken);
            mOss = new OSSClient(TPFSdk.getInstance().getApplication(), endPoint, credentialProvider, conf);
        }
    }

    public void uploadFile(File file) {
        if (file == null) {
            return;
        }
        String uploadFilePath = file.getAbsolutePath();
        TPFLog.d(TAG, "upload:" + uploadFilePath);
        // The client is created before the existence check, so a missing file still triggers
        // initialization.
        initOss();
        if (!file.exists()) {
            TPFLog.w(TAG, "file not exists");
            return;
        }
        ObjectMetadata objectMetadata = new ObjectMetadata();
        try {
            // The Content-MD5 header lets the server verify the body; if hashing fails, the header
            // stays unset and the upload still proceeds.
            objectMetadata.setContentMD5(BinaryUtil.calculateBase64Md5(uploadFilePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        String fileName = "";
        try {
            // If hashing fails, fileName stays empty, and with the default prefix the key becomes
            // "TpfSDKLog/.log".
            fileName = BinaryUtil.calculateMd5Str(uploadFilePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String uploadObject = ossDir.concat(fileName).concat(".log");
        // Built as https, the bucket, a dot, the endpoint, a slash and the key; it is used only
        // for reporting in the callback, not for the upload itself.
        String url = "https://".concat(bucket).concat(".").concat(endPoint).concat("/").concat(uploadObject);
        OSSCallback<PutObjectRequest, PutObjectResult> callback = new OSSCallback<>(url, uploadFilePath, fileName.concat(".log"), file.getName());
        PutObjectRequest put = new PutObjectRequest(bucket, uploadObject, uploadFilePath, objectMetadata);
        // Asks the SDK to check the transfer with a CRC64 checksum.
        put.setCRC64(OSSRequest.CRC64Config.YES);
        // Returns at once; the outcome arrives only through the callback.
        mOss.asyncPutObject(put, callback);
    }
}
