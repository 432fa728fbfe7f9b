package com.telvonix.sdk.net;

/**
 * Answer of a request sent through LoginProxyRequest.post().
 */
public interface TPFHttpCallback {

    /**
     * The server answered with HTTP 200; body is the response text.
     */
    void onSuccess(String body);

    /**
     * code is the HTTP status, or -1 when no answer arrived (msg then holds the exception text).
     */
    void onFailure(int code, String msg);
}
