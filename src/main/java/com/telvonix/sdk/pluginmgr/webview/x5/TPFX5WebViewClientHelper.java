/*
 * Provides the behavior behind the X5 web view client: logging load and HTTP errors, preparing a
 * finished page for the SDK, and routing navigation. onPageFinished injects the bundled script
 * kit, the SDK version and any scripts queued on a TPFX5WebView, then shows the view.
 * shouldOverrideUrlLoading keeps web and file URLs in the view and hands other schemes to the
 * system.
 */
package com.telvonix.sdk.pluginmgr.webview.x5;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.URLUtil;
import com.tencent.smtt.sdk.WebView;
import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.util.TPFLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;

public class TPFX5WebViewClientHelper {

    private static final String LOG_TAG = TPFX5WebViewClientHelper.class.getName();
    /**
     * Held weakly so the helper does not keep the context alive; it may be cleared by the time a
     * link is followed.
     */
    private WeakReference<Context> context;
    /**
     * Contents of the tpf_js_kit asset, read on the first finished page and reused for later pages
     * handled by this helper.
     */
    private String localJs;

    public TPFX5WebViewClientHelper(Context context) {
        this.context = new WeakReference<>(context);
    }

    /**
     * 加载错误
     */
    public void onReceivedError(View webView, int errorCode, String description, String failingUrl) {
        // Any exception thrown while formatting or logging is caught and discarded, so it never
        // reaches the web view.
        try {
            String msg = String.format("errorCode: %s, description: %s, failingUrl: %s", errorCode, description, failingUrl);
            TPFLog.e(LOG_TAG, msg);
        } catch (Throwable tr) {
        }
    }

    /**
     * 加载错误
     */
    public void onReceivedError(View webView, Object request, Object error) {
        try {
            // Below M nothing is logged; an error that is not a WebResourceError logs code 0 and
            // description null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int errorCode = 0;
                String description = null;
                if (error instanceof WebResourceError) {
                    WebResourceError resourceError = (WebResourceError) error;
                    errorCode = resourceError.getErrorCode();
                    description = resourceError.getDescription().toString();
                }
                String msg = String.format("errorCode: %s, description: %s", String.valueOf(errorCode), String.valueOf(description));
                TPFLog.e(LOG_TAG, msg);
            }
        } catch (Throwable tr) {
        }
    }

    /**
     * 返回结果错误
     */
    public void onReceivedHttpError(View webView, Object request, Object errorResponse) {
        try {
            // Logs status code and reason phrase only on Lollipop and later, and only for an X5
            // WebResourceResponse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && errorResponse instanceof WebResourceResponse) {
                WebResourceResponse response = (WebResourceResponse) errorResponse;
                int errorCode = response.getStatusCode();
                String description = response.getReasonPhrase();
                String msg = String.format("http errorCode: %s, reasonPhrase: %s", String.valueOf(errorCode), String.valueOf(description));
                TPFLog.e(LOG_TAG, msg);
            }
        } catch (Throwable tr) {
        }
    }

    /**
     * 网页加载完成
     * 执行我们的 js
     */
    public void onPageFinished(WebView webView, String url) {
        if (webView instanceof TPFX5WebView) {
            try {

                // The asset is read only while localJs is unset; a failed read leaves it null, so
                // the next finished page tries again.
                if (localJs == null) {
                    InputStream assetIS = TPFSdk.getInstance().getContext().getResources().getAssets().open("tpf_js_kit");
                    int length = assetIS.available();
                    byte[] buffer = new byte[length];
                    assetIS.read(buffer);
                    localJs = new String(buffer);
                    assetIS.close();
                }

                ((TPFX5WebView) webView).callJs(localJs);
            } catch (IOException e) {
                TPFLog.e(LOG_TAG, "load tpfJsKit.js failed!");

                e.printStackTrace();
            }

            // Runs even if the kit failed to load; e.g. version code 123 yields var __SDK_VERSION
            // = '123'.
            String versionJs = "var __SDK_VERSION = '" + TPFSdk.getInstance().getSDKVersionCode() + "'";

            ((TPFX5WebView) webView).callJs(versionJs);
            List<String> injectedJsList = ((TPFX5WebView) webView).getInjectedJsList();

            for (String js : injectedJsList) {
                ((TPFX5WebView) webView).callJs(js);
            }

            // Clearing after the loop means each queued script runs once, on the next finished
            // page.
            injectedJsList.clear();
            // Pages whose URL contains preload stay hidden until setVisible is called.
            if (!url.contains("preload")) {
                ((TPFX5WebView) webView).setVisible("show");
            }
        }
    }

    public boolean shouldOverrideUrlLoading(View webView, String url) {
        boolean ret = false;
        // Network and file URLs are loaded in this view, and true tells X5 not to load them
        // itself.
        if (URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url)) {
            if (webView instanceof TPFX5WebView) {
                ((TPFX5WebView) webView).loadUrl(url);
                ret = true;
            }
        } else {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If the context is gone, false is returned and the web view handles the URL
                // itself.
                if (context.get() != null) {
                    context.get().startActivity(intent);
                    ret = true;
                    TPFLog.d(LOG_TAG, "shouldOverrideUrlLoading handle by action view");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // A failed launch still returns true, so the URL is consumed rather than loaded.
                ret = true;
                TPFLog.e(LOG_TAG, "shouldOverrideUrlLoading action view exception");
            }
        }
        return ret;
    }
}
