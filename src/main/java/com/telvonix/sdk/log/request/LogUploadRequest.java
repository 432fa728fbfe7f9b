/*
 * Signed POST that reports one log file to the server, described by the name, URL and timestamp
 * string given to the constructor. Headers are built like the config request's but with their own
 * message id. The body adds a logFiles array holding one entry, and both response callbacks ignore
 * the result.
 */
package com.telvonix.sdk.log.request;

import android.util.Base64;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.net.TPFHttpCallback;
import com.telvonix.sdk.okhttp.LoginProxyRequest;
import com.telvonix.sdk.util.TPFMd5;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUploadRequest extends LoginProxyRequest {

    private LogUploadCallback callback;

    private String fileName;
    private String fileUrl;
    private String fileTs;

    private static final String TAG = "TPF_UploadReq";

    public LogUploadRequest(String fileName, String fileUrl, String fileTs) {
        providerId = "700005";
        msgId = "4028";
        callback = new LogUploadCallback();
        this.fileName = fileName;
        this.fileUrl = fileUrl;
        this.fileTs = fileTs;
    }

    @Override
    public HashMap<String, String> getHeader(String body) {
        // Signature input is appId, msgId, the Base64 body digest, appKey, this timestamp and
        // appSecret joined by newlines, then TPFMd5.crypt. A different body or id therefore yields
        // a different signature.
        long timeStamp = System.currentTimeMillis();
        String contentMd5 =
            Base64.encodeToString(TPFMd5.encryptMD5(body.getBytes(Charset.forName("UTF-8"))),
                Base64.NO_WRAP);

        String appId = TPFSdk.getInstance().getAppIDEx();
        String appKey = TPFSdk.getInstance().getAppKey();
        String appSecret = TPFSdk.getInstance().getAppSecret();

        String sign =
            appId + "\n" + msgId + "\n" + contentMd5 + "\n" + appKey + "\n" + timeStamp + "\n"
                + appSecret;

        sign = TPFMd5.crypt(sign);

        HashMap<String, String> header = new HashMap<>(7);
        header.put("X-Tpf-App-Id", appId);
        header.put("X-Tpf-Msg-Id", msgId);
        header.put("X-Tpf-Provider-Id", providerId);
        header.put("X-Tpf-App-Key", appKey);
        header.put("X-Tpf-Signature", sign);
        header.put("X-Tpf-Timestamp", Long.toString(timeStamp));
        header.put("X-Tpf-Version", "1.0.0");
        return header;
    }

    @Override
    public String postBody() {
        // Built once and cached in jsonBody. fileTs is a String, so "timestamp" goes out as a JSON
        // string, not a number.
        if (jsonBody == null) {
            JSONObject object = new JSONObject();

            JSONObject baseInfo = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject logObject = new JSONObject();

            try {
                baseInfo.put("appId", TPFSdk.getInstance().getAppIDEx());

                baseInfo.put("regionId", "1");

                baseInfo.put("owner", TPFSdk.getInstance().getTpfUID());

                object.put("baseInfo", baseInfo);

                logObject.put("fileName", fileName);
                logObject.put("fileUrl", fileUrl);
                logObject.put("timestamp", fileTs);
                // logFiles is an array, but each request carries exactly one file entry.
                array.put(logObject);
                object.put("logFiles", array);

            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonBody = object.toString();
        }
        return jsonBody;
    }

    @Override
    public TPFHttpCallback callback() {
        return callback;
    }

    private static class LogUploadCallback implements TPFHttpCallback {

        /**
         * Both callbacks are empty, so the response has no effect here.
         */
        @Override
        public void onSuccess(String response) {

        }

        @Override
        public void onFailure(int errCode, String msg) {

        }
    }
}
