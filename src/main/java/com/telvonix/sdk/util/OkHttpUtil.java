/*
 * Lazily builds one OkHttpClient with 30-second connect, read and write timeouts and hands out
 * Builders derived from it. Clients built by different modules therefore share its connection pool
 * and dispatcher while setting their own options.
 */
package com.telvonix.sdk.util;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 共享的 OkHttp 客户端：各模块由它派生自己的 Builder，共用连接池和线程。
 */
public class OkHttpUtil {

    private static final long TIMEOUT_SECONDS = 30;

    private static OkHttpClient sClient;

    /**
     * synchronized so that two first callers cannot each build a client; every later call returns
     * the same instance.
     */
    private static synchronized OkHttpClient getClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }

    /**
     * @return a new Builder sharing the shared client's connection pool, dispatcher and timeouts
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder() {
        // newBuilder starts from the shared client's settings, and changes made on the Builder
        // leave the shared client untouched.
        return getClient().newBuilder();
    }
}
