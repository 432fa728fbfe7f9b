/*
 * Holds the work behind the web view client callbacks: error callbacks only log, page completion
 * prepares the page, and URL overriding decides where a link goes. When a TPFOSWebView finishes a
 * page, it runs the bundled tpf_js_kit asset, then a __SDK_VERSION variable, then any queued
 * scripts, and finally shows the view. Links that are neither network nor file URLs are handed to
 * the system as ACTION_VIEW intents; network and file URLs load in the same view.
 */
package com.telvonix.sdk.pluginmgr.webview.os;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.util.TPFLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class TPFOSWebViewClientHelper {
    private final static String LOG_TAG = TPFOSWebViewClientHelper.class.getName();
    /**
     * Held weakly so the helper does not keep the context alive; once the context is collected,
     * non-network links are left unhandled.
     */
    private WeakReference<Context> context;
    /**
     * Kit script read once from the assets and reused for every later page; if reading fails it
     * stays null and the read is tried again on the next finished page.
     */
    private String localJs;

    public TPFOSWebViewClientHelper(Context context) {
        this.context = new WeakReference<>(context);
    }

    public void onReceivedError(View view, int errorCode,
                                String description, String failingUrl) {
        // Any throwable from logging is swallowed, so logging cannot break the callback.
        try {
            TPFLog.e(LOG_TAG,
                    String.format("errorCode: %s, description: %s, failingUrl: %s",
                            errorCode, description, failingUrl));
        } catch (Throwable e) {
        }
    }

    public void onReceivedError(View view, Object request, Object error) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int errCode = 0;
                String desc = null;
                // Without a WebResourceError the log shows code 0 and description null.
                if (error instanceof WebResourceError) {
                    WebResourceError err = (WebResourceError)error;
                    errCode = err.getErrorCode();
                    desc = err.getDescription().toString();
                }
                TPFLog.e(LOG_TAG, String.format("errorCode: %s, description: %s", String.valueOf(errCode), String.valueOf(desc)));
            }
        } catch (Throwable e) {
        }
    }

    public void onReceivedHttpError(View view, Object request, Object errorResponse) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (errorResponse instanceof WebResourceResponse) {
                    WebResourceResponse err = (WebResourceResponse) errorResponse;
                    int errCode = err.getStatusCode();
                    String reason = err.getReasonPhrase();
                    TPFLog.e(LOG_TAG, String.format("http errorCode: %s, reasonPhrase: %s", String.valueOf(errCode), String.valueOf(reason)));
                }
            }
        } catch (Throwable e) {
        }
    }

    public void onPageFinished(WebView view, String url) {
        if (view instanceof TPFOSWebView) {

            // 加载kit包，JSSDK 需要
            try {
                if (localJs == null) {
                    InputStream is = TPFSdk.getInstance().getContext().getResources()
                            .getAssets().open("tpf_js_kit");
                    byte[] bytes = new byte[is.available()];
                    is.read(bytes);
                    // Decoded with the platform default charset.
                    localJs = new String(bytes);
                    is.close();
                }

                ((TPFOSWebView) view).callJs(localJs);

            } catch (IOException e) {
                TPFLog.e(LOG_TAG, "load tpfJsKit.js failed!");
                e.printStackTrace();
            }

            // 注入sdk版本号
            String inject = "var __SDK_VERSION = '" + TPFSdk.getInstance().getSDKVersionCode() + "'";
            ((TPFOSWebView) view).callJs(inject);

            // 注入js代码
            List<String> jsList = ((TPFOSWebView) view).getInjectedJsList();
            for (String js : jsList) {
                ((TPFOSWebView) view).callJs(js);
            }
            // Cleared after running, so queued scripts run on one page only and not on every later
            // load.
            jsList.clear();

            // A URL containing preload anywhere keeps the view's current visibility.
            if (!url.contains("preload")) {
                ((TPFOSWebView) view).setVisible("show");
            }
        }
    }

    public boolean shouldOverrideUrlLoading(View view, String url) {
        boolean handled = false;

        // isNetworkUrl accepts http and https, so a tel: or mailto: link is handed to the system
        // instead.
        if (!URLUtil.isNetworkUrl(url) && !URLUtil.isFileUrl(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (context.get() != null) {
                    context.get().startActivity(intent);
                    TPFLog.i(LOG_TAG, "shouldOverrideUrlLoading handle by action view");
                    handled = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                TPFLog.e(LOG_TAG, "shouldOverrideUrlLoading action view exception");
                // Still reports the link as handled after a failed start, so the WebView does not
                // try to load the scheme itself.
                handled = true;
            }
        } else if (view instanceof TPFOSWebView) {
            ((TPFOSWebView) view).loadUrl(url);
            handled = true;
        }
        return handled;
    }
}
