/*
 * Adapts the platform WebView's callbacks to a helper built from the given Context. Each page and
 * error callback first runs the WebViewClient default and then the helper's matching method. URL
 * overriding is decided by the helper alone, so all of this client's own behaviour lives in
 * TPFOSWebViewClientHelper.
 */
package com.telvonix.sdk.pluginmgr.webview.os;

import android.content.Context;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the events of a TPFOSWebView to TPFOSWebViewClientHelper.
 */
public class TPFOSWebViewClient extends WebViewClient {

    /**
     * One helper per client, created with the client's Context and never replaced.
     */
    private final TPFOSWebViewClientHelper mHelper;

    public TPFOSWebViewClient(Context context) {
        mHelper = new TPFOSWebViewClientHelper(context);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mHelper.onPageFinished(view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        mHelper.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * For a main-frame request, the platform default called through super passes the error on to
     * the four-argument onReceivedError above. The helper therefore receives both of its
     * onReceivedError variants for such an error, and only this variant for subresources.
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        mHelper.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        mHelper.onReceivedHttpError(view, request, errorResponse);
    }

    /**
     * super is not called here; the helper's boolean alone tells the WebView whether the app takes
     * over the URL. The platform's request-based overload forwards to this one by default, so it
     * also ends here.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return mHelper.shouldOverrideUrlLoading(view, url);
    }
}
