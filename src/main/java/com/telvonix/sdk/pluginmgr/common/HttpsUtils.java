/*
 * Builds and sends the JSON POSTs to the plugin-resource service. getConfigParam gives the body
 * map for an app id, which the caller turns into JSON; getConfigHeader signs that JSON text; post
 * sends it through one lazily built okhttp client and reports the status and text to an Action2.
 * The sign header only matches when getConfigHeader is given exactly the string that is later
 * passed to post as body.
 */
package com.telvonix.sdk.pluginmgr.common;

import com.telvonix.sdk.pluginmgr.common.action.Action2;
import com.telvonix.sdk.pluginmgr.common.action.ActionUtils;
import com.telvonix.sdk.pluginmgr.model.ErrorCode;
import com.telvonix.sdk.util.OkHttpUtil;
import com.telvonix.sdk.util.TPFLog;
import com.telvonix.sdk.util.TPFMd5;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Requests to the plugin-resource service.
 */
public final class HttpsUtils {

    private static final String TAG = "TPFHttpsUtils";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Created once by getClient, which is synchronized so that two concurrent first posts build a
     * single client.
     */
    private static OkHttpClient sClient;

    private HttpsUtils() {
    }

    /**
     * Body of the plugin list request: {"appId": appId}.
     */
    public static Map<String, String> getConfigParam(String appId) {
        Map<String, String> param = new HashMap<>();
        param.put("appId", appId);
        return param;
    }

    /**
     * Headers of the plugin list request; "sign" is the lower-case hex MD5 of the body json.
     */
    public static Map<String, String> getConfigHeader(String json) {
        Map<String, String> header = new HashMap<>();
        header.put("sign", TPFMd5.crypt(json).toLowerCase());
        return header;
    }

    /**
     * Posts body as JSON, asynchronously. action gets the HTTP status and the response body, or
     * ErrorCode.FAIL and "" when no answer came (bad URL, network error); it runs on a
     * background thread.
     */
    public static void post(String url, Map<String, String> headers, String body, final Action2<Integer, String> action) {
        Request request;
        try {
            // A null body is sent as an empty JSON-typed body. Request.Builder.url throws
            // IllegalArgumentException for a string it cannot read as an http or https URL, and
            // the catch below turns that into a FAIL result.
            Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, body == null ? "" : body));
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    builder.addHeader(entry.getKey(), entry.getValue());
                }
            }
            request = builder.build();
        } catch (IllegalArgumentException e) {
            TPFLog.e(TAG, "post bad url: " + url);
            // This failure is delivered on the caller's own thread, before post returns, unlike
            // every other result of post.
            ActionUtils.safeInvoke(action, ErrorCode.FAIL.getCode(), "");
            return;
        }

        getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TPFLog.e(TAG, "post failed: " + e.getMessage());
                ActionUtils.safeInvoke(action, ErrorCode.FAIL.getCode(), "");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = "";
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    // string() reads the whole response body into memory at once.
                    text = responseBody.string();
                }
                // The response is closed after reading and before the action runs, so the
                // connection is released however long the action takes.
                response.close();
                // Every status is passed through, including 404 or 500; deciding what counts as
                // success is left to the action.
                ActionUtils.safeInvoke(action, response.code(), text);
            }
        });
    }

    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = OkHttpUtil.getOkHttpClientBuilder().build();
        }
        return sClient;
    }
}
