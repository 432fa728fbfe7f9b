/*
 * Sends a subclass's request to the proxy host as a JSON POST and routes the answer to that
 * subclass's callback. post() takes the body from postBody() first and passes that same string to
 * getHeader, so headers can be derived from the exact text sent. It then asks callback() for the
 * receiver before enqueuing the call. One okhttp client is built on the first post and shared by
 * every instance of every subclass.
 */
package com.telvonix.sdk.okhttp;

import com.telvonix.sdk.define.TPFUrl;
import com.telvonix.sdk.net.TPFHttpCallback;
import com.telvonix.sdk.util.OkHttpUtil;
import com.telvonix.sdk.util.TPFLog;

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
 * A request to the TPF proxy service (TPFUrl.Host.TPF_PROXY). Subclasses set providerId and msgId,
 * build the JSON body (cached in jsonBody) and the signed headers, and give the callback that
 * gets the answer.
 */
public abstract class LoginProxyRequest {
    private static final String TAG = "TPF_ProxyReq";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Static, so it is shared across all requests; post() builds it from OkHttpUtil's builder the
     * first time it finds it null.
     */
    private static OkHttpClient client;

    protected String providerId;
    protected String msgId;
    protected String jsonBody;

    public abstract String postBody();

    public abstract HashMap<String, String> getHeader(String body);

    public abstract TPFHttpCallback callback();

    /**
     * Posts postBody() with the headers getHeader gives for it. HTTP 200 goes to
     * callback().onSuccess(body); another status to onFailure(status, body) and no answer at all
     * to onFailure(-1, exception message). The callback runs on okhttp's thread.
     */
    public void post() {
        if (client == null) {
            client = OkHttpUtil.getOkHttpClientBuilder().build();
        }
        // The body is produced once, and that string is both sent and given to getHeader, so any
        // header computed from it matches what the server receives.
        String body = postBody();
        Request.Builder builder = new Request.Builder()
                .url(TPFUrl.Host.TPF_PROXY)
                .post(RequestBody.create(JSON, body));
        for (Map.Entry<String, String> entry : getHeader(body).entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        // Fetched once per post and made final so the anonymous okhttp callback below can reach
        // it.
        final TPFHttpCallback callback = callback();
        TPFLog.d(TAG, "post msgId:" + msgId);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TPFLog.w(TAG, "msgId " + msgId + " failed: " + e.getMessage());
                callback.onFailure(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // An absent response body is reported as the empty string, so neither onSuccess
                // nor onFailure gets null from this path.
                String res = responseBody != null ? responseBody.string() : "";
                TPFLog.d(TAG, "msgId " + msgId + " code:" + response.code());
                // Only exactly 200 counts as success; a 201 or 204, for example, goes to onFailure
                // with that status and whatever body came back.
                if (response.code() == 200) {
                    callback.onSuccess(res);
                } else {
                    callback.onFailure(response.code(), res);
                }
            }
        });
    }
}
