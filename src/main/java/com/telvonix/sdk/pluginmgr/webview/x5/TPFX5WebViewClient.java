/*
 * Adapts the callbacks of the X5 WebView used by TPFX5WebView to a helper built from the given
 * Context. Page and error callbacks run the X5 WebViewClient default first and then the helper's
 * method with the same arguments. URL overriding is left entirely to TPFX5WebViewClientHelper. The
 * class mirrors the platform variant, so a change to one usually needs the same change in the
 * other.
 */
package com.telvonix.sdk.pluginmgr.webview.x5;

import android.content.Context;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * Hands the events of a TPFX5WebView to TPFX5WebViewClientHelper.
 */
public class TPFX5WebViewClient extends WebViewClient {

    /**
     * One helper per client, created with the client's Context and never replaced.
     */
    private final TPFX5WebViewClientHelper mHelper;

    public TPFX5WebViewClient(Context context) {
        mHelper = new TPFX5WebViewClientHelper(context);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        mHelper.onPageFinished(webView, url);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        super.onReceivedError(webView, errorCode, description, failingUrl);
        mHelper.onReceivedError(webView, errorCode, description, failingUrl);
    }

    /**
     * Both onReceivedError variants are forwarded, so the helper has to cope with receiving either
     * or both for one failure.
     */
    @Override
    public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(webView, request, error);
        mHelper.onReceivedError(webView, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(webView, request, errorResponse);
        mHelper.onReceivedHttpError(webView, request, errorResponse);
    }

    /**
     * The super implementation is bypassed, so the helper's return value alone decides whether the
     * X5 view loads the URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return mHelper.shouldOverrideUrlLoading(webView, url);
    }
}
