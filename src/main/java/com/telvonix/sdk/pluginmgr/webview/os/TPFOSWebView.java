/*
 * Provides the platform WebView behind ITPFWebView: it configures the view, lets page JS reach
 * native handlers through prompt calls, and runs JS back in the page. init must run before any
 * prompt arrives, because it builds the handler manager that onJsPrompt uses. Scripts given to
 * addJs are only queued; the web view client helper runs and clears them when a page finishes.
 * Showing, hiding and closing first notify the host SDK and then change the view on the UI thread.
 */
package com.telvonix.sdk.pluginmgr.webview.os;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandlerMgr;
import com.telvonix.sdk.util.TPFLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TPFOSWebView extends WebView implements ITPFWebView {

    private final static String LOG_TAG = TPFOSWebView.class.getName();

    /**
     * Scripts waiting for the next finished page; getInjectedJsList hands out this list and its
     * reader empties it.
     */
    private final List<String> mInjectedJsList = new ArrayList<>();
    /**
     * Null until init runs.
     */
    private JsCmdHandlerMgr mJsCmdHandlerMgr;

    public TPFOSWebView(Context context) {
        super(context);
    }

    @Override
    public void init() {
        initWebView();
        mJsCmdHandlerMgr = new JsCmdHandlerMgr(this);
    }

    @Override
    public void callJs(String jsCode) {
        // evaluateJavascript exists from KitKat on; older versions run the code as a javascript:
        // URL, adding the prefix only when it is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            this.evaluateJavascript(jsCode, null);
        } else {
            this.loadUrl(jsCode.startsWith("javascript:") ? jsCode : "javascript:" + jsCode);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // no plain-HTTP content in a secure page
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        // Fully transparent background, so whatever lies behind the view shows through until the
        // page paints.
        setBackgroundColor(0x00000000);

        this.setWebViewClient(new TPFOSWebViewClient(this.getContext()));

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, final String message, String defaultValue, JsPromptResult result) {
                boolean handle;
                // The handler manager is consulted only when isPageOrigin accepts the prompt's URL
                // against the current page URL; confirming the result ends the prompt without
                // showing a dialog.
                if (JsCmdHandlerMgr.isPageOrigin(url, view.getUrl()) && mJsCmdHandlerMgr.handlerJs(message)) {
                    result.confirm();
                    handle = true;
                } else {
                    // Anything not handled falls back to the default prompt behaviour.
                    handle = super.onJsPrompt(view, url, message, defaultValue, result);
                }
                return handle;
            }
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                TPFLog.i(LOG_TAG, consoleMessage.message() + ",source:"
                        + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + ")");
                // Returning true marks console messages as handled once they are logged.
                return true;
            }
        });
    }

    @Override
    public void addJs(String jsCode) {
        mInjectedJsList.add(jsCode);
    }

    @Override
    public void setVisible(final String param) {
        // The notification is sent on the calling thread before the posted visibility change runs;
        // any value other than show hides the view with GONE.
        notifyGameStatus("show".equals(param) ? "webviewShow" : "webviewHide");
        post(new Runnable() {
            @Override
            public void run() {
                setVisibility(param.equals("show") ? View.VISIBLE : View.GONE);
                // 向h5发消息
                callJs("javascript:MomentsSDKHelper.OnViewVisibleChange('" + param + "')");
            }
        });
    }

    @Override
    public String getVisible() {
        // Both INVISIBLE and GONE report hide.
        return getVisibility() == View.VISIBLE ? "show" : "hide";
    }

    @Override
    public void closeWebView() {
        // After the posted block runs, the view is detached, cleared and destroyed, so it must not
        // be used again.
        notifyGameStatus("webviewClosed");
        post(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(TPFOSWebView.this);
                }
                clearHistory();
                clearCache(true);
                destroy();
            }
        });
    }

    @Override
    public View getWebView() {
        return this;
    }

    /**
     * Returns the live list rather than a copy, so a caller's clear empties this queue.
     */
    public List<String> getInjectedJsList() {
        return mInjectedJsList;
    }

    /**
     * Wraps the event twice: for webviewShow the host receives a JSON object with pluginName
     * tpfpluginwebview and extra set to the JSON string {"event":"webviewShow"}, a string rather
     * than a nested object.
     */
    private void notifyGameStatus(String event) {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("event", event);

        Map<String, String> map = new HashMap<>();
        map.put("pluginName", "tpfpluginwebview");
        map.put("extra", JsonUtils.toJson(eventMap));

        TPFSdk.getInstance().onPluginNotify(JsonUtils.toJson(map));
    }
}
