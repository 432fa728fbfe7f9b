/*
 * Signed POST that fetches logging settings and applies them to the Logger. The constructor sets
 * the provider and message ids that getHeader reads, postBody builds and caches the JSON body, and
 * callback() supplies LogConfigCallback. That callback sets the write options, then the upload
 * options and storage credentials, then runs delete and upload in that order.
 */
package com.telvonix.sdk.log.request;

import android.util.Base64;
import android.util.Log;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.log.Logger;
import com.telvonix.sdk.net.TPFHttpCallback;
import com.telvonix.sdk.okhttp.LoginProxyRequest;
import com.telvonix.sdk.util.TPFMd5;

import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LogConfigRequest extends LoginProxyRequest {

    private LogConfigCallback callback;

    public LogConfigRequest() {
        providerId = "700005";
        msgId = "4025";
        callback = new LogConfigCallback();
    }

    @Override
    public HashMap<String, String> getHeader(String body) {
        // The signature is appId, msgId, the Base64 body digest, appKey, this timestamp and
        // appSecret joined by newlines, then passed through TPFMd5.crypt. X-Tpf-Timestamp reuses
        // the same value so it matches what was signed.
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
        // Built once per instance and cached in jsonBody. A JSONException is printed, and the
        // partly filled object is still cached.
        if (jsonBody == null) {
            JSONObject object = new JSONObject();

            JSONObject baseInfo = new JSONObject();
            try {
                baseInfo.put("appId", TPFSdk.getInstance().getAppIDEx());

                baseInfo.put("regionId", "1");

                baseInfo.put("owner", TPFSdk.getInstance().getTpfUID());

                object.put("baseInfo", baseInfo);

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

    private static class LogConfigCallback implements TPFHttpCallback {

        @Override
        public void onSuccess(String response) {
            try {
                JSONObject retJSON = new JSONObject(response);

                int retCode = retJSON.getInt("opCode");
                // Only opCode 1 applies settings, and any other code changes nothing.
                if (retCode == 1) {
                    JSONObject configJson = retJSON.getJSONObject("cfg");
                    JSONObject writeCfg = configJson.getJSONObject("writerProp");
                    JSONObject uploadCfg = configJson.getJSONObject("uploadProp");

                    //写入日志到文件配置项
                    boolean writeFlg = writeCfg.optInt("logWriterFlg", 10) == 1;//写文件开关
                    // Missing fields fall back to defaults. The flag default of 10 is not 1, so
                    // writing turns off; the size becomes 1024*1024*3 = 3145728 bytes; the level
                    // becomes Log.ERROR.
                    long size = writeCfg.optLong("logLength", 1024*1024*3);//文件大小 3M
                    int level = writeCfg.optInt("level", Log.ERROR);

                    Logger.getInstance()
                        .setCacheSize(size)
                        .setEnableWrite(writeFlg)
                        .setLogLevel(level);

                    // Same rule as the write flag: a missing logUlFlg gives 10, so upload is
                    // disabled.
                    boolean uploadFlg = uploadCfg.optInt("logUlFlg", 10) == 1;
                    long startTime = uploadCfg.optLong("ulStartTime", 0);
                    long endTime = uploadCfg.optLong("ulEndTime", 0);

                    // ulExtra holds a JSON object encoded as a string, which is why it is parsed a
                    // second time. If it is absent, getString throws, so the write settings
                    // applied above stay and no upload setting is changed.
                    String extra = uploadCfg.getString("ulExtra");

                    JSONObject extraObj = new JSONObject(extra);

                    String accessKey = extraObj.optString("accessKeyId");
                    String secretKey = extraObj.optString("accessKeySecret");
                    String securityToken = extraObj.optString("securityToken");
                    String endPoint = extraObj.optString("endPoint");
                    String bucket = extraObj.optString("bucket");


                    Logger.getInstance()
                        .setEnableUpload(uploadFlg)
                        .setUploadStartTime(startTime)
                        .setUploadEndTime(endTime)
                        .setOssConfig(accessKey, secretKey, securityToken, endPoint, bucket);

                    // delete runs after setUploadStartTime, so its retention check uses the new
                    // start. upload then reads the new window and switches.
                    Logger.getInstance()
                        .delete();

                    Logger.getInstance()
                        .upload();
                }

            } catch (Exception e) {
                // A parse failure is only printed, and settings applied before it are kept.
                e.printStackTrace();
            }
        }

        /**
         * A failed request leaves the Logger on its current settings.
         */
        @Override
        public void onFailure(int errCode, String msg) {

        }
    }

}
